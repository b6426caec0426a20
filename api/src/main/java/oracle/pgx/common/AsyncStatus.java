package oracle.pgx.common;

/**
 * Status of a future on the server, as polled by the client. {@code progress} holds the name of a
 * {@link Progress} constant (any case); {@code intervalToPoll} is the wait in milliseconds before
 * the next poll.
 */
public class AsyncStatus {

    /**
     * URL context of a future: its status lives under {@code /control}, {@code /cluster} or
     * {@code /core}.
     */
    public enum Context {
        CONTROL, CLUSTER, CORE
    }

    private String id;
    private String progress;
    private boolean completed;
    private long intervalToPoll;

    public AsyncStatus() {
    }

    public AsyncStatus(String id, Progress progress, boolean completed, long intervalToPoll) {
        this.id = id;
        this.progress = progress.name();
        this.completed = completed;
        this.intervalToPoll = intervalToPoll;
    }

    public String getId() {
        return id;
    }

    public String getProgress() {
        return progress;
    }

    public boolean getCompleted() {
        return completed;
    }

    public long getIntervalToPoll() {
        return intervalToPoll;
    }
}
