// Stand-in for the PGX graph server (see README "Stand-ins"): the server side of the remote futures protocol.
package standin.pgx;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import oracle.pgx.api.FutureProgress;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.Progress;
import oracle.pgx.common.util.JsonUtil;

/**
 * Every control, cluster and core call runs as a task here: the caller gets 202 with its id and polls
 * {@code {ctx}/v1/futures/<id>/status|value|progress}; DELETE on {@code {ctx}/v1/futures/<id>/} cancels.
 * The id is the path segment, or the {@code x-future-id} header when the segment is {@code x-future-id}.
 */
final class Futures {

    /** Milliseconds a client waits between two status polls. */
    private static final long POLL_INTERVAL = 20;

    static final class Task {
        final String id = UUID.randomUUID().toString();
        final String context;
        final FutureTask<String> run;
        volatile boolean started;

        Task(String context, long latencyMillis, Callable<Object> work) {
            this.context = context;
            this.run = new FutureTask<>(() -> {
                started = true;
                if (latencyMillis > 0) {
                    Thread.sleep(latencyMillis);
                }
                return JsonUtil.toJson(work.call());
            });
        }

        Progress progress() {
            if (!run.isDone()) {
                return started ? Progress.RUNNING : Progress.PENDING;
            }
            if (run.isCancelled()) {
                return Progress.ABORTED;
            }
            try {
                run.get();
                return Progress.SUCCEEDED;
            } catch (InterruptedException | ExecutionException e) {
                return Progress.FAILED;
            }
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final long latencyMillis;

    Futures(long latencyMillis) {
        this.latencyMillis = latencyMillis;
    }

    Task submit(String context, ExecutorService pool, Callable<Object> work) {
        Task task = new Task(context, latencyMillis, work);
        tasks.put(task.id, task);
        pool.execute(task.run);
        return task;
    }

    /** The unfinished tasks of a context. */
    long unfinished(String context) {
        return tasks.values().stream().filter(t -> t.context.equals(context) && !t.run.isDone()).count();
    }

    /** Cancels the unfinished tasks of a context. */
    void cancelAll(String context) {
        tasks.values().stream().filter(t -> t.context.equals(context)).forEach(t -> t.run.cancel(true));
    }

    /**
     * Answers a futures request, {@code parts} being its path split at '/': context, "v1", "futures", id and the
     * operation (empty for DELETE).
     */
    void serve(Call call, String[] parts) throws Exception {
        String id = "x-future-id".equals(parts[3]) ? call.requireHeader("x-future-id") : parts[3];
        Task task = tasks.get(id);
        if (task == null || !task.context.equals(parts[0])) {
            throw new NoSuchElementException("no future " + id + " in context " + parts[0]);
        }
        String op = parts.length > 4 ? parts[4] : "";
        if ("DELETE".equals(call.method) && op.isEmpty()) {
            PgxServerStandIn.sendJson(call.exchange, 200, JsonUtil.toJson(task.run.cancel(true)));
        } else if ("GET".equals(call.method) && op.equals("status")) {
            Progress progress = task.progress();
            AsyncStatus status = new AsyncStatus(id, progress, task.run.isDone(), POLL_INTERVAL);
            PgxServerStandIn.sendJson(call.exchange, 200, JsonUtil.toJson(status));
        } else if ("GET".equals(call.method) && op.equals("progress")) {
            FutureProgress progress = new FutureProgress(task.progress(), task.run.isDone() ? 1 : 0, 1);
            PgxServerStandIn.sendJson(call.exchange, 200, JsonUtil.toJson(progress));
        } else if ("GET".equals(call.method) && op.equals("value")) {
            if (!task.run.isDone()) {
                PgxServerStandIn.sendJson(call.exchange, 202, "{}");
                return;
            }
            String json;
            try {
                json = task.run.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            PgxServerStandIn.sendJson(call.exchange, 200, json);
        } else {
            throw new NoSuchElementException("no future operation " + call.method + " " + op);
        }
    }
}
