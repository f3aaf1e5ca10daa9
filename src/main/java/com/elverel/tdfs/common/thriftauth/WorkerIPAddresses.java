/*
 * Keeps the set of addresses of worker hosts, rebuilt whenever the service discovery client
 * reports host changes, plus the addresses of any hosts listed in whitelist.testClients. start
 * registers the watcher and stop unregisters it. Until the first callback arrives, getIps returns
 * an empty set and isPopulated is false. Each update replaces the whole set through an atomic
 * reference with an unmodifiable copy, so readers see either the previous set or the new one,
 * never one that is half updated.
 */
package com.elverel.tdfs.common.thriftauth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.core.config.IAppConfig;
import com.elverel.service.discovery.IServiceHostWatcher;
import com.elverel.service.discovery.ServiceDiscoveryClient;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerIPAddresses {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerIPAddresses.class);
    private static final String TEST_CLIENTS_KEY = "whitelist.testClients";
    private AtomicBoolean m_isPopulated;

    /**
     * Holds the current snapshot; it is swapped as a whole rather than changed in place.
     */
    private final AtomicReference<Set<InetAddress>> m_ips = new AtomicReference<>(new HashSet<>());

    /**
     * A discovery client so this object can register for service changes.
     */
    private final ServiceDiscoveryClient m_discoveryClient;

    private final IAppConfig m_app;

    /**
     * A listener for service host changes. Rebuilds the address set from the
     * reported hosts plus the configured test clients.
     */
    private final IServiceHostWatcher m_watcher = (hosts) -> {
        // Test clients are read again on every callback, so a change to that setting takes effect
        // at the next host change.
        Set<InetAddress> ips = IPUtils.getAllWorkerAddresses(hosts);
        ips.addAll(IPUtils.getAllWorkerAddresses(readTestClients()));
        ips = Collections.unmodifiableSet(ips);
        m_ips.set(ips);
        // This flips only once, from false to true, and stays true through all later updates.
        m_isPopulated.compareAndSet(false, true);
    };

    public WorkerIPAddresses(ServiceDiscoveryClient discoveryClient, IAppConfig app) {
        Preconditions.checkArgument(discoveryClient != null, "discoveryClient is null");
        m_discoveryClient = discoveryClient;

        Preconditions.checkArgument(app != null, "app is null");
        m_app = app;
        
        m_isPopulated = new AtomicBoolean(false);
    }

    @PostConstruct
    public void start() {
        // The watcher only runs after registration, so without start the address set stays empty.
        m_discoveryClient.register(m_watcher);
    }

    @PreDestroy
    public void stop() {
        m_discoveryClient.unregister(m_watcher);
    }

    public boolean isPopulated() {
        return m_isPopulated.get();
    }
    
    public Set<InetAddress> getIps() {
        return m_ips.get();
    }

    private List<String> readTestClients() {
        // The value is a comma-separated list whose entries are trimmed, so "h1, h2" gives "h1"
        // and "h2"; an absent or empty value gives no entries.
        String testClients = m_app.getProperty(TEST_CLIENTS_KEY, String.class).orElse(null);
        if (Strings.isNullOrEmpty(testClients)) {
            return Collections.emptyList();
        }

        LOGGER.debug("adding test clients: {}", testClients);
        return Arrays.stream(testClients.split(","))
                                .map(String::trim)
                                .collect(Collectors.toList());
    }
}
