// Stand-in for the maker's application configuration: the settings of one node, read from a
// Java properties file.
package com.elverel.core.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

public class PropertiesFileAppConfig implements IAppConfig {
    private final Map<String, String> m_properties = new TreeMap<>();

    public PropertiesFileAppConfig(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.stringPropertyNames().forEach(key -> m_properties.put(key, properties.getProperty(key).trim()));
    }

    @Override
    public Map<String, String> getAllProperties() {
        return m_properties;
    }

    @Override
    public String getString(String key) {
        return m_properties.get(key);
    }

    @Override
    public boolean getBool(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        String value = getString(key);
        if (value == null) {
            return Optional.empty();
        }
        if (type == Integer.class) {
            return Optional.of(type.cast(Integer.valueOf(value)));
        }
        if (type == Long.class) {
            return Optional.of(type.cast(Long.valueOf(value)));
        }
        if (type == Boolean.class) {
            return Optional.of(type.cast(Boolean.valueOf(value)));
        }
        return Optional.of(type.cast(value));
    }
}
