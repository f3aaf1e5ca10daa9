/*
 * Turns the HostLocator's writable and readable host lists into FileStoreHostConnectionInfo
 * values, keeping only name and port and the locator's order.
 */
package com.elverel.tdfs.client;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The hosts a client can write to or read from, in the order of the HostLocator (local host
 * first).
 */
@Component
public class FileStoreServiceHelper {
    private final HostLocator m_hostLocator;

    @Autowired
    public FileStoreServiceHelper(HostLocator hostLocator) {
        m_hostLocator = hostLocator;
    }

    public List<FileStoreHostConnectionInfo> getAllWritableHosts() {
        return toConnectionInfos(m_hostLocator.getReadWriteHostList());
    }

    public List<FileStoreHostConnectionInfo> getAllReadableHosts() {
        return toConnectionInfos(m_hostLocator.getHostList());
    }

    private static List<FileStoreHostConnectionInfo> toConnectionInfos(List<FileStoreHostInfo> hosts) {
        // A null list from the locator gives an empty list, so callers can loop without a null
        // check; with no hosts, FileDownloader ends in its not-found error.
        return hosts == null ? List.of() : hosts.stream()
                .map(host -> new FileStoreHostConnectionInfo(host.getHostName(), host.getPort()))
                .collect(Collectors.toList());
    }
}
