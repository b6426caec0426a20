// Stand-in for the PGQL parser library (see README "Stand-ins"): written from its callers here.
package oracle.pgql.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.pgql.lang.ir.EdgePattern;
import oracle.pgql.lang.ir.EdgePattern.Direction;
import oracle.pgql.lang.ir.Expression;
import oracle.pgql.lang.ir.GraphModify;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GraphStatement;
import oracle.pgql.lang.ir.PathPattern;
import oracle.pgql.lang.ir.VertexPattern;

/**
 * Parses one statement of the PGQL subset the project uses into the IR of {@code oracle.pgql.lang.ir}.
 * Keywords are case-insensitive; identifiers keep their case. Comments (such as hints) are skipped.
 */
public final class PgqlParser {

    /** Token groups in {@link TokenType} order; blanks and comments match none. */
    private static final Pattern TOKEN = Pattern.compile("\\s+|/\\*.*?\\*/|([\\p{L}_][\\p{L}\\p{Nd}_]*)"
            + "|\"((?:[^\"]|\"\")*)\"|'((?:[^']|'')*)'|(\\d+\\.\\d+)|(\\d+)|(->|<-|<>|<=|>=|[()\\[\\],.:|=<>*?-])",
            Pattern.DOTALL);

    private enum TokenType { END, WORD, QUOTED, STRING, DECIMAL, INTEGER, SYMBOL }

    private static final class Token {
        final TokenType type;
        final String text;
        final int position;

        Token(TokenType type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }
    }

    private final List<Token> tokens = new ArrayList<>();
    private int next;
    private int binds;
    private int anonymous;

    private PgqlParser(String text) throws PgqlException {
        Matcher m = TOKEN.matcher(text);
        for (int i = 0; i < text.length(); i = m.end()) {
            if (!m.region(i, text.length()).lookingAt()) {
                throw new PgqlException("Syntax error at position " + (i + 1) + ": cannot read '"
                        + text.substring(i, Math.min(i + 12, text.length())) + "'");
            }
            for (TokenType type : TokenType.values()) {
                String token = type == TokenType.END ? null : m.group(type.ordinal());
                String quote = type == TokenType.QUOTED ? "\"" : "'";
                if (token != null) {
                    tokens.add(new Token(type, type == TokenType.QUOTED || type == TokenType.STRING ? token.replace(quote + quote, quote)
                            : token, i));
                }
            }
        }
        tokens.add(new Token(TokenType.END, "", text.length()));
    }

    /**
     * Parses a statement: a {@link GraphQuery}, a {@link GraphModify}, or a plain {@link GraphStatement} for
     * CREATE and DROP PROPERTY GRAPH; {@code kind} tells them apart.
     *
     * @throws PgqlException on a syntax error, naming its position and token
     */
    public static GraphStatement parse(String text) throws PgqlException {
        // The PGQL library parses through an instance, new PgqlParser().parse(text), which returns
        // a PgqlResult that carries syntax errors as messages instead of throwing. This stub
        // parses statically, returns the GraphStatement itself, and throws PgqlException at the
        // first error.
        PgqlParser parser = new PgqlParser(text);
        GraphStatement statement = parser.statement();
        if (parser.peek().type != TokenType.END) {
            throw parser.error("end of statement");
        }
        return statement;
    }

    private Token peek() {
        return tokens.get(next);
    }

    private boolean isKeyword(String keyword) {
        return peek().type == TokenType.WORD && peek().text.equalsIgnoreCase(keyword);
    }

    private boolean accept(String keywordOrSymbol) {
        if (isKeyword(keywordOrSymbol) || peek().type == TokenType.SYMBOL && peek().text.equals(keywordOrSymbol)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String keywordOrSymbol) throws PgqlException {
        if (!accept(keywordOrSymbol)) {
            throw error("'" + keywordOrSymbol + "'");
        }
    }

    private PgqlException error(String expected) {
        Token t = peek();
        return new PgqlException("Syntax error at position " + (t.position + 1) + " near "
                + (t.type == TokenType.END ? "end of input" : "'" + t.text + "'") + ": expected " + expected);
    }

    /** A quoted name, or a word that is no reserved keyword (it then renders as itself). */
    private boolean isIdentifier() {
        return peek().type == TokenType.QUOTED || peek().type == TokenType.WORD && GraphStatement.identifier(peek().text).equals(peek().text);
    }

    private String identifier() throws PgqlException {
        if (!isIdentifier()) {
            throw error("an identifier");
        }
        return tokens.get(next++).text;
    }

    /** Parses one item of a list. */
    private interface Item<T> {
        T parse() throws PgqlException;
    }

    /** item, item, .. */
    private <T> List<T> items(Item<T> item) throws PgqlException {
        List<T> list = new ArrayList<>();
        do {
            list.add(item.parse());
        } while (accept(","));
        return list;
    }

    /** (item, item, ..) */
    private <T> List<T> parenthesized(Item<T> item) throws PgqlException {
        expect("(");
        List<T> list = items(item);
        expect(")");
        return list;
    }

    private GraphStatement statement() throws PgqlException {
        if (accept("SELECT")) {
            boolean distinct = accept("DISTINCT");
            boolean all = accept("*");
            return from(distinct, all, all ? List.of() : items(() -> {
                Expression e = expression();
                return new GraphQuery.SelectItem(e, accept("AS") ? identifier() : null);
            }), true);
        }
        boolean create = accept("CREATE");
        if (create || accept("DROP")) {
            expect("PROPERTY");
            expect("GRAPH");
            // Only a bare graph name is read here. PGQL's CREATE PROPERTY GRAPH also takes VERTEX
            // TABLES and EDGE TABLES clauses, which in this stub fail at the end-of-statement
            // check in parse.
            return new GraphStatement(create ? GraphStatement.Kind.CREATE_GRAPH : GraphStatement.Kind.DROP_GRAPH,
                    identifier());
        }
        for (GraphModify.Type type : GraphModify.Type.values()) {
            if (accept(type.name())) {
                return modify(type);
            }
        }
        throw error("SELECT, INSERT, UPDATE, DELETE, CREATE or DROP");
    }

    /** FROM MATCH .. [ON g] [WHERE ..], then for a query [ORDER BY ..] [LIMIT n] [OFFSET n]. */
    private GraphQuery from(boolean distinct, boolean all, List<GraphQuery.SelectItem> items, boolean query)
            throws PgqlException {
        expect("FROM");
        List<PathPattern> matches = items(() -> {
            expect("MATCH");
            return path();
        });
        String graph = accept("ON") ? identifier() : null;
        Expression where = accept("WHERE") ? expression() : null;
        List<GraphQuery.OrderItem> order = List.of();
        if (query && accept("ORDER")) {
            expect("BY");
            order = items(() -> {
                Expression e = expression();
                boolean ascending = !accept("DESC");
                if (ascending) {
                    accept("ASC");
                }
                return new GraphQuery.OrderItem(e, ascending);
            });
        }
        Long limit = query && accept("LIMIT") ? number() : null;
        Long offset = query && accept("OFFSET") ? number() : null;
        return new GraphQuery(distinct, all, items, matches, graph, where, order, limit, offset);
    }

    private Long number() throws PgqlException {
        try {
            if (peek().type == TokenType.INTEGER) {
                return Long.valueOf(tokens.get(next++).text);
            }
        } catch (NumberFormatException e) {
            next--;
        }
        throw error("an integer");
    }

    private PathPattern path() throws PgqlException {
        List<VertexPattern> vertices = new ArrayList<>(List.of(vertex()));
        List<EdgePattern> edges = new ArrayList<>();
        while (true) {
            Direction direction = Direction.OUTGOING;
            String name = null;
            List<String> labels = new ArrayList<>();
            boolean in = accept("<-");
            if (!in && !accept("-")) {
                if (!accept("->")) {
                    break;
                }
            } else {
                boolean bracket = accept("[");
                if (bracket) {
                    name = isIdentifier() ? identifier() : null;
                    labels = labels();
                    expect("]");
                }
                if (in || !bracket || !accept("->")) {
                    if (bracket) {
                        expect("-");
                    }
                    direction = in ? Direction.INCOMING : Direction.ANY;
                }
            }
            VertexPattern left = vertices.get(vertices.size() - 1);
            VertexPattern right = vertex();
            edges.add(new EdgePattern(name != null ? name : "_anon" + ++anonymous, name == null, labels, left, right,
                    direction));
            vertices.add(right);
        }
        return new PathPattern(vertices, edges);
    }

    private VertexPattern vertex() throws PgqlException {
        expect("(");
        String name = isIdentifier() ? identifier() : null;
        List<String> labels = labels();
        expect(")");
        return new VertexPattern(name != null ? name : "_anon" + ++anonymous, name == null, labels);
    }

    private List<String> labels() throws PgqlException {
        List<String> labels = new ArrayList<>();
        while (labels.isEmpty() ? accept(":") : accept("|")) {
            labels.add(identifier());
        }
        return labels;
    }

    private GraphModify modify(GraphModify.Type type) throws PgqlException {
        boolean insert = type == GraphModify.Type.INSERT;
        String into = insert && accept("INTO") ? identifier() : null;
        List<GraphModify.Change> changes = items(() -> {
            boolean edge = insert && accept("EDGE");
            if (insert && !edge && !accept("VERTEX")) {
                throw error("VERTEX or EDGE");
            }
            String variable = identifier();
            String source = null;
            String destination = null;
            if (edge) {
                expect("BETWEEN");
                source = identifier();
                expect("AND");
                destination = identifier();
            }
            List<String> labels = insert && accept("LABELS") ? parenthesized(this::identifier) : List.of();
            if (type == GraphModify.Type.UPDATE) {
                expect("SET");
            }
            boolean set = type == GraphModify.Type.UPDATE || insert && accept("PROPERTIES");
            return new GraphModify.Change(variable, edge, source, destination, labels, set ? parenthesized(() -> {
                String target = identifier();
                expect(".");
                Expression.Property property = new Expression.Property(target, identifier());
                expect("=");
                return new GraphModify.Assignment(property, expression());
            }) : List.of());
        });
        GraphQuery from = insert && !isKeyword("FROM") ? null : from(false, true, List.of(), false);
        return new GraphModify(type, into, changes, from);
    }

    private Expression expression() throws PgqlException {
        return binary(Expression.Operator.OR);
    }

    /** Left-associative OR over AND over NOT or a comparison. */
    private Expression binary(Expression.Operator op) throws PgqlException {
        Expression e = operand(op);
        while (accept(op.symbol)) {
            e = new Expression.Binary(op, e, operand(op));
        }
        return e;
    }

    private Expression operand(Expression.Operator op) throws PgqlException {
        if (op == Expression.Operator.OR) {
            return binary(Expression.Operator.AND);
        }
        return accept("NOT") ? new Expression.Not(operand(op)) : comparison();
    }

    private Expression comparison() throws PgqlException {
        Expression e = primary();
        if (accept("IN")) {
            return new Expression.In(e, parenthesized(this::expression));
        }
        // Only comparisons, AND, OR, NOT and IN are parsed. PGQL arithmetic such as + and *, and
        // functions other than ID, LABEL and IS_SOURCE_OF, are rejected here as syntax errors,
        // unlike in the library.
        for (Expression.Operator op : Expression.Operator.values()) {
            if (op.ordinal() < Expression.Operator.AND.ordinal() && accept(op.symbol)) {
                return new Expression.Binary(op, e, primary());
            }
        }
        return e;
    }

    private Expression primary() throws PgqlException {
        Token t = peek();
        if (t.type == TokenType.INTEGER) {
            return new Expression.Literal(number());
        }
        if (t.type == TokenType.DECIMAL || t.type == TokenType.STRING || isKeyword("TRUE") || isKeyword("FALSE")) {
            next++;
            return new Expression.Literal(t.type == TokenType.DECIMAL ? (Object) Double.valueOf(t.text)
                    : t.type == TokenType.STRING ? t.text : Boolean.valueOf(t.text));
        }
        if (accept("?")) {
            return new Expression.BindVariable(++binds);
        }
        if (accept("(")) {
            Expression e = expression();
            expect(")");
            return e;
        }
        Token after = tokens.get(Math.min(next + 1, tokens.size() - 1));
        if ((isKeyword("ID") || isKeyword("LABEL")) && after.type == TokenType.SYMBOL && after.text.equals("(")) {
            Expression.Kind kind = isKeyword("ID") ? Expression.Kind.ID : Expression.Kind.LABEL;
            next += 2;
            Expression call = new Expression.Call(kind, identifier());
            expect(")");
            return call;
        }
        if (isKeyword("IS_SOURCE_OF") && after.type == TokenType.SYMBOL && after.text.equals("(")) {
            next += 2;
            String vertex = identifier();
            expect(",");
            Expression call = new Expression.SourceOf(vertex, identifier());
            expect(")");
            return call;
        }
        if (!isIdentifier()) {
            throw error("an expression");
        }
        String name = identifier();
        return accept(".") ? new Expression.Property(name, identifier()) : new Expression.Variable(name);
    }
}
