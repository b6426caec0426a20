// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang.ir;

import java.math.BigDecimal;
import java.util.List;

/**
 * An expression tree node; {@link #kind} names its class, {@link #toString()} renders PGQL.
 */
public abstract class Expression {

    /** Node kinds: Literal, BindVariable, Variable, Property, Call (ID and LABEL), SourceOf, Binary, Not, In. */
    public enum Kind { LITERAL, BIND_VARIABLE, VARIABLE, PROPERTY, ID, LABEL, IS_SOURCE_OF, BINARY, NOT, IN }

    /** Binary operators with their PGQL symbols. */
    public enum Operator {
        EQ("="), NE("<>"), LT("<"), LE("<="), GT(">"), GE(">="), AND("AND"), OR("OR");

        public final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }
    }

    public final Kind kind;

    Expression(Kind kind) {
        this.kind = kind;
    }

    /** Binding strength for rendering: 1 OR, 2 AND, 3 NOT, 4 comparison and IN, 5 the rest. */
    int precedence() {
        return 5;
    }

    static String wrap(Expression e, int min) {
        return e.precedence() < min ? "(" + e + ")" : e.toString();
    }

    /** A Long, Double, String or Boolean constant. */
    public static final class Literal extends Expression {
        public final Object value;

        public Literal(Object value) {
            super(Kind.LITERAL);
            this.value = value;
        }

        @Override
        public String toString() {
            if (value instanceof String) {
                return "'" + ((String) value).replace("'", "''") + "'";
            }
            String s = value instanceof Double ? BigDecimal.valueOf((Double) value).toPlainString() : value.toString();
            return value instanceof Double && !s.contains(".") ? s + ".0" : s.toUpperCase();
        }
    }

    /** A {@code ?} placeholder; indexes count from 1 in text order. */
    public static final class BindVariable extends Expression {
        public final int index;

        public BindVariable(int index) {
            super(Kind.BIND_VARIABLE);
            this.index = index;
        }

        @Override
        public String toString() {
            return "?";
        }
    }

    /** A MATCH variable. */
    public static final class Variable extends Expression {
        public final String name;

        public Variable(String name) {
            super(Kind.VARIABLE);
            this.name = name;
        }

        @Override
        public String toString() {
            return GraphStatement.identifier(name);
        }
    }

    /** {@code variable.property}. */
    public static final class Property extends Expression {
        public final String variable;
        public final String property;

        public Property(String variable, String property) {
            super(Kind.PROPERTY);
            this.variable = variable;
            this.property = property;
        }

        @Override
        public String toString() {
            return GraphStatement.identifier(variable) + "." + GraphStatement.identifier(property);
        }
    }

    /** {@code ID(variable)} or {@code LABEL(variable)}: kind ID or LABEL. */
    public static final class Call extends Expression {
        public final String variable;

        public Call(Kind kind, String variable) {
            super(kind);
            this.variable = variable;
        }

        @Override
        public String toString() {
            return kind + "(" + GraphStatement.identifier(variable) + ")";
        }
    }

    /** {@code IS_SOURCE_OF(vertex, edge)}: whether the vertex is the edge's source. */
    public static final class SourceOf extends Expression {
        public final String vertex;
        public final String edge;

        public SourceOf(String vertex, String edge) {
            super(Kind.IS_SOURCE_OF);
            this.vertex = vertex;
            this.edge = edge;
        }

        @Override
        public String toString() {
            return kind + "(" + GraphStatement.identifier(vertex) + ", " + GraphStatement.identifier(edge) + ")";
        }
    }

    /** {@code left operator right}: a comparison, AND or OR. */
    public static final class Binary extends Expression {
        public final Operator operator;
        public final Expression left;
        public final Expression right;

        public Binary(Operator operator, Expression left, Expression right) {
            super(Kind.BINARY);
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        int precedence() {
            return operator == Operator.OR ? 1 : operator == Operator.AND ? 2 : 4;
        }

        @Override
        public String toString() {
            int p = precedence();
            return wrap(left, p == 4 ? 5 : p) + " " + operator.symbol + " " + wrap(right, p + 1);
        }
    }

    /** {@code NOT operand}. */
    public static final class Not extends Expression {
        public final Expression operand;

        public Not(Expression operand) {
            super(Kind.NOT);
            this.operand = operand;
        }

        @Override
        int precedence() {
            return 3;
        }

        @Override
        public String toString() {
            return "NOT " + wrap(operand, 3);
        }
    }

    /** {@code operand IN (value, ..)}. */
    public static final class In extends Expression {
        public final Expression operand;
        public final List<Expression> values;

        public In(Expression operand, List<Expression> values) {
            super(Kind.IN);
            this.operand = operand;
            this.values = values;
        }

        @Override
        int precedence() {
            return 4;
        }

        @Override
        public String toString() {
            return wrap(operand, 5) + " IN (" + GraphStatement.join(values) + ")";
        }
    }
}
