package oracle.pgx.common.pojo;

/**
 * Starts the engine with the configuration {@code json}, optionally with a key store.
 */
public class ControlStartRequest extends UnsafeHttpMethodRequest {

    public String json;
    public String keystorePath;
    public char[] keystorePassword;
    public boolean startWithJson;
}
