/*
 * Writes a small friends graph into an in-memory H2 database, then runs one visual query over it.
 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the driver's connections close. That
 * way the graph written inside the try block is still there when PgqlVisualQuery reads it
 * afterwards.
 */
package examples;

import java.util.HashMap;
import java.util.Map;

import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.pgql.PgqlDriver;
import oracle.pg.rdbms.pgql.PgqlVisualQuery;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Creates a PG-view graph in an in-memory H2 database with PgqlDriver, then prints how
 * PgqlVisualQuery visualizes a query on it.
 */
public class PgViewExample {

  public static void main(String[] args) throws Exception {
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    Map<String, Object> properties = new HashMap<>();
    properties.put(RdbmsDriver.DATASOURCE_ATTRIBUTE, dataSource);

    // Try-with-resources closes the driver before the visual query runs, which relies on the URL
    // setting above.
    try (PgqlDriver driver = new PgqlDriver(properties)) {
      System.out.println(driver.create("CREATE PROPERTY GRAPH friends", properties));
      System.out.println(driver.modify("INSERT INTO friends"
          + " VERTEX a LABELS (Person) PROPERTIES (a.name = 'Alice', a.age = 34),"
          + " VERTEX b LABELS (Person) PROPERTIES (b.name = 'Bob', b.age = 29),"
          + " VERTEX c LABELS (Person) PROPERTIES (c.name = 'Carol', c.age = 41),"
          + " EDGE e BETWEEN a AND b LABELS (knows) PROPERTIES (e.since = 2019),"
          + " EDGE f BETWEEN c AND a LABELS (knows) PROPERTIES (f.since = 2021)", "friends", properties));
    }

    // p.age > 30 keeps Alice (34) and Carol (41) as p; Alice knows Bob and Carol knows Alice, so
    // both edges come back.
    String query = "SELECT p, k, f FROM MATCH (p:Person)-[k:knows]->(f:Person) ON friends WHERE p.age > 30";
    System.out.println(query);
    System.out.println(new PgqlVisualQuery(properties).visualizeQuery(query, Map.of("graphName", "FRIENDS")));
  }
}
