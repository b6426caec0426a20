package oracle.gvt.models;

/**
 * Information on a graph stored in a database schema.
 */
public class DatabaseGraphInformation extends GraphInformation {
    private String schema;

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
