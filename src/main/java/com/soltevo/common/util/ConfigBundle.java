package com.soltevo.common.util;

import java.util.Properties;

/**
 * The application's configuration: named string values, read through {@link ConfigProperty}.
 */
public class ConfigBundle {

    private final Properties properties;

    public ConfigBundle(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
