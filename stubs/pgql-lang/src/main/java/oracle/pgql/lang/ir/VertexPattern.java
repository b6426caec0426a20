// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;

/**
 * A vertex of a MATCH pattern: {@code (v:L)}.
 */
public class VertexPattern extends ElementPattern {

    public VertexPattern(String name, boolean anonymous, List<String> labels) {
        super(name, anonymous, labels);
    }

    @Override
    public boolean isVertex() {
        return true;
    }

    @Override
    public String toString() {
        return "(" + body() + ")";
    }
}
