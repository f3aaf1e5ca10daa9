package com.elverel.tdfs.common.thriftauth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Address helpers for the client IP whitelist.
 */
public final class IPUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IPUtils.class);

    private IPUtils() {
    }

    /**
     * Resolves every address of the given hosts. A host that does not resolve is logged and left
     * out. The returned set may be changed by the caller.
     */
    public static Set<InetAddress> getAllWorkerAddresses(Collection<String> hosts) {
        Set<InetAddress> addresses = new HashSet<>();
        for (String host : hosts) {
            try {
                addresses.addAll(Arrays.asList(InetAddress.getAllByName(host)));
            } catch (UnknownHostException e) {
                LOGGER.warn("Unable to resolve worker host {}", host);
            }
        }
        return addresses;
    }
}
