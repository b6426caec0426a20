/**
 * Sets the default JAXB XML namespace for types in this package.
 */
@XmlSchema(namespace = "http://pgx.oracle.com/api")
package oracle.pgx.api.frames.functions;

import javax.xml.bind.annotation.XmlSchema;
