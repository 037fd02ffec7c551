package com.soltevo.common.util;

import java.util.function.Function;

/**
 * A typed configuration key with its default.
 */
public final class ConfigProperty<T> {

    private final String key;

    private final T defaultValue;

    private final Function<String, T> converter;

    private ConfigProperty(String key, T defaultValue, Function<String, T> converter) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.converter = converter;
    }

    public static ConfigProperty<Integer> intProperty(String key, int defaultValue) {
        return new ConfigProperty<>(key, defaultValue, s -> Integer.valueOf(s.trim()));
    }

    public static ConfigProperty<String> stringProperty(String key, String defaultValue) {
        return new ConfigProperty<>(key, defaultValue, s -> s);
    }

    /**
     * The value in the bundle, or the default when the bundle is null or lacks the key.
     */
    public T lookup(ConfigBundle bundle) {
        String value = bundle == null ? null : bundle.getString(key);
        return value == null ? defaultValue : converter.apply(value);
    }
}
