package nl.dalletia.haarlemtools.offlineviewer.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads version properties from a property file.
 *
 */
public class PropertyReader
{
	private static final String VERSION = "version";
	private static final String CHANGE_LOG = "changeLog";
	private static final String PROPERTIES_FILE = "version_offlineviewer.properties"; //NOI18N
	private static Properties properties;
	/**
	 * Created after the properties field is declared but the properties are only read on the first
	 * getInstance call.
	 */
	private static final PropertyReader INSTANCE = new PropertyReader();

	private PropertyReader()
	{
		// Private constructor
	}

	/**
	 * get the singleton instance.
	 *
	 * @return the singleton instance.
	 */
	public static PropertyReader getInstance()
	{
		// Loading happens on each call but returns the cached object after the first successful
		// load, so the file is read once.
		properties = readVersionProperties();
		return INSTANCE;
	}

	/**
	 * get the current version
	 *
	 * @return the current version
	 */
	public String getVersion()
	{
		return properties.getProperty(VERSION);
	}

	/**
	 * get a human readable changelog
	 *
	 * @return a human readable changelog
	 */
	public String getChangeLog()
	{
		return properties.getProperty(CHANGE_LOG);
	}

	/**
	 * Loads the version properties, only the first time it is called
	 *
	 * @return the version properties
	 */
	private static Properties readVersionProperties()
	{
		// A missing resource or failed read still leaves an empty Properties cached, so it is
		// never retried and getters return null.
		if (properties != null)
		{
			return properties;
		}
		properties = new Properties();
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The resource is looked up by the context class loader, so it must sit at the classpath
		// root.
		try (final InputStream inputStream = loader.getResourceAsStream(PROPERTIES_FILE))
		{
			if (inputStream != null)
			{
				properties.load(inputStream);
			}
		}
		catch (final IOException e)
		{
			// ignore
		}
		return properties;
	}
}
