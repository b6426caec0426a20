/*
 * Collects typed bind values by placeholder index and sends them, with the graph id and query
 * text, through the session's query call when executeQuery runs. Each setter pairs its Java value
 * with a PropertyType in a BindVariable. Bound values stay after a run, so the statement can run
 * again with some of them changed.
 */
package oracle.pgx.api;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.internal.BindVariable;
import oracle.pgx.common.types.PropertyType;

/**
 * A PGQL query on a graph with {@code ?} placeholders; the values bound by 1-based index are sent
 * with the query when it runs.
 */
public class PgxPreparedStatement {

    private final PgxSession session;
    private final String graphId;
    private final String query;
    /**
     * The TreeMap keeps entries sorted by index, so the list sent follows placeholder order.
     * Binding an index again replaces its earlier value.
     */
    private final Map<Integer, BindVariable> bindVariables = new TreeMap<>();

    PgxPreparedStatement(PgxSession session, String graphId, String query) {
        this.session = session;
        this.graphId = graphId;
        this.query = query;
    }

    public void setInt(int index, int value) {
        bind(index, PropertyType.INTEGER, value);
    }

    public void setLong(int index, long value) {
        bind(index, PropertyType.LONG, value);
    }

    public void setFloat(int index, float value) {
        bind(index, PropertyType.FLOAT, value);
    }

    public void setDouble(int index, double value) {
        bind(index, PropertyType.DOUBLE, value);
    }

    public void setBoolean(int index, boolean value) {
        bind(index, PropertyType.BOOLEAN, value);
    }

    public void setString(int index, String value) {
        bind(index, PropertyType.STRING, value);
    }

    private void bind(int index, PropertyType type, Object value) {
        bindVariables.put(index, new BindVariable(index, type, value));
    }

    /**
     * Runs the query with the values bound so far.
     */
    public PgqlResultSet executeQuery() throws PgqlException {
        // Binding index 2 to "a" and then index 1 to 5 sends [1 → 5, 2 → "a"]. Indexes are not
        // checked against the query's placeholders here.
        return session.query(graphId, query, new ArrayList<>(bindVariables.values()));
    }
}
