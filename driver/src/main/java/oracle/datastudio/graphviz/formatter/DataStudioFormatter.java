package oracle.datastudio.graphviz.formatter;

/**
 * Renders result values as table cells.
 */
public class DataStudioFormatter {

    /**
     * @return the value's text with tabs and line breaks made spaces, so that it stays one cell of
     *         a tab-separated table; null gives an empty cell
     */
    public static String toStringValue(Object value) {
        return value == null ? "" : value.toString().replaceAll("[\t\r\n]", " ");
    }
}
