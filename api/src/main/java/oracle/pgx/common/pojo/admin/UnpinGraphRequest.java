package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;

/**
 * Names the shared graph to unpin from memory.
 */
public class UnpinGraphRequest extends UnsafeHttpMethodRequest {

    public String graphName;
}
