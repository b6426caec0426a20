/*
 * Runs PGQL against a relational database over JDBC. Every public operation that touches the
 * database pulls a DataSource from the properties map, opens its own connection and closes it
 * before returning. query can rewrite the PGQL with an enhancer, runs it with tuning values parsed
 * from string properties, and wraps the rows in a cache that the superclass formats. modify,
 * create and drop share one execute helper that reads the modify count. Graph listing and graph
 * metadata come from PG view information, and expandGraph builds a neighbourhood query, runs it
 * through the inherited execute path and maps the JSON it returns to a ResultBoth.
 */
package oracle.pg.rdbms.pgql;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import oracle.gvt.models.DatabaseGraphInformation;
import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.GraphState;
import oracle.gvt.models.ResultBoth;
import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.pgql.pgview.PgViewInformation;
import oracle.pg.rdbms.pgql.pgview.PgViewMetadataInformation;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.CursorWrapper;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.ResultSetCache;
import oracle.pgx.graphviz.driver.exception.CursorException;
import oracle.pgx.graphviz.driver.exception.GetGraphInformationException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

public class PgqlDriver extends RdbmsDriver {

  /**
   * Key for the dynamic sampling level, read by query as a decimal string and passed to
   * executeQuery; when it is absent, DEFAULT_DS applies.
   */
  public static final String DYNAMIC_SAMPLING_ATTRIBUTE = "dynamic-sampling";

  /**
   * Key for the query timeout, read as a decimal string; when it is absent, DEFAULT_TIMEOUT
   * applies.
   */
  public static final String TIME_OUT_ATTRIBUTE = "timeout";
  /**
   * Fallbacks used by query when the matching property is missing; they go straight into
   * executeQuery.
   */
  static final int DEFAULT_TIMEOUT = 0;
  static final int DEFAULT_PARALLEL = 0;
  static final int DEFAULT_DS = 2;
  /**
   * Passed as the max-results argument of every query; no property overrides it.
   */
  static final int DEFAULT_MAX_RESULTS = -1;

  public PgqlDriver(Map<String, Object> properties) throws SQLException {
    super(properties);
  }

  @Nonnull
  @Override
  public EnhancedResultSet query(@Nonnull String pgqlQuery,
                         String graphName,
                         @Nullable String schema,
                         final Map<String, Object> properties) throws PgqlException, SQLException {
    final DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ods.getConnection()) {
      // A null schema is replaced by the connection's current schema before it reaches
      // getEnhancedResultSet.
      if (schema == null) {
        schema = conn.getSchema();
        LOG.debug("Setting schema name from connection {}", schema);
      }

      // Auto-commit is switched off before the PGQL connection is wrapped around it, as in
      // executePgqlQuery, getGraphs, getGraph and getGraphInformation.
      conn.setAutoCommit(false);

      PgqlConnection pgqlConnection = PgqlConnection.getConnection(conn);
      // check custom query properties
      final String threadsPerTaskString = (String) properties
          .get("parallelism");
      final int threadsPerTask =
         threadsPerTaskString == null
            ? DEFAULT_PARALLEL
            : Integer.parseInt(threadsPerTaskString);
      final String timeoutString = (String) properties
          .get(TIME_OUT_ATTRIBUTE);
      final int timeout =  timeoutString == null
          ? DEFAULT_TIMEOUT
          : Integer.parseInt(timeoutString);
      final String dynamicSamplingString = (String) properties
          .get(DYNAMIC_SAMPLING_ATTRIBUTE);
      final int dynamicSampling =
          dynamicSamplingString == null
              ? DEFAULT_DS
              : Integer.parseInt(dynamicSamplingString);

      try (PgqlStatement pgqlStatement = pgqlConnection.createStatement()) {
        // The enhancer is required in properties. It decides whether the result can be drawn, and
        // its original header is stored under "original_header" for the formatting step.
        final Enhancer enhancer = (Enhancer)properties.get("enhancer");
        final Pair<Boolean, String> canViz = enhancer.checkIfVisualizable();
        final List<String> header = enhancer.getOriginalHeader();
        properties.put("original_header", header);
        // When visualizable, the caller's query is replaced by the enhanced query with a hint
        // comment prefixed, and the enhancement is stored for formatting. Otherwise the query runs
        // as given.
        if (canViz.getFirst()) {
          Enhancement enhancement = enhancer.enhance();
          properties.put("enhancement", enhancement);
          pgqlQuery = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ " + enhancement.getQuery().toString();
        }

        // Extra options fall back to an empty string when the key is absent.
        final String options = (String)properties.getOrDefault("options","");

        final PgqlResultSet resultSet = pgqlStatement.executeQuery(pgqlQuery,
                                                                   timeout,
                                                                   threadsPerTask,
                                                                   dynamicSampling,
                                                                   DEFAULT_MAX_RESULTS,
                                                                   options);

        // The cache holds the result set with its connection. The rows are read through
        // getEnhancedResultSet while both are still open, because the try blocks close the
        // statement and the connection as soon as it returns.
        final ResultSetCache rsCache = new ResultSetCache(resultSet, conn);
        // The first value of canViz tells the formatter whether to build the visual form. The two
        // capability flags of this driver are passed along with it.
        return super.getEnhancedResultSet(rsCache, schema, graphName,
                                          canViz.getFirst(), isDirectedSupported(),
                                          supportsMultipleIterations(), properties);
      }
    }
  }

  @Override
  public String modify(@Nonnull String pgqlQuery,
                       String graphName,
                       Map<String, Object> properties) throws PgqlException, SQLException {
    long modifyCount = executePgqlQuery(pgqlQuery, properties);
    // Reports the count from executePgqlQuery, so a count of 3 gives "Success: 3 row(s) affected".
    return String.format("Success: %s row(s) affected", modifyCount);
  }

  @Override
  public String create(@Nonnull String pgqlQuery,
                       Map<String, Object> properties) throws PgqlException, SQLException {
    // create and drop discard the count and return fixed messages. Any failure propagates as
    // PgqlException or SQLException.
    executePgqlQuery(pgqlQuery, properties);
    return "Graph successfully created";
  }

  @Override
  public String drop(@Nonnull String pgqlQuery, Map<String, Object> properties) throws PgqlException, SQLException {
    executePgqlQuery(pgqlQuery, properties);
    return "Graph successfully dropped";
  }

  /**
   * Runs one PGQL statement on a fresh connection with auto-commit off. It returns getModifyCount,
   * read before the statement and connection are closed.
   */
  private long executePgqlQuery(final String pgqlQuery, final Map<String, Object> properties) throws SQLException, PgqlException {
    final DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ods.getConnection()) {
      conn.setAutoCommit(false);
      PgqlConnection pgqlConnection = PgqlConnection.getConnection(conn);
      try (PgqlStatement pgqlStatement = pgqlConnection.createStatement()) {
        pgqlStatement.execute(pgqlQuery);
        return pgqlStatement.getModifyCount();
      }
    }
  }

  @Override
  public Collection<GraphName> getGraphs(final Map<String, Object> properties)
      throws SQLException, PgqlException {
    final DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ods.getConnection()) {
      conn.setAutoCommit(false);
      // The graph names are read from PG view metadata over this connection before it closes.
      return PgViewMetadataInformation.getPgViewNames(conn);
    }
  }

  @Nonnull
  @Override
  public GraphInformation getGraph(@Nullable String schemaName,
                                   @Nonnull String graphName,
                                   Map<String, Object> properties)
      throws SQLException, PgqlException {
    final DataSource ds = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ds.getConnection()) {
      conn.setAutoCommit(false);
      // The information object is built from the open connection, and try-with-resources closes
      // the connection before the caller receives it.
      return new PgViewInformation(schemaName, graphName, conn);
    }
  }

  /**
   * Both capability flags are false. query hands them to getEnhancedResultSet.
   */
  @Override
  public boolean supportsMultipleIterations() {
    return false;
  }

  @Override
  public boolean isDirectedSupported() {
    return false;
  }

  /**
   * Nothing is held between calls, since each method opens and closes its own connection.
   */
  @Override
  public void close() {
    // do nothing
  }

  /**
   * Cursors are not offered. Both cursor methods throw at once, and the async one does not return
   * a failed Future.
   */
  @Override
  public CursorWrapper createCursorWrapper(final String connectionId,
                                           final String query,
                                           final Map<String, Object> properties) throws CursorException {
    throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
  }

  @Override
  public Future<CursorWrapper> createCursorWrapperAsync(final String connectionId,
                                                        final String query,
                                                        final Map<String, Object> properties) throws CursorException {
    throw new UnsupportedOperationException("This operation is only available for SQL property graphs.");
  }

  @Override
  public oracle.gvt.models.GraphInformation getGraphInformation(String graphName, @Nullable String schemaName, Map<String, Object> properties) throws GetGraphInformationException {
    // Builds the graph model from PgViewInformation: labels are copied into lists, properties are
    // reduced to their names, and the state is always DATABASE. schemaName is passed through even
    // when it is null.
    final DataSource ds = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try {
      try (Connection conn = ds.getConnection()) {
        conn.setAutoCommit(false);
        final PgViewInformation pgViewInformation = new PgViewInformation(schemaName, graphName, conn);
        final DatabaseGraphInformation information = new DatabaseGraphInformation();
        information.setState(GraphState.DATABASE);
        information.setSchema(schemaName);
        information.setEdgeLabels(pgViewInformation.getEdgeLabels().stream().collect(Collectors.toList()));
        information.setEdgeProperties(pgViewInformation.getEdgeProperties().stream().map(p -> p.getName()).collect(Collectors.toList()));
        information.setVertexLabels(pgViewInformation.getVertexLabels().stream().collect(Collectors.toList()));
        information.setVertexProperties(pgViewInformation.getVertexProperties().stream().map(p -> p.getName()).collect(Collectors.toList()));
        return information;
      }
    } catch (final PgqlException | SQLException e) {
      // Checked PGQL and SQL failures, including a failure to connect, are wrapped in a single
      // exception type.
      throw new GetGraphInformationException(e);
    }
  }

  @Override
  public ResultBoth expandGraph( @Nullable String schema,
                                 String graphName,
                                 String[] selectedVertices,
                                 int hops,
                                 DynamicForms dynamicFormsParams,
                                 Map<String, Object> properties) throws VisualizationException {
    String query = "";
    final DataSource dataSource = ((DataSource) properties.get(DATASOURCE_ATTRIBUTE));
    // The connection is used only to generate the expand query text. It is closed before the query
    // runs through execute.
    try (final Connection conn = dataSource.getConnection()) {
      LOG.debug("Executing expand action for graphName: {}", graphName);
      // Builds PGQL that reaches hops steps out from selectedVertices, using a statement created
      // on this connection.
      query = PgqlExpandQueryBuilder.generateExpandQuery(conn.createStatement(), schema, graphName, selectedVertices, hops);
    } catch (final SQLException e) {
      // An SQL failure while building the query surfaces as IllegalStateException, not as
      // VisualizationException.
      throw new IllegalStateException("Could not get connection from data source.", e);
    }

    final Optional<Result> result;

    try {
      // Graph name and schema are passed as null. Any checked PGQL, SQL or IO failure becomes a
      // VisualizationException.
      result = execute(query, null, null, properties);
    } catch (PgqlException | SQLException | IOException e) {
      throw new VisualizationException("Exception while executing expand query.", e);
    }

    // The result must be present and of type NETWORK before its JSON is parsed; either failure
    // throws VisualizationException.
    if (!result.isPresent()) {
      throw new VisualizationException("Result is not present after query execution.");
    }

    if (result.get().getType() != ResultType.NETWORK) {
      throw new VisualizationException("ResultType is not NETWORK.");
    }

    String json = result.get().getJson();
    LOG.debug("JSON obteined from execute API: {}", json);

    ResultBoth resultBoth;

    try {
      // JSON that does not map onto ResultBoth throws JsonProcessingException, which is wrapped
      // here.
      resultBoth = mapper.readValue(json, ResultBoth.class);
    } catch (JsonProcessingException e) {
      throw new VisualizationException("Exception happened when trying to build ResultBoth object.", e);
    }

    // The type is set to GRAPH_AND_TABLE, overriding whatever the JSON carried.
    resultBoth.setResultType(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE);

    return resultBoth;
  }

}
