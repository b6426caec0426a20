package oracle.pgx.api;

import oracle.pgx.common.Progress;

/**
 * Progress of a running server task: its state and the steps done out of the steps expected.
 */
public class FutureProgress {

    private Progress progress;
    private long completedSteps;
    private long totalSteps;

    public FutureProgress() {
    }

    public FutureProgress(Progress progress, long completedSteps, long totalSteps) {
        this.progress = progress;
        this.completedSteps = completedSteps;
        this.totalSteps = totalSteps;
    }

    public Progress getProgress() {
        return progress;
    }

    public long getCompletedSteps() {
        return completedSteps;
    }

    public long getTotalSteps() {
        return totalSteps;
    }
}
