// Stand-in for the maker's service discovery library: a registration and the id it got.
package com.elverel.service.discovery;

public final class ServiceRegistrationResult {
    private final ServiceRegistrationInfo m_info;
    private final ServiceRegistrationId m_id;

    public ServiceRegistrationResult(ServiceRegistrationInfo info, ServiceRegistrationId id) {
        m_info = info;
        m_id = id;
    }

    public ServiceRegistrationInfo getRegistrationInfo() {
        return m_info;
    }

    public ServiceRegistrationId getRegistrationId() {
        return m_id;
    }
}
