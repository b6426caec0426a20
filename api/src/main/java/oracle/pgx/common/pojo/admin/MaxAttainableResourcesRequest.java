package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;

/**
 * Sets the memory a session may attain, {@code memorySize} in {@code memoryUnit}.
 */
public class MaxAttainableResourcesRequest extends UnsafeHttpMethodRequest {

    public int memorySize;
    public String memoryUnit;
}
