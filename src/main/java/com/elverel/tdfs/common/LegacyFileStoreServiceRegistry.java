/*
 * Builds the list of filestore instances expected from legacy configuration properties, read
 * through a LegacyServiceHelper; the base registry later matches these against live hosts to add
 * read and write ports. Nothing is returned when HA filestore is disabled or the status port is
 * unset; otherwise each enabled worker host yields one instance, and all of them share the same
 * status port.
 */
package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.elverel.core.config.IAppConfig;
import com.elverel.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.StandardPort;
import com.elverel.config.LegacyServiceHelper;

import java.util.ArrayList;
import java.util.List;

public final class LegacyFileStoreServiceRegistry extends FileStoreServiceRegistry {

    private final LegacyServiceHelper m_helper;

    public LegacyFileStoreServiceRegistry(IAppConfig app, HostLocator hostLocator) {
        super(hostLocator);

        Preconditions.checkArgument(app != null, "app is null");
        m_helper = new LegacyServiceHelper(app, getLogger());
    }

    @Override
    protected List<ServiceInstanceInfo> getExpectedInstances() {
        final List<ServiceInstanceInfo> result = new ArrayList<>();

        // Find out whether 'ha2.filestore.enabled' is true
        if (!m_helper.getBooleanProperty("ha2.filestore.enabled")) {
            return result;
        }

        // Get filestore.status.port
        final Integer port = m_helper.getIntegerProperty("filestore.status.port");
        // Without a status port no instance can be built, so an empty list is returned rather than
        // a partial one.
        if (port == null) {
            getLogger().debug("unable to read '{}' due to missing 'filestore.status.port' information", S_SERVICEINFO.getName());
            return result;
        }

        // Read all the worker hosts
        final List<String> hosts = m_helper.readHosts();

        // For each host ...
        int workerId = 0;
        for (String host : hosts) {
            // The counter advances for every host, disabled ones included, so an id is the host's
            // position in the list: for hosts a, b and c with worker1 disabled, the ids are 0 and
            // 2.
            final int curWorkerId = workerId++;

            // Get the 'worker%d.filestore.enabled' boolean
            final boolean enabled = m_helper.getBooleanProperty(String.format("worker%d.filestore.enabled", curWorkerId));
            if (!enabled) {
                continue;
            }

            result.add(new ServiceInstanceInfo.Builder()
                    .service(S_SERVICEINFO.getName())
                    .id(Integer.toString(curWorkerId))
                    .host(host)
                    .port(StandardPort.STATUS, port)
                    .build());
        }

        return result;
    }
}
