// Stand-in for the maker's application configuration: read access to one node's settings.
package com.elverel.core.config;

import java.util.Map;
import java.util.Optional;

public interface IAppConfig {
    Map<String, String> getAllProperties();

    /** The value, or null when the key is missing. */
    String getString(String key);

    /** False when the key is missing. */
    boolean getBool(String key);

    /** The value converted to String, Integer, Long or Boolean; empty when the key is missing. */
    <T> Optional<T> getProperty(String key, Class<T> type);
}
