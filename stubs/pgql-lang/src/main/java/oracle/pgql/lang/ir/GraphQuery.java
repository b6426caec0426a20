// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SELECT query, or the FROM MATCH part of a {@link GraphModify}; {@code graphName} is its ON graph.
 */
public class GraphQuery extends GraphStatement {

    /** A SELECT item: an expression and its alias, or null. */
    public static class SelectItem {
        public final Expression expression;
        public final String alias;

        public SelectItem(Expression expression, String alias) {
            this.expression = expression;
            this.alias = alias;
        }

        /** The result column name: the alias, else the expression as rendered. */
        public String getColumnName() {
            return alias != null ? alias : expression.toString();
        }

        @Override
        public String toString() {
            return expression + (alias != null ? " AS " + identifier(alias) : "");
        }
    }

    /** An ORDER BY item. */
    public static class OrderItem {
        public final Expression expression;
        public final boolean ascending;

        public OrderItem(Expression expression, boolean ascending) {
            this.expression = expression;
            this.ascending = ascending;
        }

        @Override
        public String toString() {
            return expression + (ascending ? "" : " DESC");
        }
    }

    public final boolean distinct;
    /** The SELECT items ({@code SELECT *}: the named variables); items added to this list are rendered. */
    public final List<SelectItem> selectItems;
    public final List<PathPattern> matches;
    /** The WHERE condition, or null. */
    public final Expression where;
    public final List<OrderItem> orderBy;
    /** LIMIT and OFFSET, or null. */
    public final Long limit;
    public final Long offset;

    public GraphQuery(boolean distinct, boolean selectAll, List<SelectItem> selectItems, List<PathPattern> matches,
            String graphName, Expression where, List<OrderItem> orderBy, Long limit, Long offset) {
        super(Kind.QUERY, graphName);
        this.distinct = distinct;
        this.selectItems = new ArrayList<>(selectItems);
        this.matches = matches;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
        if (selectAll) {
            getVariables().keySet().forEach(v -> this.selectItems.add(new SelectItem(new Expression.Variable(v), null)));
        }
    }

    /**
     * The named (not anonymous) MATCH variables in text order, each as its first occurrence with labels
     * (else its first occurrence).
     */
    public Map<String, ElementPattern> getVariables() {
        Map<String, ElementPattern> variables = new LinkedHashMap<>();
        for (PathPattern path : matches) {
            for (int i = 0; i < path.vertices.size() * 2 - 1; i++) {
                ElementPattern element = i % 2 == 0 ? path.vertices.get(i / 2) : path.edges.get(i / 2);
                ElementPattern seen = variables.get(element.name);
                if (!element.anonymous && (seen == null || seen.labels.isEmpty())) {
                    variables.put(element.name, element);
                }
            }
        }
        return variables;
    }

    @Override
    public String toString() {
        return "SELECT " + (distinct ? "DISTINCT " : "") + (selectItems.isEmpty() ? "*" : join(selectItems))
                + " FROM " + join(matches) + (graphName != null ? " ON " + identifier(graphName) : "")
                + (where != null ? " WHERE " + where : "") + (orderBy.isEmpty() ? "" : " ORDER BY " + join(orderBy))
                + (limit != null ? " LIMIT " + limit : "") + (offset != null ? " OFFSET " + offset : "");
    }
}
