// Stand-in for the maker's service discovery library: the base of a registry plug-in. A discovery
// host calls fetch, register and unregister; the plug-in supplies the do* methods.
package com.elverel.service.discovery;

import com.google.common.collect.ListMultimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceRegistry {
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private ListMultimap<ServiceInfo, ServiceInstanceInfo> m_fetched;

    protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

    protected abstract ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo);

    protected abstract void doUnregister(ServiceRegistrationId registrationId);

    public abstract boolean shouldAlwaysFetch();

    protected Logger getLogger() {
        return m_logger;
    }

    public synchronized ListMultimap<ServiceInfo, ServiceInstanceInfo> fetch() {
        if (m_fetched == null || shouldAlwaysFetch()) {
            m_fetched = doFetch();
        }
        return m_fetched;
    }

    public ServiceRegistrationResult register(ServiceRegistrationInfo registrationInfo) {
        return doRegister(registrationInfo);
    }

    public void unregister(ServiceRegistrationId registrationId) {
        doUnregister(registrationId);
    }
}
