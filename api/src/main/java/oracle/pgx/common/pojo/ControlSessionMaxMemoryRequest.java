package oracle.pgx.common.pojo;

/**
 * Sets the memory limit of a session, {@code size} in {@code memoryUnit}.
 */
public class ControlSessionMaxMemoryRequest extends UnsafeHttpMethodRequest {

    public int size;
    public String memoryUnit;
}
