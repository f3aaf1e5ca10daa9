/*
 * Starts a two-node test cluster in which node 1 is seeded with a ReadOnly state file, then holds
 * the legacy and the port-configuration discovery registries to the same expectations in turn.
 * Each registry's fetch must list both hosts under the filestore service, with the writable node
 * first carrying read, write and status ports, and the read-only node carrying a read port but no
 * write port. register must map a registration address onto the id of a listed instance, and throw
 * IllegalStateException when no instance matches.
 */
package com.elverel.tdfs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elverel.core.config.IAppConfig;
import com.elverel.service.discovery.ServiceInfo;
import com.elverel.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.StandardPort;
import com.elverel.tdfs.filestore.TestCluster;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The discovery plug-ins, as a discovery host calls them, over two live nodes.
 */
public class FileStoreServiceRegistryTest {
    @Test
    public void fetchGivesLiveHostsTheirPortsAndRegisterMatchesAnInstance() throws Exception {
        try (TestCluster cluster = new TestCluster(2)) {
            // createDirectories makes node 1's root if it is missing, so the state file can be
            // written before the cluster starts and node 1 comes up ReadOnly.
            Files.createDirectories(cluster.root(1));
            Files.writeString(cluster.root(1).resolve("fs-node-state"), "ReadOnly");
            cluster.start(false);
            IAppConfig app = cluster.bean(0, IAppConfig.class);
            HostLocator locator = cluster.bean(0, HostLocator.class);
            // Both registries build their answer from this locator's host list, so the test waits
            // until both registrations are seen; fetching earlier could return a single instance.
            TestCluster.await("both hosts listed", () -> locator.getHostList() != null && locator.getHostList().size() == 2);

            for (FileStoreServiceRegistry registry : List.of(new LegacyFileStoreServiceRegistry(app, locator),
                    new PortConfigurationFileStoreServiceRegistry(app, locator))) {
                // Both nodes run on loopback, so instances are told apart by position and id
                // rather than by host.
                List<ServiceInstanceInfo> instances = registry.fetch().get(new ServiceInfo("filestore"));
                assertEquals(2, instances.size());
                ServiceInstanceInfo writable = instances.get(0);
                assertEquals("127.0.0.1", writable.getHost());
                assertEquals(Integer.valueOf(cluster.port(0)), writable.getPort("read"));
                assertEquals(Integer.valueOf(cluster.port(0)), writable.getPort("write"));
                assertEquals(Integer.valueOf(cluster.statusPort()), writable.getPort(StandardPort.STATUS));
                ServiceInstanceInfo readOnly = instances.get(1);
                assertEquals("1", readOnly.getId());
                assertEquals(Integer.valueOf(cluster.port(1)), readOnly.getPort("read"));
                // A ReadOnly node publishes no write port.
                assertNull(readOnly.getPort("write"));

                assertEquals("1", registry.register(new ServiceRegistrationInfo("filestore", "127.0.0.2", cluster.statusPort()))
                        .getRegistrationId().getId());
                try {
                    registry.register(new ServiceRegistrationInfo("filestore", "127.0.0.9", cluster.statusPort()));
                    fail("an unknown instance was registered");
                } catch (IllegalStateException expected) {
                    // no matching instance
                }
            }
        }
    }
}
