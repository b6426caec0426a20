package oracle.pgx.common.util;

/**
 * Compatibility rule for api versions {@code major.minor[.patch]}.
 */
public final class Versions {

    private Versions() {
    }

    /**
     * A client works with a server of the same major version and an equal or higher minor version.
     * With plugin version checks enabled the two versions must be equal. A missing version is not
     * checked.
     */
    public static boolean isCompatible(String clientApiVersion, String serverApiVersion,
            boolean enablePluginVersionChecks) {
        if (clientApiVersion == null || serverApiVersion == null) {
            return true;
        }
        if (enablePluginVersionChecks) {
            return clientApiVersion.equalsIgnoreCase(serverApiVersion);
        }
        int[] client = parse(clientApiVersion);
        int[] server = parse(serverApiVersion);
        return client != null && server != null && client[0] == server[0] && server[1] >= client[1];
    }

    private static int[] parse(String version) {
        String[] parts = version.split("[.-]");
        try {
            return new int[] {Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
