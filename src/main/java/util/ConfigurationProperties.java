package util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the mail layer: config.properties from the class path, or the file named by the
 * system property config.file. A system property of the same name overrides a key; a missing key
 * reads as "".
 */
public class ConfigurationProperties {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationProperties.class);
    private static ConfigurationProperties instance;
    private final Properties properties = new Properties();

    private ConfigurationProperties() {
        String file = System.getProperty("config.file");
        try (InputStream in = file != null ? new FileInputStream(file)
                : ConfigurationProperties.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            logger.error("Could not load settings", e);
        }
    }

    public static synchronized ConfigurationProperties getInstance() {
        if (instance == null) {
            instance = new ConfigurationProperties();
        }
        return instance;
    }

    public String getValue(String key) {
        return System.getProperty(key, properties.getProperty(key, "")).trim();
    }
}
