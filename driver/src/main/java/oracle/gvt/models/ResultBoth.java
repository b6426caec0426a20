/*
 * Mirrors the NETWORK json that GvtFormatter writes (graph, table, name, schema and resultSetId),
 * so Jackson can read it back into one object.
 */
package oracle.gvt.models;

import oracle.datastudio.graphviz.gvt.json.ResultGraph;

/**
 * A NETWORK result read back from its json: the graph and the table of one query.
 */
public class ResultBoth {
    /**
     * Its one value marks a result that holds both a graph and a table.
     */
    public enum ResultTypeEnum {
        GRAPH_AND_TABLE
    }

    private ResultGraph graph;
    /**
     * Tab-separated lines, header first; tabs and line breaks inside values were already made
     * spaces.
     */
    private String table;
    private String name;
    private String schema;
    /**
     * A random UUID string, new for each formatted result.
     */
    private String resultSetId;
    private ResultTypeEnum resultType;

    public ResultGraph getGraph() {
        return graph;
    }

    public void setGraph(ResultGraph graph) {
        this.graph = graph;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getResultSetId() {
        return resultSetId;
    }

    public void setResultSetId(String resultSetId) {
        this.resultSetId = resultSetId;
    }

    public ResultTypeEnum getResultType() {
        return resultType;
    }

    public void setResultType(ResultTypeEnum resultType) {
        this.resultType = resultType;
    }
}
