// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A parsed PGQL statement. CREATE and DROP PROPERTY GRAPH are plain instances, queries and modifications are
 * subclasses.
 */
public class GraphStatement {

    /** What a statement does, for dispatching. */
    public enum Kind { QUERY, MODIFY, CREATE_GRAPH, DROP_GRAPH }

    private static final Set<String> RESERVED = Set.of("SELECT", "DISTINCT", "FROM", "MATCH", "ON", "WHERE",
            "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET", "AS", "AND", "OR", "NOT", "IN", "TRUE", "FALSE");

    public final Kind kind;
    /** The graph named by ON, INTO, CREATE or DROP, or null. */
    public String graphName;

    public GraphStatement(Kind kind, String graphName) {
        this.kind = kind;
        this.graphName = graphName;
    }

    /**
     * Renders a name as a PGQL identifier: as it is when plain, else in double quotes.
     */
    public static String identifier(String name) {
        if (name.matches("[\\p{L}_][\\p{L}\\p{Nd}_]*") && !RESERVED.contains(name.toUpperCase(Locale.ROOT))) {
            return name;
        }
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    static String join(List<?> items) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
}
