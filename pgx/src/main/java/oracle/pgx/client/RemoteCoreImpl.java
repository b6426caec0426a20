/*
 * Turns every Core member into one POST to the server and hands back its outcome as a PgxFuture.
 * Each public member passes its parameters, as alternating names and values, to call, which puts
 * them into a CoreCallRequest body and runs a CoreRequest. CoreRequest supplies only the POST; the
 * context, sticky-cookie, polling and marshaling work comes from AbstractAsyncRequest. The base
 * URL and URI are fixed in the constructor and shared by every request. Each member picks the
 * marshaler that decodes its value: the shared static ones for lists and model metadata, or a
 * GenericMarshaler built for that one call.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.GraphMetaData;
import oracle.pgx.api.internal.PgqlResult;
import oracle.pgx.api.internal.mllib.GnnExplanationResult;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the PGX Core for remote invocations: each member is a POST of its
 * arguments to {@link LinkTemplate#CORE_CALL} (the member's name as id), in the session that the
 * SID cookie of the {@link SessionContext} names, and its value comes back through a remote future.
 */
public class RemoteCoreImpl implements Core {

    /**
     * Used only by the constructor, to log the base URL once per instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteCoreImpl.class);

    /**
     * A Jackson collection type rather than a class literal, because List.class alone loses the
     * element type to erasure and the elements would not be known as Strings; getGraphs decodes
     * with it.
     */
    private static final Marshaler<List<String>> STRING_LIST_MARSHALER =
            new GenericMarshaler<>(JsonUtil.getTypeFactory().constructCollectionType(List.class, String.class));
    /**
     * Same for getAvailableSnapshots; with the element type given as Long, snapshot timestamps
     * decode as Long even when a value would fit an Integer.
     */
    private static final Marshaler<List<Long>> LONG_LIST_MARSHALER =
            new GenericMarshaler<>(JsonUtil.getTypeFactory().constructCollectionType(List.class, Long.class));
    /**
     * Shared by the three members that return model metadata: createUnsupervisedGraphWiseModel and
     * both fitUnsupervisedGraphWiseModel overloads.
     */
    private static final Marshaler<UnsupervisedGraphWiseModelMetadata> MODEL_METADATA_MARSHALER =
            new GenericMarshaler<>(UnsupervisedGraphWiseModelMetadata.class);

    /**
     * Passed to every CoreRequest, which takes its config, HTTP client and executor from it.
     */
    private final ClientContext context;
    private final String baseUrl;
    /**
     * Parsed once so each call can build its CORE_CALL URL from it; a malformed base URL therefore
     * fails here, in the constructor, before any call is made.
     */
    private final URI baseUri;

    public RemoteCoreImpl(ClientContext context) {
        this.context = context;
        this.baseUrl = context.getConfig().getCleanedBaseUrl();
        this.baseUri = URI.create(baseUrl);
        LOG.info("initializing PGX core client with base URL {}", baseUrl);
    }

    /**
     * Body of a Core call: the CSRF token and one field per argument, named as the parameter.
     */
    static class CoreCallRequest extends UnsafeHttpMethodRequest {
        /**
         * Insertion order is kept, so the JSON fields come out in the order call put them, which
         * is the order of the member's parameters.
         */
        private final Map<String, Object> arguments = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getArguments() {
            return arguments;
        }
    }

    /**
     * One Core call in the CORE URL context; a null session context (createSession) sends no SID.
     */
    private class CoreRequest<T> extends AbstractAsyncRequest<T> {
        /**
         * The member's name, which LinkTemplate.CORE_CALL puts into the URL as the call's id.
         */
        private final String member;
        private final CoreCallRequest body;

        CoreRequest(SessionContext sessionContext, String member, Marshaler<T> marshaler, CoreCallRequest body) {
            // The CORE context tells the base class which URL context its futures and session
            // handling belong to.
            super(context, marshaler, baseUrl, sessionContext, AsyncStatus.Context.CORE);
            this.member = member;
            this.body = body;
        }

        /**
         * Only sends the POST; the returned RemoteResponse names the remote future, which the base
         * class polls and decodes with the marshaler.
         */
        @Override
        public RemoteResponse request() throws IOException, ExecutionException {
            return getHttpRequestExecutor().post(body, LinkTemplate.CORE_CALL.generateUrl(baseUri, member));
        }
    }

    /**
     * Calls the member with the arguments given as name, value, name, value, ...
     */
    private <T> PgxFuture<T> call(SessionContext sessionContext, String member, Marshaler<T> marshaler,
            Object... namesAndValues) {
        CoreCallRequest body = new CoreCallRequest();
        // Steps two at a time: an odd count makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException. Both happen outside the try below, so they reach the caller directly
        // instead of as a failed future. E.g. setSnapshot passes six items, giving three fields:
        // graphId, creationTimestamp and force.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        try {
            // Any RuntimeException from building or starting the request becomes a failed future,
            // so callers see it from get() like a server error.
            return new CoreRequest<>(sessionContext, member, marshaler, body).execute();
        } catch (RuntimeException e) {
            // a sticky cookie value that fails validation is rejected while the request is built
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }

    @Override
    public PgxFuture<String> createSession(String source) {
        // There is no session yet, so no session context and no SID; the future yields the new
        // session's id.
        return call(null, "createSession", Marshalers.STRING_MARSHALER, "source", source);
    }

    @Override
    public PgxFuture<Boolean> sessionExists(SessionContext sessionContext) {
        // No arguments: the body carries only the CSRF token.
        return call(sessionContext, "sessionExists", Marshalers.BOOLEAN_MARSHALER);
    }

    @Override
    public PgxFuture<Void> closeSession(SessionContext sessionContext) {
        return call(sessionContext, "closeSession", Marshalers.VOID_MARSHALER);
    }

    @Override
    public PgxFuture<Void> setMaxNumThreads(SessionContext sessionContext, int numThreads) {
        // The int is boxed to Integer and serialized under the parameter's name.
        return call(sessionContext, "setMaxNumThreads", Marshalers.VOID_MARSHALER, "numThreads", numThreads);
    }

    @Override
    public PgxFuture<List<String>> getGraphs(SessionContext sessionContext, Namespace namespace) {
        return call(sessionContext, "getGraphs", STRING_LIST_MARSHALER, "namespace", namespace);
    }

    @Override
    public PgxFuture<Graph> getGraph(SessionContext sessionContext, Namespace namespace, String graphName) {
        // The parameter names are the JSON field names the server reads, so renaming one breaks
        // the call.
        return call(sessionContext, "getGraph", new GenericMarshaler<>(Graph.class), "namespace", namespace,
                "graphName", graphName);
    }

    @Override
    public PgxFuture<GraphMetaData> getGraphMetaData(SessionContext sessionContext, String graphId) {
        return call(sessionContext, "getGraphMetaData", new GenericMarshaler<>(GraphMetaData.class),
                "graphId", graphId);
    }

    @Override
    public PgxFuture<List<Long>> getAvailableSnapshots(SessionContext sessionContext, String graphId) {
        // The element type makes each id decode as Long, matching the declared List<Long>.
        return call(sessionContext, "getAvailableSnapshots", LONG_LIST_MARSHALER, "graphId", graphId);
    }

    @Override
    public PgxFuture<Void> setSnapshot(SessionContext sessionContext, String graphId, long creationTimestamp,
            boolean force) {
        // The long and the boolean are boxed when they go into the varargs array.
        return call(sessionContext, "setSnapshot", Marshalers.VOID_MARSHALER, "graphId", graphId,
                "creationTimestamp", creationTimestamp, "force", force);
    }

    @Override
    public PgxFuture<PgqlResult> queryPgql(SessionContext sessionContext, String graphId, String query,
            List<BindVariable> bindVariables) {
        // graphId and bindVariables may be null (the tests pass both as null); each goes into the
        // map as a null value.
        return call(sessionContext, "queryPgql", new GenericMarshaler<>(PgqlResult.class), "graphId", graphId,
                "query", query, "bindVariables", bindVariables);
    }

    @Override
    public PgxFuture<Void> executePgql(SessionContext sessionContext, String statement) {
        return call(sessionContext, "executePgql", Marshalers.VOID_MARSHALER, "statement", statement);
    }

    @Override
    public PgxFuture<PgqlResult> readFrame(SessionContext sessionContext, String frameName) {
        return call(sessionContext, "readFrame", new GenericMarshaler<>(PgqlResult.class), "frameName", frameName);
    }

    @Override
    public PgxFuture<Graph> createGraphFromFrames(SessionContext sessionContext,
            GraphFrameDeclaration graphFrameDeclaration) {
        return call(sessionContext, "createGraphFromFrames", new GenericMarshaler<>(Graph.class),
                "graphFrameDeclaration", graphFrameDeclaration);
    }

    @Override
    public PgxFuture<UnsupervisedGraphWiseModelMetadata> createUnsupervisedGraphWiseModel(
            SessionContext sessionContext, UnsupervisedGraphWiseModelMetadata metadata) {
        return call(sessionContext, "createUnsupervisedGraphWiseModel", MODEL_METADATA_MARSHALER,
                "metadata", metadata);
    }

    @Override
    public PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(
            SessionContext sessionContext, String modelName, String graphId) {
        return call(sessionContext, "fitUnsupervisedGraphWiseModel", MODEL_METADATA_MARSHALER,
                "modelName", modelName, "graphId", graphId);
    }

    @Override
    public PgxFuture<UnsupervisedGraphWiseModelMetadata> fitUnsupervisedGraphWiseModel(
            SessionContext sessionContext, String modelName, String trainGraphId, String valGraphId) {
        // Overloads share one Java name but the URL needs a distinct id per member, so the version
        // with a validation graph is sent as its own member.
        return call(sessionContext, "fitUnsupervisedGraphWiseModelWithValidation", MODEL_METADATA_MARSHALER,
                "modelName", modelName, "trainGraphId", trainGraphId, "valGraphId", valGraphId);
    }

    @Override
    public PgxFuture<String> getTrainingLogUnsupervisedGraphWiseModel(SessionContext sessionContext,
            String modelName) {
        return call(sessionContext, "getTrainingLogUnsupervisedGraphWiseModel", Marshalers.STRING_MARSHALER,
                "modelName", modelName);
    }

    @Override
    public PgxFuture<String> inferEmbeddingsUnsupervisedGraphWiseModel(SessionContext sessionContext,
            String modelName, String graphId, List<Object> vertices) {
        // The value comes back through the string marshaler as one String, whatever the vertex
        // list holds.
        return call(sessionContext, "inferEmbeddingsUnsupervisedGraphWiseModel", Marshalers.STRING_MARSHALER,
                "modelName", modelName, "graphId", graphId, "vertices", vertices);
    }

    @Override
    public PgxFuture<GnnExplanationResult> inferAndGetExplanationUnsupervisedGraphWiseModel(
            SessionContext sessionContext, String modelName, String graphId, Object vertex,
            UnsupervisedGnnExplainerConfig config) {
        // The explainer config is sent as a nested object under the field "config".
        return call(sessionContext, "inferAndGetExplanationUnsupervisedGraphWiseModel",
                new GenericMarshaler<>(GnnExplanationResult.class), "modelName", modelName, "graphId", graphId,
                "vertex", vertex, "config", config);
    }

    @Override
    public PgxFuture<Void> storeModel(SessionContext sessionContext, String modelName, String path, String key,
            boolean overwrite) {
        // Like every member, this returns as soon as the request is sent; the store's outcome,
        // including a server-side failure, arrives through the future.
        return call(sessionContext, "storeModel", Marshalers.VOID_MARSHALER, "modelName", modelName, "path", path,
                "key", key, "overwrite", overwrite);
    }
}
