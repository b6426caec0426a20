package oracle.pgx.common.pojo.admin;

import java.util.List;

/**
 * Execution hosts and the memory a session may attain, in bytes.
 */
public class ResourceElasticityStatus {

    public List<String> hosts;
    public long maxAttainableMemory;
}
