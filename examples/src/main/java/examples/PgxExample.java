/*
 * Fills the server's graph store by script, then asks PgxVisualQuery for a visualization through
 * the server's URL. The script holds two statements separated by ';', which create the friends
 * graph and then insert three people and two knows edges.
 */
package examples;

import java.util.Map;

import oracle.pgx.graphviz.driver.PgxDriver;
import oracle.pgx.graphviz.driver.PgxVisualQuery;

import standin.pgx.PgxServerStandIn;

/**
 * Starts the PGX server stand-in with a public graph, then prints how PgxVisualQuery visualizes a
 * query on it.
 */
public class PgxExample {

  public static void main(String[] args) throws Exception {
    PgxServerStandIn server = PgxServerStandIn.start(0, new PgxServerStandIn.Settings());
    try {
      server.getGraphStore().runScript("CREATE PROPERTY GRAPH friends;"
          + " INSERT INTO friends"
          + " VERTEX a LABELS (Person) PROPERTIES (a.name = 'Alice', a.age = 34),"
          + " VERTEX b LABELS (Person) PROPERTIES (b.name = 'Bob', b.age = 29),"
          + " VERTEX c LABELS (Person) PROPERTIES (c.name = 'Carol', c.age = 41),"
          + " EDGE e BETWEEN a AND b LABELS (knows) PROPERTIES (e.since = 2019),"
          + " EDGE f BETWEEN c AND a LABELS (knows) PROPERTIES (f.since = 2021)");

      String query = "SELECT p, k, f FROM MATCH (p:Person)-[k:knows]->(f:Person) ON friends WHERE p.age > 30";
      System.out.println(query);
      // Only the base URL is given, with no session, so the visual query works from the URL alone.
      Map<String, Object> properties = Map.of(PgxDriver.BASE_URL, server.getBaseUrl());
      // Alice (34) and Carol (41) pass the age filter, so both knows edges, Alice->Bob and
      // Carol->Alice, are selected.
      System.out.println(new PgxVisualQuery(properties).visualizeQuery(query, Map.of("graphName", "friends")));
    } finally {
      server.stop();
    }
  }
}
