/*
 * Wraps a Control or Core in a JDK dynamic proxy that logs each call at info level, then its
 * return value, the exception it threw, or, for a CompletableFuture result, how that future later
 * completed. The two public factories decide once, from the client config, whether to wrap; with
 * tracing off they return the identity function, so the target is used unwrapped.
 */
package oracle.pgx.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.Core;
import oracle.pgx.config.ClientConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client call tracing: when the client config sets {@code enable_cctrace}, every call on the
 * {@link Control} or {@link Core} is logged with its arguments and its outcome.
 */
public final class CcTrace {

    private static final Logger LOG = LoggerFactory.getLogger(CcTrace.class);

    private CcTrace() {
    }

    public static Function<Control, Control> enableControlTracingIfConfigured(ClientConfig config) {
        return config.isEnableCctrace() ? control -> trace(Control.class, control) : Function.identity();
    }

    public static Function<Core, Core> enableCoreTracingIfConfigured(ClientConfig config) {
        return config.isEnableCctrace() ? core -> trace(Core.class, core) : Function.identity();
    }

    private static <T> T trace(Class<T> type, T target) {
        // The proxy implements only the given interface, so just that interface's methods (and the
        // Object methods the proxy forwards) reach the handler.
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            // args is null for methods without parameters, hence the explicit "()"; otherwise
            // Arrays.toString renders the arguments in brackets.
            String call = type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args));
            LOG.info("call {}", call);
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Reflection wraps the target's exception in InvocationTargetException; rethrowing
                // the cause lets callers see the original exception type.
                LOG.info("{} threw {}", call, e.getCause().toString());
                throw e.getCause();
            }
            // The future is returned untouched; its completion line may be logged after the caller
            // already holds it.
            if (result instanceof CompletableFuture) {
                ((CompletableFuture<?>) result).whenComplete((value, error) ->
                        LOG.info("{} completed with {}", call, error != null ? error : value));
            } else {
                LOG.info("{} returned {}", call, result);
            }
            return result;
        });
        return type.cast(proxy);
    }
}
