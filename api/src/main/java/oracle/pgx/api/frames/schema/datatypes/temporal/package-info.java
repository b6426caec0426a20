/**
 * Makes JAXB use the API XML namespace for temporal datatype types.
 */
@XmlSchema(namespace = "http://pgx.oracle.com/api")
package oracle.pgx.api.frames.schema.datatypes.temporal;

import javax.xml.bind.annotation.XmlSchema;
