// Stand-in for the maker's service discovery library: what a service asks to register as.
package com.elverel.service.discovery;

public final class ServiceRegistrationInfo {
    private final String m_service;
    private final String m_host;
    private final Integer m_statusPort;

    public ServiceRegistrationInfo(String service, String host, Integer statusPort) {
        m_service = service;
        m_host = host;
        m_statusPort = statusPort;
    }

    public String getService() {
        return m_service;
    }

    public String getHost() {
        return m_host;
    }

    public Integer getPort(StandardPort port) {
        return port == StandardPort.STATUS ? m_statusPort : null;
    }
}
