package oracle.pgx.common.pojo;

import java.util.Map;

import oracle.pgx.config.PgxConfig;

/**
 * Updates the running server's configuration from {@code json} when {@code updateWithJson} is set,
 * else from {@code mapConfig}.
 */
public class ControlConfigUpdateRequest extends UnsafeHttpMethodRequest {

    public boolean updateWithJson;
    public String json;
    public Map<PgxConfig.Field, Object> mapConfig;
}
