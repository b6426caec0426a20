package oracle.pgx.common.pojo.admin;

/**
 * Outcome of freeing cached memory: graphs removed and graphs left in memory.
 */
public class CacheStatistics {

    public int removedGraphs;
    public int remainingGraphs;
}
