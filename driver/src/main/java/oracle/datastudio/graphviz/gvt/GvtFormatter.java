package oracle.datastudio.graphviz.gvt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.datastudio.graphviz.gvt.json.ResultGraph;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;
import oracle.pgx.graphviz.library.enhancer.Enhancement;

/**
 * Turns query results into the json the graph visualization client reads.
 */
public class GvtFormatter {
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Reads the rows once. An enhanced result gives NETWORK json: the graph with each vertex and
     * edge once, the table in the user's own columns, the graph name, schema and a new result
     * set id. Any other result gives TABLE json with the table alone.
     */
    public Result format(EnhancedResultSet resultSet, Map<String, Object> properties)
            throws PgqlException, IOException {
        ResultSet rs = resultSet.getResultSet();
        Enhancement enhancement = resultSet.getEnhancement();
        List<String> header = resultSet.getHeader();
        StringBuilder table = new StringBuilder(String.join("\t", header));
        Map<String, ResultGraph.Vertex> vertices = new LinkedHashMap<>();
        Map<String, ResultGraph.Edge> edges = new LinkedHashMap<>();
        while (rs.next()) {
            table.append('\n');
            for (int i = 1; i <= header.size(); i++) {
                table.append(i > 1 ? "\t" : "").append(DataStudioFormatter.toStringValue(rs.getObject(i)));
            }
            if (enhancement != null) {
                for (Enhancement.Columns columns : enhancement.getVertices()) {
                    read(rs, columns, vertices, ResultGraph.Vertex::new);
                }
                for (Enhancement.Columns columns : enhancement.getEdges()) {
                    ResultGraph.Edge edge = read(rs, columns, edges, ResultGraph.Edge::new);
                    if (edge != null) {
                        // an edge matched against its direction has its ends the other way round
                        boolean reversed = columns.sourceIsSource > 0
                                && !Boolean.parseBoolean(String.valueOf(rs.getObject(columns.sourceIsSource)));
                        edge.setSource(String.valueOf(rs.getObject(reversed ? columns.destination : columns.source)));
                        edge.setTarget(String.valueOf(rs.getObject(reversed ? columns.source : columns.destination)));
                    }
                }
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        if (enhancement == null) {
            json.put("table", table.toString());
            return new Result(ResultType.TABLE, mapper.writeValueAsString(json));
        }
        ResultGraph graph = new ResultGraph();
        graph.setVertices(new ArrayList<>(vertices.values()));
        graph.setEdges(new ArrayList<>(edges.values()));
        json.put("graph", graph);
        json.put("table", table.toString());
        json.put("name", resultSet.getGraphName());
        json.put("schema", resultSet.getSchema());
        json.put("resultSetId", UUID.randomUUID().toString());
        return new Result(ResultType.NETWORK, mapper.writeValueAsString(json));
    }

    /**
     * Adds the element in the current row to elements unless its id is null or already there.
     *
     * @return the added element, or null
     */
    private static <T extends ResultGraph.Element> T read(ResultSet rs, Enhancement.Columns columns,
            Map<String, T> elements, Supplier<T> create) throws PgqlException {
        Object id = rs.getObject(columns.id);
        if (id == null || elements.containsKey(id.toString())) {
            return null;
        }
        T element = create.get();
        element.setId(id.toString());
        Object label = rs.getObject(columns.label);
        element.setLabels(label == null ? Collections.emptyList() : Collections.singletonList(label.toString()));
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> property : columns.properties.entrySet()) {
            Object value = rs.getObject(property.getValue());
            if (value != null) {
                properties.put(property.getKey(),
                        value instanceof Number || value instanceof Boolean ? value : value.toString());
            }
        }
        element.setProperties(properties);
        elements.put(element.getId(), element);
        return element;
    }
}
