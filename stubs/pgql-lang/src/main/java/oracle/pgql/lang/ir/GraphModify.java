// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * INSERT, UPDATE or DELETE: changes applied for each match of the {@link #from} part (once when it is null).
 * {@code graphName} is the INSERT INTO graph, else the ON graph of {@link #from}.
 */
public class GraphModify extends GraphStatement {

    public enum Type { INSERT, UPDATE, DELETE }

    /** {@code v.p = value} in PROPERTIES (..) or SET (..). */
    public static class Assignment {
        public final Expression.Property target;
        public final Expression value;

        public Assignment(Expression.Property target, Expression value) {
            this.target = target;
            this.value = value;
        }
    }

    /**
     * INSERT {@code VERTEX variable} or {@code EDGE variable BETWEEN source AND destination}, with labels and
     * properties; UPDATE {@code variable SET (..)}; DELETE {@code variable}.
     */
    public static class Change {
        public final String variable;
        public final boolean edge;
        public final String source;
        public final String destination;
        public final List<String> labels;
        public final List<Assignment> assignments;

        public Change(String variable, boolean edge, String source, String destination, List<String> labels,
                List<Assignment> assignments) {
            this.variable = variable;
            this.edge = edge;
            this.source = source;
            this.destination = destination;
            this.labels = labels;
            this.assignments = assignments;
        }
    }

    public final Type type;
    public final List<Change> changes;
    /** The FROM MATCH part as a {@code SELECT *} query, or null (INSERT only). */
    public final GraphQuery from;

    public GraphModify(Type type, String graphName, List<Change> changes, GraphQuery from) {
        super(Kind.MODIFY, graphName != null || from == null ? graphName : from.graphName);
        this.type = type;
        this.changes = changes;
        this.from = from;
    }
}
