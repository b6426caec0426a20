package oracle.pgx.graphviz.formatter;

/**
 * A formatted result: its type and its text (json for NETWORK and TABLE, the message for TEXT).
 */
public class Result {
    private final ResultType type;
    private final String json;

    public Result(ResultType type, String json) {
        this.type = type;
        this.json = json;
    }

    public ResultType getType() {
        return type;
    }

    public String getJson() {
        return json;
    }
}
