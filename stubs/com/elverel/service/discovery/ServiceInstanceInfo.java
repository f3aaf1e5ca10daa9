// Stand-in for the maker's service discovery library: one instance of a service, its host and
// its ports by name.
package com.elverel.service.discovery;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceInstanceInfo {
    private final String m_service;
    private final String m_id;
    private final String m_host;
    private final Map<String, Integer> m_ports;

    private ServiceInstanceInfo(Builder builder) {
        m_service = builder.m_service;
        m_id = builder.m_id;
        m_host = builder.m_host;
        m_ports = new LinkedHashMap<>(builder.m_ports);
    }

    public String getService() {
        return m_service;
    }

    public String getId() {
        return m_id;
    }

    public String getHost() {
        return m_host;
    }

    public Integer getPort(String name) {
        return m_ports.get(name);
    }

    public Integer getPort(StandardPort port) {
        return getPort(port.getPortName());
    }

    @Override
    public String toString() {
        return m_service + "/" + m_id + "@" + m_host + m_ports;
    }

    public static final class Builder {
        private String m_service;
        private String m_id;
        private String m_host;
        private final Map<String, Integer> m_ports = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(ServiceInstanceInfo from) {
            m_service = from.m_service;
            m_id = from.m_id;
            m_host = from.m_host;
            m_ports.putAll(from.m_ports);
        }

        public Builder service(String service) {
            m_service = service;
            return this;
        }

        public Builder id(String id) {
            m_id = id;
            return this;
        }

        public Builder host(String host) {
            m_host = host;
            return this;
        }

        public Builder port(String name, int port) {
            m_ports.put(name, port);
            return this;
        }

        public Builder port(StandardPort port, int value) {
            return port(port.getPortName(), value);
        }

        public ServiceInstanceInfo build() {
            return new ServiceInstanceInfo(this);
        }
    }
}
