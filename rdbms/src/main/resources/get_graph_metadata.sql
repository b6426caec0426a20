WITH FUNCTION get_graph_metadata(p_owner VARCHAR2, p_graph VARCHAR2) RETURN CLOB IS
  -- {"vertexLabels":{"LABEL":["PROPERTY",..]},"edgeLabels":{"LABEL":["PROPERTY",..]}}
  l_json   JSON_OBJECT_T := JSON_OBJECT_T();
  l_labels JSON_OBJECT_T;
BEGIN
  l_json.put('vertexLabels', JSON_OBJECT_T());
  l_json.put('edgeLabels', JSON_OBJECT_T());
  FOR r IN (SELECT DISTINCT e.ELEMENT_KIND, l.LABEL_NAME, p.PROPERTY_NAME
              FROM SYS.ALL_PG_ELEMENTS e
              JOIN SYS.ALL_PG_ELEMENT_LABELS l
                ON l.OWNER = e.OWNER AND l.GRAPH_NAME = e.GRAPH_NAME AND l.ELEMENT_NAME = e.ELEMENT_NAME
              LEFT JOIN SYS.ALL_PG_LABEL_PROPERTIES p
                ON p.OWNER = l.OWNER AND p.GRAPH_NAME = l.GRAPH_NAME AND p.LABEL_NAME = l.LABEL_NAME
             WHERE e.OWNER = p_owner AND e.GRAPH_NAME = p_graph
             ORDER BY 1, 2, 3) LOOP
    l_labels := l_json.get_object(CASE r.ELEMENT_KIND WHEN 'VERTEX' THEN 'vertexLabels' ELSE 'edgeLabels' END);
    IF NOT l_labels.has(r.LABEL_NAME) THEN
      l_labels.put(r.LABEL_NAME, JSON_ARRAY_T());
    END IF;
    IF r.PROPERTY_NAME IS NOT NULL THEN
      l_labels.get_array(r.LABEL_NAME).append(r.PROPERTY_NAME);
    END IF;
  END LOOP;
  RETURN l_json.to_clob;
END;
