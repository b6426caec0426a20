package oracle.pgx.common.pojo.admin;

import oracle.pgx.api.PoolType;

/**
 * Size and load of a thread pool.
 */
public class PoolInfo {

    public PoolType poolType;
    public int numThreads;
    public int activeThreads;
}
