package oracle.pgx.graphviz.library;

import java.sql.SQLException;
import java.util.Map;

import oracle.datastudio.graphviz.gvt.GvtFormatter;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlParser;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgx.graphviz.driver.Driver;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

/**
 * Makes the enhancers of a driver's statements and holds the formatter for their results.
 */
public class QueryEnhancer {
    private final Driver driver;
    private final GvtFormatter formatter;

    public QueryEnhancer(Driver driver, GvtFormatter formatter) {
        this.driver = driver;
        this.formatter = formatter;
    }

    /**
     * Parses a statement. The graph is graphName, else the one the statement names; for a query
     * that can be visualized, the driver is asked for that graph's labels and properties.
     */
    public Enhancer createEnhancer(String query, String schema, String graphName, Map<String, Object> properties)
            throws PgqlException, SQLException {
        GraphStatement statement = PgqlParser.parse(query);
        String name = graphName != null ? graphName : statement.graphName;
        boolean visualizable = Enhancer.whyNotVisualizable(statement) == null;
        return new Enhancer(statement, name,
                visualizable && name != null ? driver.getGraph(schema, name, properties) : null);
    }

    public GvtFormatter getFormatter() {
        return formatter;
    }
}
