/*
 * Checks that DataTypes maps each PropertyType to a data type class named after it, and maps null
 * to null.
 */
package oracle.pgx.api.frames.schema.datatypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.pgx.common.types.PropertyType;
import org.junit.jupiter.api.Test;

class DataTypesTest {

    @Test
    void mapsEachPropertyTypeToTheDataTypeOfItsName() {
        for (PropertyType propertyType : PropertyType.values()) {
            String dataTypeName = DataTypes.getDataTypeFromPropertyType(propertyType).getClass().getSimpleName();
            // Names are compared after dropping underscores and a trailing "Type" and
            // upper-casing, e.g. LOCAL_DATE must map to a class named LocalDateType.
            assertEquals(propertyType.name().replace("_", ""), dataTypeName.replaceAll("Type$", "").toUpperCase());
        }
        assertNull(DataTypes.getDataTypeFromPropertyType(null));
    }
}
