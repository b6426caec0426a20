package oracle.pgx.graphviz.driver;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of graph meta.
 * <p/>
 * It contains meta information for the graph so that the settings wizard is
 * able to perform proper name validations etc.
 */
public interface GraphInformation {

    /**
     * The schema key. Can be {@code null} if there is no schema.
     *
     * @return a non-empty schema key string or {@code null}
     */
    @Nullable String getSchema();

    /**
     * The graph name.
     *
     * @return a non-empty graph name value
     */
    String getGraphName();

    /**
     * Returns true if the graph has vertex labels.
     */
    boolean hasVertexLabels();

    /**
     * Returns true if the graph has edge labels.
     */
    boolean hasEdgeLabels();

    /**
     * Returns a {@link Set Set&lt;Property&gt;} with the graph's vertex properties.
     */
    @Nonnull Set<Property> getVertexProperties();

    /**
     * Returns a {@link Set Set&lt;Property&gt;} with the graph's edge properties.
     */
    @Nonnull Set<Property> getEdgeProperties();

    /**
     * Returns a set with all edge labels.
     */
    @Nonnull Set<String> getEdgeLabels();

    /**
     * Returns a set with all vertex labels.
     */
    @Nonnull Set<String> getVertexLabels();

    /**
     * Returns a set with all vertex property names for a
     * {@link Set Set&lt;String&gt;} of labels.
     */
    @Nonnull Set<String> getVertexProperties(Set<String> labels);

    /**
     * Returns a set with edge property names for a
     * {@link Set Set&lt;String&gt;} of labels.
     */
    @Nonnull Set<String> getEdgeProperties(Set<String> labels);

    /**
     * Supports multiple vertex labels or not
     *
     * @return true if support multiple vertex labels, or false if not
     */
    default boolean supportsMultipleVertexLabels() {
        // Vertices default to allowing several labels, while supportsMultipleEdgeLabels defaults
        // to false; an implementation overrides either to match its store.
        return true;
    }

    /**
     * Supports multiple edge labels or not
     *
     * @return true if support multiple edge labels, or false if not
     */
    default boolean supportsMultipleEdgeLabels() { return false; }

    /**
     * Does nothing by default, so later edge property lookups on a default implementation will not
     * reflect this call.
     */
    default void addEdgeProperties(@Nonnull String labelName){}

    /**
     * Does nothing by default, so later vertex property lookups on a default implementation will
     * not reflect this call.
     */
    default void addVertexProperties(@Nonnull String labelName){}

}
