// Stand-in for the maker's service discovery library: the id a registration gets.
package com.elverel.service.discovery;

public final class ServiceRegistrationId {
    private final String m_service;
    private final String m_id;

    public ServiceRegistrationId(String service, String id) {
        m_service = service;
        m_id = id;
    }

    public String getService() {
        return m_service;
    }

    public String getId() {
        return m_id;
    }
}
