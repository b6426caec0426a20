/*
 * Runs against a server started on port 0 and reached through the URL it reports. The same
 * ClientConfig serves both a Control, used for admin reads and a configuration change, and a Core,
 * used for a session, a graph and a model. The finally block stops the server even when a step
 * throws.
 */
package examples;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.Namespace;
import oracle.pgx.api.PgqlResultSet;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModel;
import oracle.pgx.api.mllib.UnsupervisedGraphWiseModelBuilder;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.mllib.GraphWiseDgiLayerConfig;

import standin.pgx.PgxServerStandIn;

/**
 * Starts the PGX server stand-in, connects a Control to it, prints a few reads, changes the
 * configuration and reads it again; then, through a Core, trains an UnsupervisedGraphWise model on a
 * small graph and prints the embeddings it infers.
 */
public class PgxControlExample {

  public static void main(String[] args) throws Exception {
    PgxServerStandIn server = PgxServerStandIn.start(0, new PgxServerStandIn.Settings());
    try {
      Properties properties = new Properties();
      properties.setProperty("base_url", server.getBaseUrl());
      ClientConfig config = ClientConfig.parse(properties, false);
      // get() blocks until the asynchronously created Control is ready, and every later call on it
      // is also waited on with get().
      Control control = new ClientApiProvider().createControl(config, new PgxRealmClient(null)).get();

      System.out.println("version: " + control.getVersion().get());
      System.out.println("api version: " + control.getExtendedVersion().get().getApiVersion());
      System.out.println("running: " + control.isRunning().get());
      System.out.println("user: " + control.getUsername().get());
      System.out.println("config: " + control.getPgxConfig().get());

      // The configuration is read once before this update and once after, so the printed output
      // shows the changed timeout.
      control.updatePgxConfig(Map.of(PgxConfig.Field.SESSION_IDLE_TIMEOUT_SECS, 600)).get();
      System.out.println("after updatePgxConfig(session_idle_timeout_secs = 600): " + control.getPgxConfig().get());

      // The Core is created separately from the Control and is what the session and the model
      // builder work through.
      Core core = new ClientApiProvider().createCore(config, new PgxRealmClient(null)).get();
      PgxSession session = new ServerInstance(core).createSession("example");
      session.executePgql("CREATE PROPERTY GRAPH people");
      // Three unlabelled vertices with an age each and two edges, a->b and c->a, make up the
      // training graph.
      session.executePgql("INSERT INTO people VERTEX a PROPERTIES (a.age = 34), VERTEX b PROPERTIES (b.age = 29),"
          + " VERTEX c PROPERTIES (c.age = 41), EDGE e BETWEEN a AND b, EDGE f BETWEEN c AND a");
      PgxGraph graph = session.getGraph(Namespace.PRIVATE, "people");
      UnsupervisedGraphWiseModel model = new UnsupervisedGraphWiseModelBuilder(session, core, null, null,
          PgxGraph::new).setEmbeddingConfig(new GraphWiseDgiLayerConfig()).build();
      // fitAsync trains on the graph and its result, printed as the training loss, is awaited
      // before any inference.
      System.out.println("training loss: " + model.fitAsync(graph).get());
      // Embeddings are asked for vertices 0 and 2 only; in the result set, column 1 holds the
      // vertex and column 2 its embedding.
      PgqlResultSet embeddings = model.inferEmbeddingsAsync(graph,
          List.of(new PgxVertex<>(0L), new PgxVertex<>(2L))).get().toPgqlResultSet();
      while (embeddings.next()) {
        System.out.println("embedding of vertex " + embeddings.getObject(1) + ": " + embeddings.getObject(2));
      }
    } finally {
      server.stop();
    }
  }
}
