package oracle.pgx.common.pojo;

import oracle.pgx.api.PoolType;

/**
 * Asks for information about a thread pool.
 */
public class PoolRequest extends UnsafeHttpMethodRequest {

    public PoolType poolType;
}
