package oracle.pgx.graphviz.library.enhancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import oracle.pgql.lang.ir.EdgePattern;
import oracle.pgql.lang.ir.ElementPattern;
import oracle.pgql.lang.ir.Expression;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphQuery.SelectItem;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgql.lang.ir.PathPattern;
import oracle.pgql.lang.ir.VertexPattern;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.formatter.Pair;

/**
 * Rewrites a query that selects vertices or edges so that its rows also hold what is needed to
 * draw them.
 */
public class Enhancer {
    private final GraphStatement statement;
    private final String graphName;
    @Nullable
    private final GraphInformation graph;

    /**
     * @param graphName the graph the statement runs on
     * @param graph     the labels and properties of that graph, or null to add no properties
     */
    public Enhancer(GraphStatement statement, String graphName, @Nullable GraphInformation graph) {
        this.statement = statement;
        this.graphName = graphName;
        this.graph = graph;
    }

    public GraphStatement getStatement() {
        return statement;
    }

    public String getGraphName() {
        return graphName;
    }

    /**
     * @return whether the query can be shown as a graph and, when not, why
     */
    public Pair<Boolean, String> checkIfVisualizable() {
        String reason = whyNotVisualizable(statement);
        return new Pair<>(reason == null, reason);
    }

    /**
     * @return why the statement cannot be shown as a graph, or null when its SELECT names a vertex
     *         or edge variable of its MATCH (or is {@code *})
     */
    @Nullable
    public static String whyNotVisualizable(GraphStatement statement) {
        if (statement.kind != GraphStatement.Kind.QUERY) {
            return "Only SELECT queries can be visualized.";
        }
        if (selectedElements((GraphQuery) statement).isEmpty()) {
            return "The query selects no vertex or edge, so it can only be shown as a table.";
        }
        return null;
    }

    /**
     * @return the column names as the user wrote them: the alias, else the expression
     */
    public List<String> getOriginalHeader() {
        if (statement.kind != GraphStatement.Kind.QUERY) {
            return Collections.emptyList();
        }
        return ((GraphQuery) statement).selectItems.stream().map(SelectItem::getColumnName)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the query's items and adds, for each selected vertex, its id, label and properties,
     * and for each selected edge its id, label, source id, destination id and properties. Every
     * anonymous element gets its name, so that edge ends can be referred to; the query runs ON
     * the graph when it names none.
     */
    public Enhancement enhance() {
        GraphQuery query = (GraphQuery) statement;
        List<PathPattern> matches = new ArrayList<>();
        for (PathPattern path : query.matches) {
            List<VertexPattern> vertices = path.vertices.stream()
                    .map(v -> new VertexPattern(v.name, false, v.labels)).collect(Collectors.toList());
            List<EdgePattern> edges = new ArrayList<>();
            for (int i = 0; i < path.edges.size(); i++) {
                EdgePattern e = path.edges.get(i);
                edges.add(new EdgePattern(e.name, false, e.labels, vertices.get(i), vertices.get(i + 1), e.direction));
            }
            matches.add(new PathPattern(vertices, edges));
        }
        List<SelectItem> items = new ArrayList<>(query.selectItems);
        List<Enhancement.Columns> vertexColumns = new ArrayList<>();
        List<Enhancement.Columns> edgeColumns = new ArrayList<>();
        for (ElementPattern element : selectedElements(query)) {
            int id = add(items, new Expression.Call(Expression.Kind.ID, element.name));
            int label = add(items, new Expression.Call(Expression.Kind.LABEL, element.name));
            Set<String> labels = new HashSet<>(element.labels);
            if (element.isVertex()) {
                Set<String> names = graph == null ? Collections.emptySet()
                        : graph.getVertexProperties(labels.isEmpty() ? graph.getVertexLabels() : labels);
                vertexColumns.add(new Enhancement.Columns(id, label, 0, 0, 0, properties(items, element.name, names)));
            } else {
                EdgePattern edge = (EdgePattern) element;
                int source = add(items, new Expression.Call(Expression.Kind.ID, edge.getSource().name));
                int destination = add(items, new Expression.Call(Expression.Kind.ID, edge.getDestination().name));
                int sourceIsSource = edge.direction != EdgePattern.Direction.ANY ? 0
                        : add(items, new Expression.SourceOf(edge.getSource().name, edge.name));
                Set<String> names = graph == null ? Collections.emptySet()
                        : graph.getEdgeProperties(labels.isEmpty() ? graph.getEdgeLabels() : labels);
                edgeColumns.add(new Enhancement.Columns(id, label, source, destination, sourceIsSource,
                        properties(items, element.name, names)));
            }
        }
        GraphQuery enhanced = new GraphQuery(query.distinct, false, items, matches,
                query.graphName != null ? query.graphName : graphName, query.where, query.orderBy, query.limit,
                query.offset);
        return new Enhancement(enhanced, vertexColumns, edgeColumns);
    }

    /**
     * @return the selected vertex and edge patterns, each once, in SELECT order
     */
    private static List<ElementPattern> selectedElements(GraphQuery query) {
        Map<String, ElementPattern> variables = query.getVariables();
        Map<String, ElementPattern> selected = new LinkedHashMap<>();
        for (SelectItem item : query.selectItems) {
            if (item.expression instanceof Expression.Variable) {
                String name = ((Expression.Variable) item.expression).name;
                if (variables.containsKey(name)) {
                    selected.put(name, variables.get(name));
                }
            }
        }
        return new ArrayList<>(selected.values());
    }

    /**
     * Adds an item and returns its 1-based column.
     */
    private static int add(List<SelectItem> items, Expression expression) {
        items.add(new SelectItem(expression, null));
        return items.size();
    }

    /**
     * Adds the items {@code variable.name}, names in sorted order, and returns their columns.
     */
    private static Map<String, Integer> properties(List<SelectItem> items, String variable, Set<String> names) {
        Map<String, Integer> columns = new LinkedHashMap<>();
        for (String name : new TreeSet<>(names)) {
            columns.put(name, add(items, new Expression.Property(variable, name)));
        }
        return columns;
    }
}
