// Stand-in for the maker's service discovery library: names one discoverable service.
package com.elverel.service.discovery;

import java.util.Objects;

public final class ServiceInfo {
    private final String m_name;

    public ServiceInfo(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServiceInfo && Objects.equals(m_name, ((ServiceInfo) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_name);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
