package oracle.pgx.common.pojo;

/**
 * Sets the idle timeout of a session; {@code timeUnit} is a {@link java.util.concurrent.TimeUnit}
 * name.
 */
public class SetSessionIdleTimeoutRequest extends UnsafeHttpMethodRequest {

    public long idleTimeout;
    public String timeUnit;

    public SetSessionIdleTimeoutRequest() {
    }

    public SetSessionIdleTimeoutRequest(long idleTimeout, String timeUnit) {
        this.idleTimeout = idleTimeout;
        this.timeUnit = timeUnit;
    }
}
