package oracle.pgx.graphviz.driver.pgxPreparedStatement.parameters;

import oracle.pgx.api.PgxPreparedStatement;

/**
 * The value of one placeholder of a prepared PGQL statement.
 *
 * @param <T> Integer, Long, Float, Double, Boolean or String
 */
public class Parameter<T> {
    private final int index;
    private final T value;

    /**
     * @param index the placeholder, counted from 1 in query order
     */
    public Parameter(int index, T value) {
        this.index = index;
        this.value = value;
    }

    /**
     * Sets the value on the statement with the setter of its type.
     *
     * @throws IllegalArgumentException for null or a value of another type
     */
    public void bindValue(PgxPreparedStatement statement) {
        if (value instanceof Integer) {
            statement.setInt(index, (Integer) value);
        } else if (value instanceof Long) {
            statement.setLong(index, (Long) value);
        } else if (value instanceof Float) {
            statement.setFloat(index, (Float) value);
        } else if (value instanceof Double) {
            statement.setDouble(index, (Double) value);
        } else if (value instanceof Boolean) {
            statement.setBoolean(index, (Boolean) value);
        } else if (value instanceof String) {
            statement.setString(index, (String) value);
        } else {
            throw new IllegalArgumentException("Cannot bind parameter " + index + " of value " + value);
        }
    }
}
