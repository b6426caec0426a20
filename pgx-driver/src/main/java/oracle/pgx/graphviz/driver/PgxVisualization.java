package oracle.pgx.graphviz.driver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.gvt.models.DynamicForms;
import oracle.gvt.models.ExpandTemplate;
import oracle.gvt.models.ResultBoth;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.Expression;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgx.api.PgxSession;
import oracle.pgx.graphviz.driver.exception.VisualQueryException;
import oracle.pgx.graphviz.driver.exception.VisualizationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands selected vertices of a PGX graph to their neighbours: builds the PGQL query and runs it
 * through {@link PgxVisualQuery} in the given session.
 */
public class PgxVisualization {
    private static final Logger LOG = LoggerFactory.getLogger(PgxVisualization.class);
    private static final String NETWORK = "%network ";

    private final ObjectMapper mapper = new ObjectMapper();
    private final PgxVisualQuery visualQuery;

    public PgxVisualization(PgxSession session, Map<String, Object> properties)
        throws PgqlException, VisualQueryException {
        Map<String, Object> visualProperties = new HashMap<>(properties);
        visualProperties.put(PgxDriver.PGX_SESSION, session);
        visualQuery = new PgxVisualQuery(visualProperties);
    }

    /**
     * @return the vertices and edges of every walk of exactly {@code hops} edges from a selected
     *     vertex, as {@code %network {..}}; a selected vertex with no edge is not in it
     */
    public String expandGraph(String graphName, String[] selectedVertices, int hops, DynamicForms dynamicForms)
        throws VisualizationException {
        return run(graphName, expandQuery(graphName, selectedVertices, hops, null, null));
    }

    /**
     * Expands as {@link #expandGraph} does, over the hops, edge labels and vertex labels of the
     * template only: a selected vertex with none of the template's edge labels is not in the result.
     *
     * @return the ResultBoth json of the expansion
     */
    public String smartExpandGraph(String graphName, String[] selectedVertices, ExpandTemplate expandTemplate,
                                   DynamicForms dynamicForms) throws VisualizationException {
        String result = run(graphName, expandQuery(graphName, selectedVertices, expandTemplate.getHops(),
            expandTemplate.getVertexLabels(), expandTemplate.getEdgeLabels()));
        if (!result.startsWith(NETWORK)) {
            throw new VisualizationException("ResultType is not NETWORK.");
        }
        try {
            ResultBoth resultBoth = mapper.readValue(result.substring(NETWORK.length()), ResultBoth.class);
            resultBoth.setResultType(ResultBoth.ResultTypeEnum.GRAPH_AND_TABLE);
            return mapper.writeValueAsString(resultBoth);
        } catch (JsonProcessingException e) {
            throw new VisualizationException("Exception happened when trying to build ResultBoth object.", e);
        }
    }

    private String run(String graphName, String query) throws VisualizationException {
        LOG.debug("Executing expand query: {}", query);
        try {
            return visualQuery.visualizeQuery(query, Map.of("graphName", graphName));
        } catch (VisualQueryException e) {
            throw new VisualizationException("Exception while executing expand query.", e);
        }
    }

    /**
     * Matches every walk of {@code hops} edges, in either direction, from a selected vertex; edges
     * may be walked more than once, so every vertex within {@code hops} of a selected vertex that
     * has an edge is reached. Labels, when given, restrict the edges and the reached vertices (a
     * walk may come back to its start).
     */
    static String expandQuery(String graphName, String[] selectedVertices, int hops,
                              List<String> vertexLabels, List<String> edgeLabels) {
        StringBuilder select = new StringBuilder("SELECT a0");
        StringBuilder match = new StringBuilder("(a0)");
        StringBuilder where = new StringBuilder(" WHERE ID(a0) IN (");
        for (int i = 0; i < selectedVertices.length; i++) {
            where.append(i == 0 ? "" : ", ").append(idLiteral(selectedVertices[i]));
        }
        where.append(')');
        for (int i = 1; i <= hops; i++) {
            select.append(", e").append(i).append(", a").append(i);
            match.append("-[e").append(i).append("]-(a").append(i).append(')');
            restrict(where, "e" + i, edgeLabels, "");
            restrict(where, "a" + i, vertexLabels, " OR a" + i + " = a0");
        }
        return select + " FROM MATCH " + match + " ON " + GraphStatement.identifier(graphName) + where;
    }

    /**
     * A vertex id as the client sends it back: a number when it reads as one, else a string.
     */
    private static Expression idLiteral(String id) {
        return new Expression.Literal(id.matches("-?\\d{1,18}") ? (Object) Long.valueOf(id) : id);
    }

    private static void restrict(StringBuilder where, String variable, List<String> labels, String orElse) {
        if (labels != null && !labels.isEmpty()) {
            where.append(" AND (LABEL(").append(variable).append(") IN (");
            for (int i = 0; i < labels.size(); i++) {
                where.append(i == 0 ? "" : ", ").append(new Expression.Literal(labels.get(i)));
            }
            where.append(')').append(orElse).append(')');
        }
    }
}
