package net.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from a properties file, such as conf/config.properties in the working directory.
 */
public class Props extends Properties {

	public static Props loadProperties(String path) throws IOException {
		Props props = new Props();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		return props;
	}

	public String getString(String key) {
		return getProperty(key);
	}
}
