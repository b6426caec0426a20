// Stand-in for the PGX graph server (see README "Stand-ins"): the Core calls, dispatched to sessions, graph store, frames and models.
package standin.pgx;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pgx.api.Namespace;
import oracle.pgx.api.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.api.internal.mllib.UnsupervisedGnnExplainerConfig;
import oracle.pgx.api.internal.mllib.UnsupervisedGraphWiseModelMetadata;
import oracle.pgx.common.util.JsonUtil;

import standin.pgx.graph.Frames;
import standin.pgx.graph.GraphStore;
import standin.pgx.graph.GraphWiseModels;

/**
 * {@code POST core/v1/call/<member>}: the body holds one field per parameter of the Core member, the session is the
 * {@code SID} cookie (none for createSession). The value is the member's return value; an unknown session fails with
 * NoSuchElementException (sessionExists answers false instead).
 */
final class CoreCalls {

    private final Engine engine;
    private final GraphStore store;
    private final Frames frames;
    private final GraphWiseModels models;

    CoreCalls(PgxServerStandIn server, List<String> frameFiles) throws IOException {
        this.engine = server.engine;
        this.store = server.store;
        this.frames = new Frames(store);
        for (String file : frameFiles) {
            frames.load(Paths.get(file));
        }
        this.models = new GraphWiseModels(store, frames);
        server.async("POST core/v1/call", this::call);
    }

    private Object call(Call c) throws Exception {
        String member = c.path.substring("core/v1/call/".length());
        JsonNode args = c.tree();
        String sessionId = c.cookies.get("SID");
        if (member.equals("createSession")) {
            return engine.createSession(text(args, "source"), c.user.name).id;
        } else if (member.equals("sessionExists")) {
            try {
                return engine.session(sessionId) != null;
            } catch (NoSuchElementException e) {
                return false;
            }
        }
        engine.requireRunning();
        Engine.Session session = engine.session(sessionId);
        session.lastAccess = System.currentTimeMillis();
        switch (member) {
            case "closeSession":
                engine.closeSession(sessionId);
                return null;
            case "setMaxNumThreads":
                int numThreads = args.path("numThreads").asInt();
                if (numThreads < 1) {
                    throw new IllegalArgumentException("The number of threads must be positive: " + numThreads);
                }
                session.maxNumThreads = numThreads;
                return null;
            case "getGraphs":
                return store.getGraphNames(sessionId, namespace(args));
            case "getGraph":
                return store.getGraph(sessionId, namespace(args), text(args, "graphName"));
            case "getGraphMetaData":
                return store.getMetaData(sessionId, text(args, "graphId"));
            case "getAvailableSnapshots":
                return store.getAvailableSnapshots(sessionId, text(args, "graphId"));
            case "setSnapshot":
                store.setSnapshot(sessionId, text(args, "graphId"), args.path("creationTimestamp").asLong(),
                        args.path("force").asBoolean());
                return null;
            case "queryPgql":
                List<BindVariable> binds = !args.hasNonNull("bindVariables") ? null : JsonUtil.readValue(
                        JsonUtil.getValues(args, "bindVariables"),
                        JsonUtil.getTypeFactory().constructCollectionType(List.class, BindVariable.class));
                return store.query(sessionId, text(args, "graphId"), text(args, "query"), binds);
            case "executePgql":
                store.execute(sessionId, text(args, "statement"));
                return null;
            case "readFrame":
                return frames.read(text(args, "frameName"));
            case "createGraphFromFrames":
                return frames.createGraph(sessionId, JsonUtil.fromJsonNode(args.path("graphFrameDeclaration"),
                        GraphFrameDeclaration.class));
            case "createUnsupervisedGraphWiseModel":
                return models.create(sessionId, JsonUtil.fromJsonNode(args.path("metadata"),
                        UnsupervisedGraphWiseModelMetadata.class));
            case "fitUnsupervisedGraphWiseModel":
                return models.fit(sessionId, text(args, "modelName"), text(args, "graphId"), null);
            case "fitUnsupervisedGraphWiseModelWithValidation":
                return models.fit(sessionId, text(args, "modelName"), text(args, "trainGraphId"),
                        text(args, "valGraphId"));
            case "getTrainingLogUnsupervisedGraphWiseModel":
                return models.trainingLog(sessionId, text(args, "modelName"));
            case "inferEmbeddingsUnsupervisedGraphWiseModel":
                return models.inferEmbeddings(sessionId, text(args, "modelName"), text(args, "graphId"),
                        JsonUtil.fromJsonNode(args.path("vertices"), List.class));
            case "inferAndGetExplanationUnsupervisedGraphWiseModel":
                return models.explain(sessionId, text(args, "modelName"), text(args, "graphId"),
                        JsonUtil.fromJsonNode(args.path("vertex"), Object.class),
                        JsonUtil.fromJsonNode(args.path("config"), UnsupervisedGnnExplainerConfig.class));
            case "storeModel":
                models.store(sessionId, text(args, "modelName"), text(args, "path"), text(args, "key"),
                        args.path("overwrite").asBoolean());
                return null;
            default:
                throw new NoSuchElementException("No Core call " + member);
        }
    }

    private static String text(JsonNode args, String name) {
        return args.hasNonNull(name) ? args.get(name).asText() : null;
    }

    private static Namespace namespace(JsonNode args) throws Exception {
        return JsonUtil.fromJsonNode(args.path("namespace"), Namespace.class);
    }
}
