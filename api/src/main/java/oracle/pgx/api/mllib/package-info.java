/**
 * Makes JAXB use the API XML namespace for machine learning types.
 */
@XmlSchema(namespace = "http://pgx.oracle.com/api")
package oracle.pgx.api.mllib;

import javax.xml.bind.annotation.XmlSchema;
