package oracle.pgx.common.pojo.admin;

/**
 * Memory of the server process, in bytes.
 */
public class MemoryInfo {

    public long maxMemory;
    public long totalMemory;
    public long freeMemory;
}
