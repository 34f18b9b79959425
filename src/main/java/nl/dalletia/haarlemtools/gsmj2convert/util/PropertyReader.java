/*
 * Singleton that loads version and change-log values from a properties resource found through the
 * context class loader and serves them as strings. getInstance fills the shared static Properties
 * and must be called before either getter.
 */
package nl.dalletia.haarlemtools.gsmj2convert.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyReader {

    private static final String VERSION = "version";
    private static final String CHANGE_LOG = "changeLog";

    private static final String PROPERTIES_FILE = "version_gsmj2convert.properties";
    private static Properties properties;
    private static final PropertyReader INSTANCE = new PropertyReader();

    private PropertyReader() {

    }

    public static PropertyReader getInstance() {
        properties = readVersionProperties();
        return INSTANCE;
    }

    public String getVersion() {

        return properties.getProperty(VERSION);
    }

    public String getChangeLog() {

        return properties.getProperty(CHANGE_LOG);
    }

    private static Properties readVersionProperties() {

        if (properties != null) {
            return properties;
        }
        // The field is assigned before loading, so even after a failed read later calls see it as
        // non-null and reuse it; a swallowed IOException leaves the getters returning null.
        properties = new Properties();

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream inputStream = loader.getResourceAsStream(PROPERTIES_FILE)) {
            properties.load(inputStream);
        } catch (IOException e) {
            // ignore
        }
        return properties;
    }
}
