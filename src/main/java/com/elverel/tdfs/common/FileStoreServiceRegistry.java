package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.elverel.service.discovery.ServiceInfo;
import com.elverel.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Builds filestore service instances by combining the expected instances from configuration with
 * live host state from the HostLocator. Only hosts the locator reports as live get read or write
 * ports.
 */
public abstract class FileStoreServiceRegistry extends ServiceRegistry {
    static final ServiceInfo S_SERVICEINFO = new ServiceInfo("filestore");
    private final HostLocator m_hostLocator;

    /**
     * Get service instances for all filestore services that Thrift is expected
     * to be connecting to. This is NOT necessarily the actual set of live
     * services that Thrift should connect to.
     *
     * @return the service information
     */
    protected abstract List<ServiceInstanceInfo> getExpectedInstances();

    FileStoreServiceRegistry(HostLocator hostLocator) {
        m_hostLocator = Preconditions.checkNotNull(hostLocator);
    }

    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
        ListMultimap<ServiceInfo, ServiceInstanceInfo> res = ArrayListMultimap.create();
        // Returns an empty result rather than failing. Because shouldAlwaysFetch is true, a later
        // fetch tries again once the locator is ready.
        if (!m_hostLocator.isReady()) {
            getLogger().debug("HostLocator is not ready for initialization yet");
            return res;
        }

        final List<ServiceInstanceInfo> expectedInstances = getExpectedInstances();
        if (expectedInstances.isEmpty()) {
            return res;
        }

        // List of live hosts from the host locator, each with its port and node state.
        final List<FileStoreHostInfo> liveInstances = m_hostLocator.getHostList();
        // Host names are matched case-insensitively. If the live list repeats a host, the later
        // entry wins.
        final Map<String, FileStoreHostInfo> hostToLiveInstance = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (liveInstances != null) {
            liveInstances.forEach(liveHost -> hostToLiveInstance.put(liveHost.getHostName(), liveHost));
        }

        // For each expected instance, check whether
        //  - the corresponding host "exists" in the live hosts list
        //      - If so, add the live read (and, for read-write nodes, write) ports
        //          to the service instance info
        //      - If not, just pass on the instance without read/write ports
        //          - Leveraging the fact that fetching is always performed, so don't
        //              have to worry about retry logic
        for (ServiceInstanceInfo expectedInstance : expectedInstances) {
            final ServiceInstanceInfo.Builder instanceBuilder = new ServiceInstanceInfo.Builder(expectedInstance);
            final FileStoreHostInfo liveInstance = hostToLiveInstance.get(expectedInstance.getHost());
            if (liveInstance != null) {
                instanceBuilder.port("read", liveInstance.getPort());
                // Read and write share the live port. Only ReadWrite nodes get a write port, so a
                // read-only node is discoverable for reads alone.
                if (liveInstance.getNodeState() == NodeState.ReadWrite) {
                    instanceBuilder.port("write", liveInstance.getPort());
                }
            } else {
                getLogger().trace("no matching live host for {}. live hosts: {}", expectedInstance.getHost(), liveInstances);
            }

            // Expected instances with no live host are still returned, carrying only their
            // configured ports, such as the status port.
            res.put(S_SERVICEINFO, instanceBuilder.build());
        }

        getLogger().trace("service information: {}", res);
        return res;
    }

    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
        // Re-fetches instead of using a cached view. If the locator is not ready or nothing
        // matches, this throws IllegalStateException.
        final Optional<ServiceInstanceInfo> matchingInfo = doFetch()
                .get(new ServiceInfo(registrationInfo.getService()))
                .stream()
                .filter(instanceInfo -> equivalent(instanceInfo, registrationInfo))
                .findAny();

        if (!matchingInfo.isPresent()) {
            throw new IllegalStateException("No service instance found for the registration info.");
        }

        // The registration id reuses the matched instance's service and id, not values from the
        // registration info.
        final ServiceRegistrationId registrationId = new ServiceRegistrationId(matchingInfo.get().getService(), matchingInfo.get().getId());
        return new ServiceRegistrationResult(registrationInfo, registrationId);
    }

    @Override
    protected void doUnregister(ServiceRegistrationId registrationId) {
        // No-op
    }

    @Override
    public boolean shouldAlwaysFetch() {
        // Results depend on live host state, so they are rebuilt on every fetch.
        return true;
    }

    /**
     * Matches on service, host and status port. The host is compared with equals, so unlike the
     * lookup in doFetch this is case-sensitive.
     */
    private static boolean equivalent(ServiceInstanceInfo instanceInfo, ServiceRegistrationInfo registrationInfo) {
        return new EqualsBuilder()
                .append(instanceInfo.getService(), registrationInfo.getService())
                .append(instanceInfo.getHost(), registrationInfo.getHost())
                .append(instanceInfo.getPort(StandardPort.STATUS), registrationInfo.getPort(StandardPort.STATUS))
                .isEquals();
    }
}
