/*
 * Enumerates the property value types, each bound to the Java class its values are read as. VERTEX
 * and EDGE share Object.class, so getTypeClass cannot tell them apart from each other or from any
 * other value; isNodeOrEdge is the check for these two.
 */
package oracle.pgx.common.types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Types of property values. Vertex and edge values are their ids.
 */
public enum PropertyType implements Type {
    INTEGER(Integer.class),
    LONG(Long.class),
    FLOAT(Float.class),
    DOUBLE(Double.class),
    BOOLEAN(Boolean.class),
    STRING(String.class),
    VERTEX(Object.class),
    EDGE(Object.class),
    POINT2D(double[].class),
    LOCAL_DATE(LocalDate.class),
    TIME(LocalTime.class),
    TIMESTAMP(LocalDateTime.class),
    TIME_WITH_TIMEZONE(OffsetTime.class),
    TIMESTAMP_WITH_TIMEZONE(OffsetDateTime.class);

    private final Class<?> typeClass;

    PropertyType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * True only for VERTEX and EDGE, the two constants whose class is Object.
     */
    public boolean isNodeOrEdge() {
        return this == VERTEX || this == EDGE;
    }
}
