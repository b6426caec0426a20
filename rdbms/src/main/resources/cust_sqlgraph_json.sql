DECLARE
  -- Reads the rows of an open DBMS_SQL cursor and returns them as graph json
  -- {"vertices":[{"id","labels","properties"}],"edges":[{"id","source","target","labels","properties"}]}:
  -- every cell that holds a vertex_id or edge_id becomes one element (once), its id being that json.
  -- The first p_start rows are skipped and at most p_size rows are read (all when p_size is NULL).
  FUNCTION ORA_SQLGRAPH_TO_JSON(p_cursor NUMBER, p_start NUMBER, p_size NUMBER) RETURN CLOB IS
    l_cursor   INTEGER := p_cursor;
    l_count    INTEGER;
    l_columns  DBMS_SQL.DESC_TAB2;
    l_value    VARCHAR2(32767);
    l_rows     INTEGER := 0;
    l_ids      INTEGER := 0;
    l_seen     JSON_OBJECT_T := JSON_OBJECT_T();
    l_vertices JSON_ARRAY_T := JSON_ARRAY_T();
    l_edges    JSON_ARRAY_T := JSON_ARRAY_T();
    l_graph    JSON_OBJECT_T := JSON_OBJECT_T();

    PROCEDURE add_element(p_value VARCHAR2) IS
      l_id      JSON_OBJECT_T;
      l_key     VARCHAR2(32767);
      l_owner   VARCHAR2(128);
      l_name    VARCHAR2(128);
      l_table   VARCHAR2(128);
      l_kind    VARCHAR2(10);
      l_labels  VARCHAR2(32767);
      l_props   VARCHAR2(32767);
      l_sql     VARCHAR2(32767);
      l_json    VARCHAR2(32767);
      l_source  VARCHAR2(32767);
      l_target  VARCHAR2(32767);
      l_element JSON_OBJECT_T := JSON_OBJECT_T();
    BEGIN
      IF p_value IS NULL OR SUBSTR(LTRIM(p_value), 1, 1) <> '{' THEN
        RETURN;
      END IF;
      l_id := JSON_OBJECT_T.parse(p_value);
      IF NOT (l_id.has('GRAPH_OWNER') AND l_id.has('GRAPH_NAME') AND l_id.has('ELEM_TABLE') AND l_id.has('KEY_VALUE')) THEN
        RETURN;
      END IF;
      l_ids := l_ids + 1;
      l_key := l_id.to_string;
      IF l_seen.has(l_key) THEN
        RETURN;
      END IF;
      l_seen.put(l_key, TRUE);
      l_owner := l_id.get_string('GRAPH_OWNER');
      l_name := l_id.get_string('GRAPH_NAME');
      l_table := l_id.get_string('ELEM_TABLE');
      BEGIN
        SELECT ELEMENT_KIND INTO l_kind FROM SYS.ALL_PG_ELEMENTS
         WHERE OWNER = l_owner AND GRAPH_NAME = l_name AND ELEMENT_NAME = l_table;
      EXCEPTION
        WHEN NO_DATA_FOUND THEN
          RAISE_APPLICATION_ERROR(-20000, 'Element ' || l_table || ' not found in graph ' || l_owner || '.' || l_name);
      END;
      SELECT JSON_ARRAYAGG(LABEL_NAME ORDER BY LABEL_NAME RETURNING VARCHAR2(4000)) INTO l_labels
        FROM SYS.ALL_PG_ELEMENT_LABELS
       WHERE OWNER = l_owner AND GRAPH_NAME = l_name AND ELEMENT_NAME = l_table;
      FOR p IN (SELECT DISTINCT lp.PROPERTY_NAME
                  FROM SYS.ALL_PG_ELEMENT_LABELS el
                  JOIN SYS.ALL_PG_LABEL_PROPERTIES lp
                    ON lp.OWNER = el.OWNER AND lp.GRAPH_NAME = el.GRAPH_NAME AND lp.LABEL_NAME = el.LABEL_NAME
                 WHERE el.OWNER = l_owner AND el.GRAPH_NAME = l_name AND el.ELEMENT_NAME = l_table) LOOP
        l_props := l_props || CASE WHEN l_props IS NOT NULL THEN ', ' END
            || DBMS_ASSERT.ENQUOTE_LITERAL(p.PROPERTY_NAME) || ' VALUE x.' || DBMS_ASSERT.ENQUOTE_NAME(p.PROPERTY_NAME, FALSE);
      END LOOP;
      -- properties (and the end vertices of an edge) of the one element with this id
      l_sql := 'SELECT JSON_SERIALIZE(props)'
          || CASE l_kind WHEN 'EDGE' THEN ', JSON_SERIALIZE(src), JSON_SERIALIZE(dst)' END
          || ' FROM GRAPH_TABLE (' || DBMS_ASSERT.ENQUOTE_NAME(l_owner, FALSE) || '.' || DBMS_ASSERT.ENQUOTE_NAME(l_name, FALSE)
          || CASE l_kind WHEN 'EDGE' THEN ' MATCH (s) -[x]-> (d) WHERE JSON_EQUAL(EDGE_ID(x), JSON(:id))'
                         ELSE ' MATCH (x) WHERE JSON_EQUAL(VERTEX_ID(x), JSON(:id))' END
          || ' COLUMNS (JSON_OBJECT(' || l_props || ') AS props'
          || CASE l_kind WHEN 'EDGE' THEN ', VERTEX_ID(s) AS src, VERTEX_ID(d) AS dst' END || '))';
      IF l_kind = 'EDGE' THEN
        EXECUTE IMMEDIATE l_sql INTO l_json, l_source, l_target USING p_value;
      ELSE
        EXECUTE IMMEDIATE l_sql INTO l_json USING p_value;
      END IF;
      l_element.put('id', l_key);
      l_element.put('labels', JSON_ARRAY_T.parse(NVL(l_labels, '[]')));
      l_element.put('properties', JSON_OBJECT_T.parse(l_json));
      IF l_kind = 'EDGE' THEN
        l_element.put('source', JSON_OBJECT_T.parse(l_source).to_string);
        l_element.put('target', JSON_OBJECT_T.parse(l_target).to_string);
        l_edges.append(l_element);
      ELSE
        l_vertices.append(l_element);
      END IF;
    END add_element;
  BEGIN
    DBMS_SQL.DESCRIBE_COLUMNS2(l_cursor, l_count, l_columns);
    FOR i IN 1 .. l_count LOOP
      DBMS_SQL.DEFINE_COLUMN(l_cursor, i, l_value, 32767);
    END LOOP;
    WHILE (p_size IS NULL OR l_rows < p_start + p_size) AND DBMS_SQL.FETCH_ROWS(l_cursor) > 0 LOOP
      l_rows := l_rows + 1;
      IF l_rows > p_start THEN
        FOR i IN 1 .. l_count LOOP
          DBMS_SQL.COLUMN_VALUE(l_cursor, i, l_value);
          add_element(l_value);
        END LOOP;
      END IF;
    END LOOP;
    DBMS_SQL.CLOSE_CURSOR(l_cursor);
    IF l_rows <= p_start THEN
      RAISE NO_DATA_FOUND;
    END IF;
    IF l_ids = 0 THEN
      RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id to the COLUMNS clause and project the corresponding column name in the SELECT clause');
    END IF;
    l_graph.put('vertices', l_vertices);
    l_graph.put('edges', l_edges);
    RETURN l_graph.to_clob;
  END ORA_SQLGRAPH_TO_JSON;
