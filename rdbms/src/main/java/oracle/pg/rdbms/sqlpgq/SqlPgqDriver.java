/*
 * Runs SQL/PGQ queries against a relational database, using a DataSource read from the properties
 * map under "datasource", and turns the results into JSON for a graph visualization front end.
 * execute first runs the query as a plain statement to build one page of tab-separated table text.
 * If the query returns columns, it reopens the query as a ref cursor and passes that cursor
 * number, with start and size, to a database function whose source is loaded from a classpath SQL
 * resource; the returned graph JSON and the table become a NETWORK result, otherwise a TABLE
 * result. Graph listing, schema lookup (through a second loaded SQL function), streaming cursor
 * wrappers and vertex expansion (which feeds a generated query back through execute) share the
 * same connection-per-call pattern. The constructor must run before execute or getGraphSchema,
 * because it fills the static query strings they use.
 */
package oracle.pg.rdbms.sqlpgq;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.GraphSchema;
import oracle.gvt.models.ResultBoth;
import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.CursorWrapper;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.exception.CursorException;
import oracle.pgx.graphviz.driver.exception.GetGraphInformationException;
import oracle.pgx.graphviz.driver.exception.GetGraphSchemaException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.formatter.Table;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPgqDriver extends RdbmsDriver {
  private static final Logger LOG = LoggerFactory.getLogger(SqlPgqDriver.class);
  private static final String DATASTUDIO_CLASS_NAME = DataStudioFormatter.class.getName();
  private static final String GVT_CLASS_NAME = GvtFormatter.class.getName();

  /**
   * Static, so every constructor call overwrites it and all instances share the last value read.
   */
  private static String getMetadataFunction;
  // Oracle error codes
  public static int ORA_CODE_NON_VISUALIZABLE_RESULT = 20_000;
  /**
   * Under this code execute throws an IllegalArgumentException saying the feature is unsupported
   * on this database.
   */
  public static int ORA_CODE_FUNCTION_NOT_INSTALLED = 6_553;
  /**
   * Under this code execute throws an IllegalStateException reporting an empty result.
   */
  public static int ORA_CODE_NO_DATA_FOUND = 1403;
  // SQL/PGQ functions error messages for non-visualizable result
  private static String SQL_FUNCTION_ERROR_MESSAGE = "Please add vertex_id/edge_id in CLOUMNS clause";
  /**
   * These three texts are matched as substrings of the database error message; under the
   * non-visualizable code, a match makes execute fall back to a table-only result instead of
   * failing.
   */
  private static String SQL_FUNCTION_ERROR_MESSAGE_2 = "Please add vertex_id/edge_id in both the COLUMNS and SELECT clause";
  private static String SQL_FUNCTION_ERROR_MESSAGE_3 = "Please add vertex_id/edge_id to the COLUMNS clause and project the corresponding column name in the SELECT clause";
  // Result messages
  public static final String EXECUTION_SUCCESS_MESSAGE = "The statement was executed successfully. No rows returned.";
  /**
   * Thrown only when the query text contains "ONE ROW PER" (any case) and the error message
   * contains "not found in graph".
   */
  public static final String ONE_ROW_PER_STEP_ERROR_MESSAGE = "Visualizing queries that use ONE ROW PER clause cannot use graphs with aliases for vertex or edge tables. Please create a graph without aliases for vertex or edge tables and re-try your query.";
  // Query to open a cursor and obtain cursor id
  private static final String OPEN_CURSOR_QUERY = "DECLARE c SYS_REFCURSOR; BEGIN OPEN c FOR ?; ?:= DBMS_SQL.TO_CURSOR_NUMBER(c); END;";

  // GET all SQL/PG property graphs.
  private static final String QUERY_GET_GRAPH_NAMES = "SELECT OWNER, GRAPH_NAME FROM SYS.ALL_PROPERTY_GRAPHS";

  /**
   * Holds the loaded function source followed by a block with four bind positions: 1 is the CLOB
   * result, 2 the cursor number, 3 the start row and 4 the page size.
   */
  private static String visualizeQuery;

  public SqlPgqDriver(Map<String, Object> properties) throws SQLException, IOException {
    super(properties);
    // The resource text is placed ahead of the block, so the statement sent to the database
    // carries that source before the ORA_SQLGRAPH_TO_JSON call.
    visualizeQuery = readFunction("/cust_sqlgraph_json.sql") + " BEGIN ? := ORA_SQLGRAPH_TO_JSON(?, ?, ?); END;";
    getMetadataFunction = readFunction("/get_graph_metadata.sql");
  }

  /**
   * The leading slash in the names passed here makes the lookup start at the classpath root; the
   * text is decoded as UTF-8.
   */
  private String readFunction(String functionName) throws IOException {
    try (InputStream in = this.getClass().getResourceAsStream(functionName)) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  /**
   * Rows with a null owner or graph name are skipped; duplicates collapse in the set, and the
   * contains check only keeps the debug log to one line per graph. Being a HashSet, the result has
   * no defined order.
   */
  private static Set<GraphName> getGraphNames(Connection conn) throws SQLException {
    Set<GraphName> pgSqlNames = new HashSet<>();
    try (PreparedStatement preparedStatement = conn.prepareStatement(QUERY_GET_GRAPH_NAMES); ResultSet rs = preparedStatement.executeQuery()) {
      while (rs.next()) {
        String schema = rs.getString(1);
        String graphName = rs.getString(2);
        if (graphName != null && schema != null) {
          GraphName graphNameObject = new GraphName(schema, graphName);
          if (!pgSqlNames.contains(graphNameObject)) {
            LOG.debug("Graph added to the list: {}", graphNameObject);
            pgSqlNames.add(graphNameObject);
          }
        }
      }
    }
    return pgSqlNames;
  }

  @Override
  public EnhancedResultSet query(@Nonnull String query, String graphName, @Nullable String schema,
      Map<String, Object> properties) throws PgqlException, SQLException {
    // Not available in this driver; the same holds for modify, getGraph, isDirectedSupported and
    // supportsMultipleIterations.
    throw new UnsupportedOperationException();
  }

  @Override
  public String modify(@Nonnull String pgqlQuery, String graphName, Map<String, Object> properties) throws PgqlException, SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException {
    DataSource ods = (DataSource) properties.get("datasource");
    try (Connection conn = ods.getConnection()) {
      // The connection is opened for this call alone and closed once the names are collected.
      return getGraphNames(conn);
    }
  }

  @Override
  public GraphSchema getGraphSchema(String graphOwner, String graphName, Map<String, Object> properties)
      throws GetGraphSchemaException {
    LOG.debug("Started get graph schema process for graph: {} and owner: {}", graphName, graphOwner);
    String result = "";
    GraphSchema schema;
    DataSource ods = (DataSource) properties.get("datasource");
    try {
      try (Connection conn = ods.getConnection()) {
        // Bind 1 is the owner and bind 2 the graph name; the single row's RESULT column carries
        // the schema as JSON text.
        String finalQuery = getMetadataFunction + " SELECT get_graph_metadata(?, ?) AS RESULT FROM SYS.DUAL";
        try (PreparedStatement preparedStatement = conn.prepareStatement(finalQuery)) {
          preparedStatement.setString(1, graphOwner);
          preparedStatement.setString(2, graphName);
          ResultSet rs = preparedStatement.executeQuery();
          // With no row, result stays the empty string and is handed to the inherited mapper as
          // is.
          if (rs.next()) {
            result = rs.getString("RESULT");
            LOG.debug("Executed get graph schema query, got following result: {}", result);
          }
        }
        schema = mapper.readValue(result, GraphSchema.class);
      }
      return schema;
    } catch (SQLException e) {
      throw new GetGraphSchemaException(e);
    } catch (JsonProcessingException e) {
      LOG.error("Error during graph schema mapping", e);
      // The parse error is logged with its cause, but the thrown exception carries only the
      // message.
      throw new IllegalArgumentException("JSON Schema returned by the database was invalid.");
    }
  }

  @Nonnull
  @Override
  public GraphInformation getGraph(@Nullable String schemaName, @Nonnull String name, Map<String, Object> properties)
      throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDirectedSupported() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsMultipleIterations() {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing to release: no connection is held between calls here, and createCursorWrapper hands
   * its connection to the wrapper it returns.
   */
  @Override
  public void close() {
  }

  /**
   * Header names come from the result metadata; rows are skipped and limited after wrapping, so
   * with start 100 and size 100 the text holds the header plus rows 101 to 200, cells joined by
   * tabs and rows by newlines. Only a query with zero columns yields the empty string; a query
   * with columns but no rows still yields the header line.
   */
  private String constructTable(Connection conn, String query, int start, int size) throws SQLException {
    List<String> header = new ArrayList<>();
    try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
      ResultSet rs = preparedStatement.executeQuery();
      ResultSetMetaData resultSetMetaData = rs.getMetaData();
      int count = resultSetMetaData.getColumnCount();
      for (int i = 1; i <= count; i++) {
        String columnName = resultSetMetaData.getColumnName(i);
        header.add(columnName);
      }
      Table table = new SqlPgqResultSetTable(rs, header);
      if (table.getHeader().size() > 0) {
        return String.join("\t", table.getHeader()) + "\n" + StreamSupport
            .stream(table.getRows().spliterator(), false)
            .skip(start)
            .limit(size)
            .map(cells -> cells.stream()
                .map(DataStudioFormatter::toStringValue)
                .collect(Collectors.joining("\t")))
            .collect(Collectors.joining("\n"));
      }
      return "";
    }
  }

  private Optional<Result> constructFullJson(String graph, String table, String schema, String graphName)
      throws JsonProcessingException {
    Map<String, Object> ret = new HashMap<>();
    // The database JSON is parsed into ResultGraph and serialized again inside the wrapper map, so
    // it must match that model.
    ResultGraph resultGraph = mapper.readValue(graph, ResultGraph.class);
    ret.put("graph", resultGraph);
    ret.put("name", graphName);
    ret.put("schema", schema);
    // A fresh random id is generated on every call, even for the same query.
    ret.put("resultSetId", UUID.randomUUID().toString());
    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);
    LOG.debug("Result as JSON: {}", json);
    return Optional.of(new Result(ResultType.NETWORK, json));
  }

  private Optional<Result> constructTableJson(String table, String schema, String graphName)
      throws JsonProcessingException {
    Map<String, Object> ret = new HashMap<>();
    // Only the table key is written; the schema and graph name are not part of this JSON.
    ret.put("table", table);
    String json = mapper.writeValueAsString(ret);
    return Optional.of(new Result(ResultType.TABLE, json));
  }

  @Override
  public Optional<Result> execute(String query, @Nullable String schema, String graphName,
                                  Map<String, Object> properties) {
    DataSource ods = (DataSource) properties.get("datasource");
    try {
      try (Connection conn = ods.getConnection()) {
        // A null schema defaults to the connection's current schema, which is used only as a label
        // in the returned JSON.
        if (schema == null) {
          schema = conn.getSchema();
        }
        String formatterClass = (String) properties.getOrDefault("graphviz.formatter.class", GVT_CLASS_NAME);
        // Values may be numbers or numeric strings, since each is read through toString; size
        // defaults to 100 and start to 0. A non-numeric value throws NumberFormatException, which
        // the catch below does not handle.
        int size = Integer.parseInt(properties.getOrDefault("size", 100).toString());
        int start = Integer.parseInt(properties.getOrDefault("start", 0).toString());
        // Any class name other than these two falls through to the "does not exist" error at the
        // end.
        if (formatterClass.equals(DATASTUDIO_CLASS_NAME)) {
          throw new IllegalArgumentException("DataStudioFormatter is not longer supported, please use GvtFormatter instead.");
        } else if (formatterClass.equals(GVT_CLASS_NAME)) {
          // Construct the table
          String table = constructTable(conn, query, start, size);
          // An empty table means the query had no columns, so the success text is returned without
          // opening a cursor.
          if (table != null && table.isEmpty()) {
            return Optional.of(new Result(ResultType.TEXT, EXECUTION_SUCCESS_MESSAGE));
          }
          // Open ref cursor to use as param of visualize query
          Integer cursorId = openCursor(query, conn);
          try (CallableStatement cs = conn.prepareCall(visualizeQuery)) {
            cs.registerOutParameter(1, JDBCType.CLOB.getVendorTypeNumber());
            cs.setLong(2, cursorId);
            cs.setInt(3, start);
            // Integer.MAX_VALUE is sent as SQL NULL instead of a number.
            if (size == Integer.MAX_VALUE) {
              cs.setNull(4, JDBCType.INTEGER.getVendorTypeNumber());
            } else {
              cs.setInt(4, size);
            }
            cs.execute();
            String graphResult = cs.getString(1);
            // A null CLOB means the function produced no graph, so only the table is returned.
            if (graphResult != null) {
              LOG.debug("Result from function {}", graphResult);
              return constructFullJson(graphResult, table, schema, graphName);
            }
            // No graph json: the rows are shown as a table.
            return constructTableJson(table, schema, graphName);
          } catch (SQLException e) {
            int oraCode = e.getErrorCode();
            // throw specific execeptions depending oracle codes
            if (oraCode == ORA_CODE_NON_VISUALIZABLE_RESULT) {
              // Both conditions are evaluated; the ONE ROW PER check ignores case, the "not found
              // in graph" check does not.
              if (StringUtils.containsIgnoreCase(query, "ONE ROW PER") & e.getMessage().contains("not found in graph"))
                throw new IllegalStateException(ONE_ROW_PER_STEP_ERROR_MESSAGE);
              else if (e.getMessage().contains(SQL_FUNCTION_ERROR_MESSAGE) || e.getMessage()
                  .contains(SQL_FUNCTION_ERROR_MESSAGE_2) || e.getMessage()
                  .contains(SQL_FUNCTION_ERROR_MESSAGE_3))
                return constructTableJson(table, schema, graphName);
            } else if (oraCode == ORA_CODE_FUNCTION_NOT_INSTALLED) {
              throw new IllegalArgumentException("This feature is only supported on Oracle Database version 23.4 or newer");
            } else if (oraCode == ORA_CODE_NO_DATA_FOUND) {
              throw new IllegalStateException("The result is empty.");
            }
            // Codes and messages not handled above, including the non-visualizable code with an
            // unmatched message, are rethrown and then wrapped at the outer catch.
            throw e;
          }
        }
        // Reached only when the formatter class matches neither known name.
        throw new IllegalArgumentException("The formatter specified does not exist");
      }
    } catch (SQLException | IOException ex) {
      // JsonProcessingException is an IOException, so JSON failures from the construct methods
      // land here too; IllegalArgumentException and IllegalStateException pass through unwrapped.
      throw new SqlPgqVisualizationException(ex);
    }
  }

  @Override
  public Future<Optional<Result>> executeAsync(String query, @Nullable String schema, String graphName, Map<String, Object> properties) {
    // supplyAsync without an executor runs on the common ForkJoinPool; any exception from execute
    // completes the future exceptionally.
    return CompletableFuture.supplyAsync(() -> execute(query, schema, graphName, properties));
  }

  /*---------------------------------- Getting data as stream implementation ----------------------------------*/
  @Override
  public Future<CursorWrapper> createCursorWrapperAsync(String connectionId, String query,
      Map<String, Object> properties) {
    // The checked CursorException is wrapped because the supplier cannot throw it.
    return CompletableFuture.supplyAsync(() -> {
          try {
            return createCursorWrapper(connectionId, query, properties);
          } catch (CursorException e) {
            throw new RuntimeException(e);
          }
        })
        .exceptionally(ex -> {
          // Failures are logged at debug level, and the future completes with the exception.
          LOG.debug(ex.getMessage());
          // The exception is rethrown, so the future stays failed; an existing CompletionException
          // is kept instead of being wrapped twice.
          throw ex instanceof CompletionException ? (CompletionException) ex : new CompletionException(ex);
        });
  }

  /**
   * The connection is not closed here: the wrapper owns it along with the open result table and
   * cursor, and it is closed through the wrapper only on failure.
   */
  @Override
  public CursorWrapper createCursorWrapper(String connectionId, String query, Map<String, Object> properties)
      throws CursorException {
    DataSource ds = (DataSource) properties.get("datasource");
    SqlCursorWrapper cursorWrapper = null;
    try {
      Connection connection = ds.getConnection();
      cursorWrapper = new SqlCursorWrapper(connectionId, connection);
      Table table = getResultTable(query, connection);
      cursorWrapper.setResultTable(table);
      // Only open a cursor when the query returns columns
      if (table.getHeader().size() > 0) {
        Integer cursorId = openCursor(query, connection);
        cursorWrapper.setCursorId(cursorId);
        if (StringUtils.containsIgnoreCase(query, "ONE ROW PER"))
          cursorWrapper.setHasOneRowPerStep(true);
      }
      return cursorWrapper;
    } catch (SQLException | IOException ex) {
      LOG.error("Failed to create cursor and execute query", ex);
      // If closing the wrapper also fails, that close error's message replaces the original error
      // in the thrown CursorException.
      if (cursorWrapper != null) {
        try {
          cursorWrapper.close();
        } catch (SQLException e) {
          throw new CursorException(e.getMessage());
        }
      }
      // A SQLException passes on only its message, while an IOException is kept as the cause.
      if (ex instanceof SQLException)
        throw new CursorException(ex.getMessage());
      else
        throw new CursorException(ex);
    }
  }

  private Integer openCursor(String query, Connection connection) throws SQLException {
    // The cursor number stays valid in the database session after the statement closes.
    try (CallableStatement cs = connection.prepareCall(OPEN_CURSOR_QUERY)) {
      // The query text is bound as the dynamic SQL of OPEN FOR; the numeric out parameter is read
      // back as an int.
      cs.setString(1, query);
      cs.registerOutParameter(2, JDBCType.NUMERIC.getVendorTypeNumber());
      cs.execute();
      return cs.getInt(2);
    }
  }

  /**
   * Builds the same header as constructTable, but leaves the statement and result set open; the
   * returned table reads rows from that live ResultSet later.
   */
  private Table getResultTable(String query, Connection connection) throws SQLException {
    List<String> header = new ArrayList<>();
    PreparedStatement preparedStatement = connection.prepareStatement(query);
    ResultSet rs = preparedStatement.executeQuery();
    ResultSetMetaData resultSetMetaData = rs.getMetaData();
    int count = resultSetMetaData.getColumnCount();
    for (int i = 1; i <= count; i++) {
      String columnName = resultSetMetaData.getColumnName(i);
      header.add(columnName);
    }
    return new SqlPgqResultSetTable(rs, header);
  }

  @Override
  public oracle.gvt.models.GraphInformation getGraphInformation(String graphName, @Nullable String schemaName,
      Map<String, Object> properties) throws GetGraphInformationException {
    DataSource dataSource = (DataSource) properties.get("datasource");
    try (Connection conn = dataSource.getConnection()) {
      // The connection lives only for this lookup and is closed afterward.
      return SqlGraphInformation.getSqlGraphInformation(schemaName, graphName, conn);
    } catch (SQLException ex) {
      throw new GetGraphInformationException("An error happened while getting graph information of " + graphName, ex);
    }
  }

  @Override
  public ResultBoth expandGraph(@Nullable String schema, String graphName, String[] selectedVertices, int hops,
                                DynamicForms dynamicFormsParams, Map<String, Object> properties)
      throws VisualizationException {
    String query = "";
    DataSource dataSource = (DataSource) properties.get("datasource");
    try (Connection conn = dataSource.getConnection()) {
      LOG.debug("Executing expand action for graphName: {}", graphName);
      // The generated query is built with a statement from this connection, and the connection is
      // closed before the query runs below.
      query = SqlExpandQueryBuilder.generateExpandQuery(conn.createStatement(), schema, graphName, selectedVertices, hops);
    } catch (SQLException e) {
      // Errors from building the expand query are also reported here under the connection message.
      throw new IllegalStateException("Could not get connection from data source.", e);
    }

    // A null graph name is passed, so the JSON "name" field is null, and execute opens a new
    // connection of its own.
    Optional<Result> result = execute(query, schema, null, properties);

    if (!result.isPresent()) {
      throw new VisualizationException("Result is not present after query execution.");
    }

    // A TEXT or TABLE result cannot become a ResultBoth, so only a NETWORK result is accepted.
    if (result.get().getType() != ResultType.NETWORK) {
      throw new VisualizationException("ResultType is not NETWORK.");
    }

    String json = result.get().getJson();
    LOG.debug("JSON obteined from execute API: {}", json);
    ResultBoth resultBoth;
    try {
      resultBoth = mapper.readValue(json, ResultBoth.class);
    } catch (JsonProcessingException e) {
      throw new VisualizationException("Exception happened when trying to build ResultBoth object.", e);
    }
    // The type is set after parsing, so it holds whatever the JSON contained.
    resultBoth.setResultType(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE);
    return resultBoth;
  }

}
