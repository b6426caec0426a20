package oracle.pgx.graphviz.driver;

import java.util.Map;

import oracle.pgx.api.ServerInstance;

/**
 * Gives the PGX server instance that the properties of a request point to.
 */
public interface PgxServerInstanceProvider {

    ServerInstance connect(Map<String, Object> properties);
}
