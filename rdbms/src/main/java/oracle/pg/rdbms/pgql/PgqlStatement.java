/*
 * Translates PGQL into SQL over two tables per graph, one of vertex rows and one of edge rows,
 * each row holding an element's id, label and at most one key with its text V and number VN.
 * Translation maps each MATCH variable to a table alias over distinct elements and collects join
 * and WHERE conditions. Sql carries text and bound values together until prepare binds them in
 * order. executeQuery builds one SELECT and keeps its PgqlResultSet open, closing the previous one
 * first. execute creates or drops the tables or runs modify, which reads every match before
 * writing, and commits or rolls back by hand unless auto-commit is on.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.PgViewMetadataInformation;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlParser;
import oracle.pgql.lang.ir.EdgePattern;
import oracle.pgql.lang.ir.ElementPattern;
import oracle.pgql.lang.ir.Expression;
import oracle.pgql.lang.ir.GraphModify;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgql.lang.ir.PathPattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs PGQL statements on the PG-view graphs of a connection (see {@link PgViewMetadataInformation}).
 * Each statement is translated into SQL over the graph's tables with every value bound as a
 * parameter. A value is two SQL expressions, its number and its text: a comparison compares the
 * numbers when both sides have one, else the texts. A modifying statement is committed when it
 * succeeds and rolled back when it fails (unless the connection commits by itself).
 */
public class PgqlStatement implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(PgqlStatement.class);
  /**
   * Every value expression is cast to one of these two types, so number columns and text columns
   * line up in comparisons and in the tables.
   */
  private static final String NUMBER = "DOUBLE PRECISION";
  private static final String TEXT = "VARCHAR(4000)";

  /**
   * The caller's connection; close closes only the statements made from it, not the connection.
   */
  private final Connection connection;
  // quotes names and runs the DDL
  private final Statement statement;
  /**
   * The last query's rows, closed by the next executeQuery and by close.
   */
  private PgqlResultSet resultSet;
  /**
   * Set by every execute call; 0 after a create or drop.
   */
  private long modifyCount;

  PgqlStatement(Connection connection) throws SQLException {
    this.connection = connection;
    this.statement = connection.createStatement();
  }

  /**
   * Runs CREATE PROPERTY GRAPH (the graph's two empty tables), DROP PROPERTY GRAPH (drops them),
   * INSERT, UPDATE or DELETE.
   */
  public void execute(String query) throws PgqlException, SQLException {
    GraphStatement parsed = PgqlParser.parse(query);
    String graph = graphName(parsed);
    // Looked up before the switch, so a statement naming no graph fails in graphName before
    // anything runs; true asks for the vertex table and false for the edge table.
    String vertexTable = PgViewMetadataInformation.getTableName(statement, null, graph, true);
    String edgeTable = PgViewMetadataInformation.getTableName(statement, null, graph, false);
    try {
      switch (parsed.kind) {
        case CREATE_GRAPH:
          // One row per property: an element with several properties has several rows sharing its
          // id, one with none has a row whose K is null, and VN is null for a value that has no
          // number.
          statement.executeUpdate("CREATE TABLE " + vertexTable + " (VID NUMERIC(19) NOT NULL, VL VARCHAR(255),"
              + " K VARCHAR(255), V " + TEXT + ", VN " + NUMBER + ")");
          statement.executeUpdate("CREATE TABLE " + edgeTable + " (EID NUMERIC(19) NOT NULL, SVID NUMERIC(19) NOT NULL,"
              + " DVID NUMERIC(19) NOT NULL, EL VARCHAR(255), K VARCHAR(255), V " + TEXT + ", VN " + NUMBER + ")");
          modifyCount = 0;
          break;
        case DROP_GRAPH:
          statement.executeUpdate("DROP TABLE " + edgeTable);
          statement.executeUpdate("DROP TABLE " + vertexTable);
          modifyCount = 0;
          break;
        case MODIFY:
          modifyCount = modify((GraphModify) parsed, graph);
          break;
        default:
          throw new PgqlException("A SELECT query is run by executeQuery");
      }
      // Committed only after the whole statement succeeded, so with auto-commit off a failed
      // modify leaves none of its rows; with auto-commit on each update is already committed.
      if (!connection.getAutoCommit()) {
        connection.commit();
      }
    } catch (PgqlException | SQLException | RuntimeException e) {
      if (!connection.getAutoCommit()) {
        connection.rollback();
      }
      throw e;
    }
  }

  /**
   * @return the number of vertices and edges the last modifying statement inserted, updated or
   *         deleted
   */
  public long getModifyCount() {
    return modifyCount;
  }

  /**
   * Runs a SELECT query.
   *
   * @param timeout seconds before the query is cancelled, 0 for no limit
   * @param parallel the degree of parallelism hinted to the database, 0 for its default
   * @param dynamicSampling the dynamic sampling level hinted to the database
   * @param maxResults the most rows returned, 0 or less for all
   * @param options further optimizer hints (names, numbers, parentheses), or empty
   */
  public PgqlResultSet executeQuery(String query, int timeout, int parallel, int dynamicSampling, int maxResults,
                                    String options) throws PgqlException, SQLException {
    GraphStatement parsed = PgqlParser.parse(query);
    if (parsed.kind != GraphStatement.Kind.QUERY) {
      throw new PgqlException("Only a SELECT query is run by executeQuery");
    }
    // The options are pasted into the hint comment as text, so only word characters, whitespace,
    // parentheses, commas, equals signs and dots are accepted; null means no options.
    if (options != null && !options.matches("[\\w\\s(),=.]*")) {
      throw new PgqlException("Invalid options: " + options);
    }
    GraphQuery graphQuery = (GraphQuery) parsed;
    Translation translation = new Translation(graphName(parsed), graphQuery);
    Sql sql = new Sql().append("SELECT /*+ ", parallel > 0 ? "PARALLEL(" + parallel + ") " : "",
        "DYNAMIC_SAMPLING(" + dynamicSampling + ") ", options == null ? "" : options, " */ ",
        graphQuery.distinct ? "DISTINCT " : "");
    List<String> columnNames = new ArrayList<>();
    List<GraphQuery.SelectItem> items = graphQuery.selectItems;
    for (GraphQuery.SelectItem item : items) {
      Sql[] value = translation.value(item.expression);
      // Each PGQL column becomes two SQL columns, number then text, the layout
      // PgqlResultSet.getObject reads at positions 2i-1 and 2i.
      sql.append(columnNames.isEmpty() ? "" : ", ", value[0], ", ", value[1]);
      columnNames.add(item.getColumnName());
    }
    translation.appendFromWhere(sql);
    String separator = " ORDER BY ";
    for (GraphQuery.OrderItem order : graphQuery.orderBy) {
      String direction = order.ascending ? "" : " DESC";
      // For example, ordering by the second SELECT item (index 1) sorts on SQL columns 3 then 4,
      // number first, so numeric values sort as numbers and non-numeric ones by text.
      int column = selectItemIndex(items, order.expression);
      Sql[] value = column < 0 ? translation.value(order.expression) : null;
      // a SELECT item (or its alias) is ordered by its columns' positions
      sql.append(separator, column < 0 ? value[0] : String.valueOf(2 * column + 1), direction, ", ",
          column < 0 ? value[1] : String.valueOf(2 * column + 2), direction);
      separator = ", ";
    }
    if (graphQuery.offset != null) {
      // Bound as parameters; OFFSET precedes FETCH as SQL requires, so the two blocks keep this
      // order.
      sql.append(" OFFSET ").bind(graphQuery.offset).append(" ROWS");
    }
    if (graphQuery.limit != null) {
      sql.append(" FETCH NEXT ").bind(graphQuery.limit).append(" ROWS ONLY");
    }
    // Closes the previous rows and their statement before preparing the new one, so each
    // PgqlStatement has at most one query open.
    closeResultSet();
    PreparedStatement preparedStatement = prepare(sql);
    try {
      // A negative timeout or row limit becomes 0, which JDBC reads as no limit.
      preparedStatement.setQueryTimeout(Math.max(timeout, 0));
      preparedStatement.setMaxRows(Math.max(maxResults, 0));
      resultSet = new PgqlResultSet(preparedStatement, preparedStatement.executeQuery(), columnNames);
    } catch (SQLException e) {
      preparedStatement.close();
      throw e;
    }
    return resultSet;
  }

  /**
   * Finds the SELECT item an ORDER BY expression names, either by equal expression text or by a
   * variable equal to the item's alias; the first match wins, and -1 means none.
   */
  private static int selectItemIndex(List<GraphQuery.SelectItem> items, Expression expression) {
    for (int i = 0; i < items.size(); i++) {
      GraphQuery.SelectItem item = items.get(i);
      if (item.expression.toString().equals(expression.toString()) || expression instanceof Expression.Variable
          && ((Expression.Variable) expression).name.equals(item.alias)) {
        return i;
      }
    }
    return -1;
  }

  private static String graphName(GraphStatement statement) throws PgqlException {
    if (statement.graphName == null) {
      throw new PgqlException("The statement names no graph (ON graph or INSERT INTO graph)");
    }
    return statement.graphName;
  }

  /**
   * Binds values 1-based in the order they were appended, which is the order of the ? marks
   * because bind and append keep text and values in step.
   */
  private PreparedStatement prepare(Sql sql) throws SQLException {
    LOG.debug("SQL: {} with {}", sql.text, sql.params);
    PreparedStatement preparedStatement = connection.prepareStatement(sql.text.toString());
    for (int i = 0; i < sql.params.size(); i++) {
      preparedStatement.setObject(i + 1, sql.params.get(i));
    }
    return preparedStatement;
  }

  private int update(String sql, Object... params) throws SQLException {
    try (PreparedStatement preparedStatement = prepare(new Sql().append(sql).bindAll(params))) {
      return preparedStatement.executeUpdate();
    }
  }

  /**
   * Reads every match (one row with no FROM MATCH), then applies the changes for each.
   *
   * @return the number of distinct elements changed
   */
  private long modify(GraphModify modify, String graph) throws PgqlException, SQLException {
    // With no MATCH part the translation has no FROM, so the SELECT below returns a single row.
    Translation translation = new Translation(graph, modify.from);
    // per variable: id, label (and for an edge its source and destination); then each assigned value
    Sql sql = new Sql().append("SELECT 1");
    for (Map.Entry<String, String> alias : translation.aliases.entrySet()) {
      // A vertex gives VID and VL (2 columns) and an edge gives EID, EL, SVID and DVID (4); the
      // leading 1 fills index 0, so the first variable starts at index 1.
      sql.append(", ", alias.getValue(), translation.isVertex(alias.getKey()) ? ".VID, " : ".EID, ",
          alias.getValue(), translation.isVertex(alias.getKey()) ? ".VL" : ".EL, ",
          translation.isVertex(alias.getKey()) ? "" : alias.getValue() + ".SVID, " + alias.getValue() + ".DVID");
    }
    // Then two columns per assignment, number then text, in change order; the write loop reads
    // them back in the same order.
    for (GraphModify.Change change : modify.changes) {
      for (GraphModify.Assignment assignment : change.assignments) {
        Sql[] value = translation.value(assignment.value);
        sql.append(", ", value[0], ", ", value[1]);
      }
    }
    translation.appendFromWhere(sql);
    List<Object[]> rows = new ArrayList<>();
    // Every match is read and the cursor closed before any write, so the inserts and deletes
    // cannot change which rows the MATCH returns.
    try (PreparedStatement preparedStatement = prepare(sql); ResultSet rs = preparedStatement.executeQuery()) {
      while (rs.next()) {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
          row[i] = rs.getObject(i + 1);
        }
        rows.add(row);
      }
    }
    // Computed once per statement and then incremented in memory for each new element.
    long nextVertexId = nextId(translation.vertexTable, "VID");
    long nextEdgeId = nextId(translation.edgeTable, "EID");
    // Keyed by kind and id, so an element changed by several matches counts once, and vertex 1 and
    // edge 1 stay apart.
    Set<String> changed = new HashSet<>();
    for (Object[] row : rows) {
      // element of each variable: id, label, source id, destination id
      Map<String, Object[]> elements = new HashMap<>();
      // Example: for MATCH (a)-[e]->(b) the vertices come first, so a takes columns 1-2, b 3-4, e
      // 5-8, and the first assigned value starts at 9; column keeps counting into the assignments
      // below.
      int column = 1;
      for (String variable : translation.aliases.keySet()) {
        boolean vertex = translation.isVertex(variable);
        elements.put(variable, new Object[] {row[column], row[column + 1], vertex ? null : row[column + 2],
            vertex ? null : row[column + 3]});
        column += vertex ? 2 : 4;
      }
      for (GraphModify.Change change : modify.changes) {
        String variable = change.variable;
        // For INSERT the change itself says whether it makes an edge; for UPDATE and DELETE the
        // kind comes from the matched variable.
        boolean vertex = modify.type == GraphModify.Type.INSERT ? !change.edge : translation.isVertex(variable);
        Object[] element = elements.get(variable);
        if (modify.type == GraphModify.Type.INSERT) {
          if (change.labels.size() > 1) {
            throw new PgqlException("An element of a PG-view graph has one label");
          }
          String label = change.labels.isEmpty() ? null : change.labels.get(0);
          // Ids are handed out per match row, so an INSERT matching three rows creates three
          // elements.
          long id = vertex ? nextVertexId++ : nextEdgeId++;
          // The source and destination must be vertex variables already known in this row, either
          // matched or inserted by an earlier change.
          element = new Object[] {id, label, vertex ? null : vertexId(elements, change.source),
              vertex ? null : vertexId(elements, change.destination)};
          elements.put(variable, element);
          // An element with no properties still gets one row, with a null key, so that it exists;
          // otherwise its property rows stand for it.
          if (change.assignments.isEmpty()) {
            insert(translation, vertex, element, null, null, null);
          }
        } else if (modify.type == GraphModify.Type.DELETE) {
          // Removes every row of the element, so all its properties go with it.
          update("DELETE FROM " + (vertex ? translation.vertexTable + " WHERE VID = ?"
              : translation.edgeTable + " WHERE EID = ?"), element[0]);
          if (vertex) {
            // with a vertex go its edges
            update("DELETE FROM " + translation.edgeTable + " WHERE SVID = ? OR DVID = ?", element[0], element[0]);
          }
        }
        for (GraphModify.Assignment assignment : change.assignments) {
          String property = assignment.target.property;
          // Removes the element's row for this key and any keyless row first, so each key keeps
          // one value and an element given its first property loses its empty row.
          if (modify.type == GraphModify.Type.UPDATE) {
            update("DELETE FROM " + (vertex ? translation.vertexTable + " WHERE VID" : translation.edgeTable + " WHERE EID")
                + " = ? AND (K IS NULL OR K = ?)", element[0], property);
          }
          // The text is at row[column + 1] and the number at row[column], matching the
          // number-then-text order of the SELECT.
          insert(translation, vertex, element, property, row[column + 1], row[column]);
          column += 2;
        }
        changed.add((vertex ? "V" : "E") + element[0]);
      }
    }
    return changed.size();
  }

  private static Object vertexId(Map<String, Object[]> elements, String variable) throws PgqlException {
    // Fails when the variable has no element in this row or names an edge, whose source slot is
    // set.
    if (elements.get(variable) == null || elements.get(variable)[2] != null) {
      throw new PgqlException("Unknown vertex variable " + variable);
    }
    return elements.get(variable)[0];
  }

  /**
   * Largest id plus one; MAX over an empty table is SQL NULL, which getLong reads as 0, so ids
   * start at 1.
   */
  private long nextId(String table, String idColumn) throws SQLException {
    try (ResultSet rs = statement.executeQuery("SELECT MAX(" + idColumn + ") FROM " + table)) {
      rs.next();
      return rs.getLong(1) + 1;
    }
  }

  private void insert(Translation translation, boolean vertex, Object[] element, String key, Object text,
                      Object number) throws SQLException {
    if (vertex) {
      update("INSERT INTO " + translation.vertexTable + " (VID, VL, K, V, VN) VALUES (?, ?, ?, ?, ?)",
          element[0], element[1], key, text, number);
    } else {
      update("INSERT INTO " + translation.edgeTable + " (EID, EL, SVID, DVID, K, V, VN) VALUES (?, ?, ?, ?, ?, ?, ?)",
          element[0], element[1], element[2], element[3], key, text, number);
    }
  }

  private void closeResultSet() throws SQLException {
    if (resultSet != null) {
      resultSet.close();
      resultSet = null;
    }
  }

  @Override
  public void close() throws SQLException {
    try {
      closeResultSet();
    } finally {
      statement.close();
    }
  }

  /**
   * SQL text with its parameter values, in order.
   */
  private static final class Sql {
    /**
     * Each ? in text has its value at the same position in params.
     */
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Appends Sql parts with their parameters, and anything else as text.
     */
    Sql append(Object... parts) {
      for (Object part : parts) {
        // A nested Sql brings its values with it, so params stay in ? order however the parts are
        // nested.
        if (part instanceof Sql) {
          text.append(((Sql) part).text);
          params.addAll(((Sql) part).params);
        } else {
          text.append(part);
        }
      }
      return this;
    }

    Sql bind(Object value) {
      text.append('?');
      params.add(value);
      return this;
    }

    /**
     * Adds values with no text, for SQL whose ? marks were appended as plain text, as update does.
     */
    Sql bindAll(Object... values) {
      params.addAll(Arrays.asList(values));
      return this;
    }
  }

  /**
   * The FROM and WHERE parts of a MATCH: each variable is a table alias over the distinct
   * vertices (VID, VL) or edges (EID, SVID, DVID, EL) of the graph.
   */
  private final class Translation {
    private final String vertexTable;
    private final String edgeTable;
    // variable name to table alias, in MATCH order
    private final Map<String, String> aliases = new LinkedHashMap<>();
    /**
     * Variable name to true for a vertex and false for an edge; isVertex rejects any name not
     * found here.
     */
    private final Map<String, Boolean> vertices = new HashMap<>();
    private final Sql from = new Sql();
    private final List<Sql> conditions = new ArrayList<>();

    /**
     * @param query the MATCH part, or null for none
     */
    Translation(String graph, GraphQuery query) throws PgqlException, SQLException {
      vertexTable = PgViewMetadataInformation.getTableName(statement, null, graph, true);
      edgeTable = PgViewMetadataInformation.getTableName(statement, null, graph, false);
      if (query == null) {
        return;
      }
      // Each path's vertices are registered before its edges so that both endpoint aliases exist;
      // a variable repeated across paths reuses its alias, which joins the paths.
      for (PathPattern path : query.matches) {
        path.vertices.forEach(this::element);
        for (EdgePattern edge : path.edges) {
          String e = element(edge);
          String source = aliases.get(edge.getSource().name);
          String destination = aliases.get(edge.getDestination().name);
          // A directed edge must link SVID to the source alias and DVID to the destination alias;
          // an ANY edge also accepts the swapped pair.
          String out = e + ".SVID = " + source + ".VID AND " + e + ".DVID = " + destination + ".VID";
          conditions.add(new Sql().append(edge.direction != EdgePattern.Direction.ANY ? "(" + out + ")"
              : "((" + out + ") OR (" + e + ".SVID = " + destination + ".VID AND " + e + ".DVID = " + source + ".VID))"));
        }
      }
      if (query.where != null) {
        conditions.add(condition(query.where));
      }
    }

    /**
     * Registers a variable the first time it appears, with aliases t0, t1 and so on by map size,
     * over distinct ids and labels so that property rows do not multiply matches. Its labels add
     * an IN condition each time the variable appears.
     */
    private String element(ElementPattern element) {
      String alias = aliases.get(element.name);
      if (alias == null) {
        alias = "t" + aliases.size();
        aliases.put(element.name, alias);
        vertices.put(element.name, element.isVertex());
        from.append(from.text.length() == 0 ? " FROM " : ", ", element.isVertex()
            ? "(SELECT DISTINCT VID, VL FROM " + vertexTable + ") " : "(SELECT DISTINCT EID, SVID, DVID, EL FROM "
            + edgeTable + ") ", alias);
      }
      if (!element.labels.isEmpty()) {
        Sql condition = new Sql().append(alias, element.isVertex() ? ".VL IN (" : ".EL IN (");
        for (String label : element.labels) {
          condition.append(condition.params.isEmpty() ? "" : ", ").bind(label);
        }
        conditions.add(condition.append(")"));
      }
      return alias;
    }

    boolean isVertex(String variable) throws PgqlException {
      if (!vertices.containsKey(variable)) {
        throw new PgqlException("Unknown variable " + variable);
      }
      return vertices.get(variable);
    }

    void appendFromWhere(Sql sql) {
      sql.append(from);
      for (int i = 0; i < conditions.size(); i++) {
        sql.append(i == 0 ? " WHERE " : " AND ", conditions.get(i));
      }
    }

    /**
     * @return the SQL of a value's number and of its text
     */
    Sql[] value(Expression expression) throws PgqlException {
      switch (expression.kind) {
        case LITERAL:
          // A numeric literal gets both a number and a text; any other literal has a NULL number,
          // so comparisons with it fall back to text.
          Object literal = ((Expression.Literal) expression).value;
          return new Sql[] {literal instanceof Number ? cast(((Number) literal).doubleValue(), NUMBER)
              : cast(null, NUMBER), cast(String.valueOf(literal), TEXT)};
        case VARIABLE:
        case ID:
          String variable = expression instanceof Expression.Call ? ((Expression.Call) expression).variable
              : ((Expression.Variable) expression).name;
          // An element's value is its id, both as a number and as text.
          String id = aliases.get(variable) + (isVertex(variable) ? ".VID" : ".EID");
          return new Sql[] {new Sql().append(id), new Sql().append("CAST(", id, " AS ", TEXT, ")")};
        case LABEL:
          variable = ((Expression.Call) expression).variable;
          return new Sql[] {cast(null, NUMBER),
              new Sql().append(aliases.get(variable), isVertex(variable) ? ".VL" : ".EL")};
        case PROPERTY:
          Expression.Property property = (Expression.Property) expression;
          return new Sql[] {property(property, "VN"), property(property, "V")};
        case BIND_VARIABLE:
          throw new PgqlException("Bind variables are not supported: a PgqlStatement takes no values");
        default:
          // Any other expression is a condition, turned into the text 'true', 'false' or NULL,
          // with no number.
          Sql condition = condition(expression);
          return new Sql[] {cast(null, NUMBER),
              new Sql().append("CASE WHEN ", condition, " THEN 'true' WHEN NOT ", condition, " THEN 'false' END")};
      }
    }

    private Sql cast(Object value, String type) {
      return value == null ? new Sql().append("CAST(NULL AS ", type, ")")
          : new Sql().append("CAST(").bind(value).append(" AS ", type, ")");
    }

    /**
     * A scalar subquery for the element's row whose K is the property name; it is NULL when the
     * element has no such key.
     */
    private Sql property(Expression.Property property, String column) throws PgqlException {
      String variable = property.variable;
      String id = isVertex(variable) ? "VID" : "EID";
      return new Sql().append("(SELECT ", column, " FROM ", isVertex(variable) ? vertexTable : edgeTable, " WHERE ",
          id, " = ", aliases.get(variable), ".", id, " AND K = ").bind(property.property).append(")");
    }

    Sql condition(Expression expression) throws PgqlException {
      switch (expression.kind) {
        case BINARY:
          Expression.Binary binary = (Expression.Binary) expression;
          Expression.Operator operator = binary.operator;
          if (operator == Expression.Operator.AND || operator == Expression.Operator.OR) {
            return new Sql().append("(", condition(binary.left), " ", operator.symbol, " ",
                condition(binary.right), ")");
          }
          return compare(operator.symbol, value(binary.left), value(binary.right));
        case NOT:
          return new Sql().append("(NOT ", condition(((Expression.Not) expression).operand), ")");
        case IN:
          Expression.In in = (Expression.In) expression;
          Sql[] operand = value(in.operand);
          Sql sql = new Sql().append("(");
          for (Expression element : in.values) {
            // IN becomes an OR of equalities; the first one is added without OR, detected by the
            // text still being only the opening parenthesis.
            sql.append(sql.text.length() == 1 ? "" : " OR ", compare("=", operand, value(element)));
          }
          return sql.append(")");
        case IS_SOURCE_OF:
          Expression.SourceOf sourceOf = (Expression.SourceOf) expression;
          return new Sql().append("(", aliases.get(sourceOf.edge), ".SVID = ", aliases.get(sourceOf.vertex), ".VID)");
        default:
          // a value holds when its text is true
          return new Sql().append("(", value(expression)[1], " = ").bind(String.valueOf(true)).append(")");
      }
    }

    /**
     * The number comparison is NULL unless both numbers exist, and COALESCE then uses the text
     * comparison. For example, age = 30 compares VN with 30.0, while name = 'Rome' has a NULL
     * number side and compares V with 'Rome'.
     */
    private Sql compare(String operator, Sql[] left, Sql[] right) {
      return new Sql().append("COALESCE(", left[0], " ", operator, " ", right[0], ", ",
          left[1], " ", operator, " ", right[1], ")");
    }
  }
}
