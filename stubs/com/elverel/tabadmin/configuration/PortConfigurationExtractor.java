// Stand-in for the maker's port configuration reader. Ports are read from flat settings keyed
// '<nodeId>.<service>.port.<portName>', for example 'worker0.filestore.port.status=9190'.
package com.elverel.tabadmin.configuration;

import java.util.Map;

public class PortConfigurationExtractor {
    private final Map<String, String> m_properties;

    public PortConfigurationExtractor(Map<String, String> properties) {
        m_properties = properties;
    }

    public boolean serviceHasPortConfiguredOnNode(String service, String nodeId) {
        String prefix = nodeId + "." + service + ".port.";
        return m_properties.keySet().stream().anyMatch(key -> key.startsWith(prefix));
    }

    /** Throws IllegalArgumentException when the port is not configured. */
    public int getPortForServiceInstance(String service, String nodeId, String portName) {
        String key = nodeId + "." + service + ".port." + portName;
        String value = m_properties.get(key);
        if (value == null) {
            throw new IllegalArgumentException("no port configured for " + key);
        }
        return Integer.parseInt(value.trim());
    }
}
