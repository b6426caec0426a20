package oracle.pgx.common.pojo;

/**
 * Asks the server to free cached memory; a null threshold means the server's own cutoff ratio.
 */
public class CacheStatisticsRequest extends UnsafeHttpMethodRequest {

    public Double threshold;

    public CacheStatisticsRequest() {
    }

    public CacheStatisticsRequest(double threshold) {
        this.threshold = threshold;
    }
}
