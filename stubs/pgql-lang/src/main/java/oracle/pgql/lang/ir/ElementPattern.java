// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A vertex or edge of a MATCH pattern. Anonymous ones get a name ({@code _anon1}, ..) that is never rendered.
 */
public abstract class ElementPattern {
    public final String name;
    public final boolean anonymous;
    /** Label alternatives ({@code :A|B}); empty matches any label. */
    public final List<String> labels;

    ElementPattern(String name, boolean anonymous, List<String> labels) {
        this.name = name;
        this.anonymous = anonymous;
        this.labels = labels;
    }

    public abstract boolean isVertex();

    String body() {
        return (anonymous ? "" : GraphStatement.identifier(name)) + (labels.isEmpty() ? ""
                : labels.stream().map(GraphStatement::identifier).collect(Collectors.joining("|", ":", "")));
    }
}
