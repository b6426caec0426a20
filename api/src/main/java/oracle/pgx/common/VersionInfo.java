package oracle.pgx.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version figures of a component: its api version (checked between client and server) and its
 * release version. They are read from the resource {@code VersionInfo.properties} beside this
 * class; the server sends the same object as json.
 */
public class VersionInfo {

    private String component;
    private String apiVersion;
    private String releaseVersion;

    public VersionInfo() {
    }

    /**
     * Returns the version information of the given component, e.g. {@code PGX_CLIENT}.
     */
    public static VersionInfo getInstance(String component) {
        Properties properties = new Properties();
        try (InputStream in = VersionInfo.class.getResourceAsStream("VersionInfo.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        VersionInfo info = new VersionInfo();
        info.component = component;
        info.apiVersion = properties.getProperty("api_version");
        info.releaseVersion = properties.getProperty("release_version");
        return info;
    }

    public String getComponent() {
        return component;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }
}
