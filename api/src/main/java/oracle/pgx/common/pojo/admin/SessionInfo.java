package oracle.pgx.common.pojo.admin;

/**
 * Information about a session on the server.
 */
public class SessionInfo {

    public String sessionId;
    public String source;
    public int numGraphs;
    public long idleTimeoutSecs;
}
