/*
 * Keeps PGX futures in their own type across chaining: newIncompleteFuture makes CompletableFuture
 * build PgxFuture dependents, so thenApply and thenCompose can narrow their return type by a cast.
 */
package oracle.pgx.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * The future of PGX calls: a {@link CompletableFuture} whose dependent futures are PgxFutures.
 */
public class PgxFuture<T> extends CompletableFuture<T> {

    public static <T> PgxFuture<T> exceptionallyCompletedFuture(Throwable t) {
        PgxFuture<T> future = new PgxFuture<>();
        future.completeExceptionally(t);
        return future;
    }

    @Override
    public <U> PgxFuture<U> newIncompleteFuture() {
        // CompletableFuture calls this to create each dependent stage; without it, the casts in
        // thenApply and thenCompose would fail at run time.
        return new PgxFuture<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        return (PgxFuture<U>) super.thenApply(fn);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
        return (PgxFuture<U>) super.thenCompose(fn);
    }
}
