// Stand-in for the maker's service discovery client: hands each watcher the cluster's hosts, read
// from the comma-separated 'worker.hosts' setting.
package com.elverel.service.discovery;

import com.elverel.config.LegacyServiceHelper;
import com.elverel.core.config.IAppConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class ServiceDiscoveryClient {
    private final IAppConfig m_app;
    private final List<IServiceHostWatcher> m_watchers = new CopyOnWriteArrayList<>();

    public ServiceDiscoveryClient(IAppConfig app) {
        m_app = app;
    }

    public void register(IServiceHostWatcher watcher) {
        m_watchers.add(watcher);
        watcher.hostsChanged(readHosts());
    }

    public void unregister(IServiceHostWatcher watcher) {
        m_watchers.remove(watcher);
    }

    private List<String> readHosts() {
        return new LegacyServiceHelper(m_app, LoggerFactory.getLogger(ServiceDiscoveryClient.class)).readHosts();
    }
}
