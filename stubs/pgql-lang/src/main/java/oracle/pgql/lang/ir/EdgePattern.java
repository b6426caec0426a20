// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * An edge of a MATCH pattern, written between the vertices {@link #left} and {@link #right}.
 */
public class EdgePattern extends ElementPattern {

    /** As written: {@code ->} OUTGOING, {@code <-} INCOMING, {@code -} ANY (undirected). */
    public enum Direction { OUTGOING, INCOMING, ANY }

    public final VertexPattern left;
    public final VertexPattern right;
    public final Direction direction;

    public EdgePattern(String name, boolean anonymous, List<String> labels, VertexPattern left, VertexPattern right,
            Direction direction) {
        super(name, anonymous, labels);
        this.left = left;
        this.right = right;
        this.direction = direction;
    }

    /** The source vertex (for ANY the left one). */
    public VertexPattern getSource() {
        return direction == Direction.INCOMING ? right : left;
    }

    /** The destination vertex (for ANY the right one). */
    public VertexPattern getDestination() {
        return direction == Direction.INCOMING ? left : right;
    }

    @Override
    public boolean isVertex() {
        return false;
    }

    /** Renders the connector alone, e.g. {@code -[e:L]->}. */
    @Override
    public String toString() {
        return (direction == Direction.INCOMING ? "<-[" : "-[") + body() + (direction == Direction.OUTGOING ? "]->" : "]-");
    }
}
