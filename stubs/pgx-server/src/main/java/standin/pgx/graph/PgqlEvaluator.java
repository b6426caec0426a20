// Stand-in for the PGX graph server (see README "Stand-ins"): evaluates parsed PGQL over one graph snapshot.
package standin.pgx.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.EdgePattern;
import oracle.pgql.lang.ir.ElementPattern;
import oracle.pgql.lang.ir.Expression;
import oracle.pgql.lang.ir.GraphModify;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.PathPattern;
import oracle.pgx.api.internal.PgqlResult;
import standin.pgx.graph.GraphData.Element;

/**
 * Walks the IR of a query or modification over a snapshot: MATCH by backtracking along each chain (homomorphism:
 * different variables may bind the same element), WHERE in three-valued logic, then SELECT, DISTINCT, ORDER BY,
 * OFFSET and LIMIT. Labels and property names resolve as {@link GraphData#resolve} says. A selected vertex or
 * edge gives its id.
 */
final class PgqlEvaluator {

    private final GraphData data;
    private final Map<Integer, Object> binds;
    private final Map<String, String> names = new HashMap<>();
    private final List<Set<String>> known;

    PgqlEvaluator(GraphData data, Map<Integer, Object> binds) {
        this.data = data;
        this.binds = binds;
        known = List.of(data.getLabels(false), data.getLabels(true), data.getPropertyNames(false),
                data.getPropertyNames(true));
    }

    /** The label or property name of the graph that a written one means. */
    private String name(String written, boolean edge, boolean property) {
        int set = (property ? 2 : 0) + (edge ? 1 : 0);
        return names.computeIfAbsent(set + ":" + written, k -> GraphData.resolve(written, known.get(set)));
    }

    PgqlResult query(GraphQuery q) {
        List<List<Object>> rows = new ArrayList<>();
        List<List<Object>> keys = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (Map<String, Element> b : matches(q)) {
            List<Object> row = new ArrayList<>();
            Map<String, Object> aliases = new HashMap<>();
            for (GraphQuery.SelectItem item : q.selectItems) {
                row.add(eval(item.expression, b, null));
                if (item.alias != null) {
                    aliases.put(item.alias, row.get(row.size() - 1));
                }
            }
            if (!q.distinct || seen.add(row)) {
                List<Object> key = new ArrayList<>();
                for (GraphQuery.OrderItem o : q.orderBy) {
                    key.add(eval(o.expression, b, aliases));
                }
                rows.add(row);
                keys.add(key);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        order.sort((x, y) -> {
            for (int k = 0; k < q.orderBy.size(); k++) {
                Object a = keys.get(x).get(k);
                Object b = keys.get(y).get(k);
                int c = a == null || b == null ? (a == null ? 1 : 0) - (b == null ? 1 : 0) : compare(a, b);
                if (c != 0) {
                    return q.orderBy.get(k).ascending ? c : -c;
                }
            }
            return 0;
        });
        long from = q.offset != null ? q.offset : 0;
        long count = q.limit != null ? q.limit : Long.MAX_VALUE;
        return new PgqlResult(q.selectItems.stream().map(GraphQuery.SelectItem::getColumnName)
                .collect(Collectors.toList()), order.stream().skip(from).limit(count).map(rows::get)
                .collect(Collectors.toList()));
    }

    /**
     * Applies a modification to {@code target}, a copy of this evaluator's snapshot: all matches and values are
     * taken from the snapshot as it was before.
     */
    void modify(GraphModify m, GraphData target) {
        List<Map<String, Element>> bindings = m.from == null ? List.of(new HashMap<>()) : matches(m.from);
        for (Map<String, Element> b : bindings) {
            for (GraphModify.Change c : m.changes) {
                if (m.type == GraphModify.Type.INSERT) {
                    insert(c, b, target);
                } else if (m.type == GraphModify.Type.UPDATE) {
                    for (GraphModify.Assignment a : c.assignments) {
                        Element old = bound(a.target.variable, b);
                        Element e = (old.edge ? target.edges : target.vertices).get(old.id);
                        Object value = eval(a.value, b, null);
                        if (e != null) {
                            String p = name(a.target.property, e.edge, true);
                            if (value == null) {
                                e.properties.remove(p);
                            } else {
                                e.properties.put(p, value);
                            }
                        }
                    }
                } else {
                    Element e = bound(c.variable, b);
                    if (e.edge) {
                        target.edges.remove(e.id);
                    } else if (target.vertices.remove(e.id) != null) {
                        target.edges.values().removeIf(x -> x.source.equals(e.id) || x.destination.equals(e.id));
                    }
                }
            }
        }
    }

    private void insert(GraphModify.Change c, Map<String, Element> b, GraphData target) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (GraphModify.Assignment a : c.assignments) {
            if (!a.target.variable.equals(c.variable)) {
                throw new IllegalArgumentException("PROPERTIES of " + c.variable + " cannot set " + a.target);
            }
            Object value = eval(a.value, b, null);
            if (value != null) {
                properties.put(name(a.target.property, c.edge, true), value);
            }
        }
        List<String> labels = c.labels.stream().map(l -> name(l, c.edge, false)).collect(Collectors.toList());
        Element e;
        if (c.edge) {
            Element s = bound(c.source, b);
            Element d = bound(c.destination, b);
            if (s.edge || d.edge || !target.vertices.containsKey(s.id) || !target.vertices.containsKey(d.id)) {
                throw new IllegalArgumentException("Edge " + c.variable + " needs two vertices of the graph");
            }
            e = new Element(true, target.nextEdgeId++, s.id, d.id, labels, properties);
            target.edges.put(e.id, e);
        } else {
            e = new Element(false, target.nextVertexId++, null, null, labels, properties);
            target.vertices.put(e.id, e);
        }
        b.put(c.variable, e);
    }

    private static Element bound(String variable, Map<String, Element> b) {
        Element e = b.get(variable);
        if (e == null) {
            throw new IllegalArgumentException("Unknown variable " + variable);
        }
        return e;
    }

    /** Every binding of the MATCH variables that satisfies WHERE. */
    List<Map<String, Element>> matches(GraphQuery q) {
        List<Map<String, Element>> result = new ArrayList<>();
        match(q, 0, 0, new HashMap<>(), result);
        return result;
    }

    /** Binds vertex {@code i} of chain {@code p} (with the edge before it), then the rest. */
    private void match(GraphQuery q, int p, int i, Map<String, Element> b, List<Map<String, Element>> result) {
        if (p == q.matches.size()) {
            if (q.where == null || Boolean.TRUE.equals(truth(eval(q.where, b, null)))) {
                result.add(new HashMap<>(b));
            }
            return;
        }
        PathPattern path = q.matches.get(p);
        if (i == path.vertices.size()) {
            match(q, p + 1, 0, b, result);
            return;
        }
        ElementPattern v = path.vertices.get(i);
        Runnable next = () -> match(q, p, i + 1, b, result);
        if (i == 0) {
            Element known = b.get(v.name);
            for (Element x : known != null ? List.of(known) : data.getVertices()) {
                bind(v, x, b, next);
            }
            return;
        }
        EdgePattern e = path.edges.get(i - 1);
        Long from = b.get(path.vertices.get(i - 1).name).id;
        if (e.direction != EdgePattern.Direction.INCOMING) {
            for (Element x : data.getOutEdges(from)) {
                bind(e, x, b, () -> bind(v, data.getVertex(x.destination), b, next));
            }
        }
        if (e.direction != EdgePattern.Direction.OUTGOING) {
            for (Element x : data.getInEdges(from)) {
                if (e.direction == EdgePattern.Direction.INCOMING || !x.source.equals(x.destination)) {
                    bind(e, x, b, () -> bind(v, data.getVertex(x.source), b, next));
                }
            }
        }
    }

    /** Runs {@code next} with the pattern bound to {@code x} when x fits its labels and earlier bindings. */
    private void bind(ElementPattern pattern, Element x, Map<String, Element> b, Runnable next) {
        Element before = b.get(pattern.name);
        if (before != null && before != x || !pattern.labels.isEmpty()
                && pattern.labels.stream().noneMatch(l -> x.labels.contains(name(l, x.edge, false)))) {
            return;
        }
        b.put(pattern.name, x);
        next.run();
        if (before == null) {
            b.remove(pattern.name);
        }
    }

    private Object eval(Expression e, Map<String, Element> b, Map<String, Object> aliases) {
        switch (e.kind) {
            case LITERAL:
                return ((Expression.Literal) e).value;
            case BIND_VARIABLE:
                int index = ((Expression.BindVariable) e).index;
                if (!binds.containsKey(index)) {
                    throw new IllegalArgumentException("No value bound to placeholder " + index);
                }
                return binds.get(index);
            case VARIABLE:
                String name = ((Expression.Variable) e).name;
                if (!b.containsKey(name) && aliases != null && aliases.containsKey(name)) {
                    return aliases.get(name);
                }
                return bound(name, b).id;
            case PROPERTY:
                Expression.Property p = (Expression.Property) e;
                Element x = bound(p.variable, b);
                return x.properties.get(name(p.property, x.edge, true));
            case ID:
                return bound(((Expression.Call) e).variable, b).id;
            case LABEL:
                List<String> labels = bound(((Expression.Call) e).variable, b).labels;
                return labels.isEmpty() ? null : labels.get(0);
            case IS_SOURCE_OF:
                Expression.SourceOf sourceOf = (Expression.SourceOf) e;
                return bound(sourceOf.edge, b).source.equals(bound(sourceOf.vertex, b).id);
            case NOT:
                Boolean operand = truth(eval(((Expression.Not) e).operand, b, aliases));
                return operand == null ? null : !operand;
            case IN:
                Expression.In in = (Expression.In) e;
                Object value = eval(in.operand, b, aliases);
                boolean unknown = value == null;
                for (Expression option : in.values) {
                    Object o = eval(option, b, aliases);
                    if (!unknown && o != null && compare(value, o) == 0) {
                        return true;
                    }
                    unknown |= o == null;
                }
                return unknown ? null : false;
            default:
                return binary((Expression.Binary) e, b, aliases);
        }
    }

    private Object binary(Expression.Binary e, Map<String, Element> b, Map<String, Object> aliases) {
        Object left = eval(e.left, b, aliases);
        Object right = eval(e.right, b, aliases);
        if (e.operator == Expression.Operator.AND || e.operator == Expression.Operator.OR) {
            Boolean l = truth(left);
            Boolean r = truth(right);
            boolean decisive = e.operator == Expression.Operator.OR;
            if (Boolean.valueOf(decisive).equals(l) || Boolean.valueOf(decisive).equals(r)) {
                return decisive;
            }
            return l == null || r == null ? null : !decisive;
        }
        if (left == null || right == null) {
            return null;
        }
        int c = compare(left, right);
        switch (e.operator) {
            case EQ:
                return c == 0;
            case NE:
                return c != 0;
            case LT:
                return c < 0;
            case LE:
                return c <= 0;
            case GT:
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static Boolean truth(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    /** Orders numbers by value, and strings or booleans among themselves; other pairs are a type error. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a + " (" + a.getClass().getSimpleName() + ") with "
                + b + " (" + b.getClass().getSimpleName() + ")");
    }
}
