package oracle.pgx.common.pojo;

/**
 * Shuts the engine down, at once when {@code forceShutdown} is set, else within the timeout.
 */
public class ControlShutdownRequest extends UnsafeHttpMethodRequest {

    public String timeout;
    public String timeUnit;
    public boolean forceShutdown;
}
