/*
 * Derives the expected filestore instances from the comma-separated worker.hosts setting and from
 * per-node port configuration. The port configuration is held by a PortConfigurationExtractor that
 * is built once in the constructor from all application properties. Each host becomes node
 * "worker<N>" by its position in the list. Only nodes that have a filestore port configured
 * produce an instance, with that port as its status port.
 */
package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.core.config.IAppConfig;
import com.elverel.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.StandardPort;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PortConfigurationFileStoreServiceRegistry extends FileStoreServiceRegistry {
    private final IAppConfig m_app;
    private final PortConfigurationExtractor m_portExtractor;

    public PortConfigurationFileStoreServiceRegistry(IAppConfig app, HostLocator hostLocator) {
        super(hostLocator);

        m_app = Preconditions.checkNotNull(app);
        m_portExtractor = new PortConfigurationExtractor(app.getAllProperties());
    }

    protected List<ServiceInstanceInfo> getExpectedInstances() {
        if (!m_app.getBool("ha2.filestore.enabled")) {
            // When HA filestore is disabled, an immutable empty list is returned, so the base
            // registry reports no instances.
            return Collections.emptyList();
        }

        final List<ServiceInstanceInfo> res = new ArrayList<>();
        int workerId = 0;
        List<String> hosts = getHosts();
        for (String host : hosts) {
            String nodeId = String.format("worker%d", workerId);
            if (m_portExtractor.serviceHasPortConfiguredOnNode(S_SERVICEINFO.getName(), nodeId)) {
                // The port here will be used as the STATUS port. FileStore's READ/WRITE
                // ports are added later from the live host information.
                final int statusPort = m_portExtractor.getPortForServiceInstance(S_SERVICEINFO.getName(), nodeId, "status");
                res.add(new ServiceInstanceInfo.Builder()
                    .service(S_SERVICEINFO.getName())
                    .id(Integer.toString(workerId))
                    .host(host)
                    .port(StandardPort.STATUS, statusPort)
                    .build());
            }
            // The index is incremented even when a node is skipped, so node names and ids stay
            // aligned with positions in worker.hosts.
            workerId++;
        }

        return res;
    }

    /**
     * Splits the setting on commas and trims each entry, so " a, b" gives "a" and "b"; a null or
     * empty setting gives an empty list.
     */
    private List<String> getHosts() {
        final String workerHosts = m_app.getString("worker.hosts");
        final List<String> allHosts = new ArrayList<>();

        if (!Strings.isNullOrEmpty(workerHosts)) {
            for (String host : workerHosts.split(",")) {
                allHosts.add(host.trim());
            }
        }

        return allHosts;
    }
}
