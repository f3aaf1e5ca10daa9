// Stand-in for the maker's legacy configuration helper: typed reads of flat settings and the
// comma-separated worker host list in 'worker.hosts'.
package com.elverel.config;

import com.elverel.core.config.IAppConfig;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class LegacyServiceHelper {
    private final IAppConfig m_app;
    private final Logger m_logger;

    public LegacyServiceHelper(IAppConfig app, Logger logger) {
        m_app = app;
        m_logger = logger;
    }

    public boolean getBooleanProperty(String key) {
        return m_app.getBool(key);
    }

    /** Null when the key is missing or not a number. */
    public Integer getIntegerProperty(String key) {
        try {
            return m_app.getProperty(key, Integer.class).orElse(null);
        } catch (NumberFormatException e) {
            m_logger.warn("'{}' is not a number", key);
            return null;
        }
    }

    public List<String> readHosts() {
        List<String> hosts = new ArrayList<>();
        String value = m_app.getString("worker.hosts");
        if (value != null) {
            for (String host : value.split(",")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
        }
        return hosts;
    }
}
