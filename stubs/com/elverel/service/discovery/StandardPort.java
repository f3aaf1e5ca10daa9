// Stand-in for the maker's service discovery library: well-known port names.
package com.elverel.service.discovery;

public enum StandardPort {
    STATUS("status");

    private final String m_portName;

    StandardPort(String portName) {
        m_portName = portName;
    }

    public String getPortName() {
        return m_portName;
    }
}
