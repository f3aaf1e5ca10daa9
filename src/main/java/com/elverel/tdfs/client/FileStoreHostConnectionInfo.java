/*
 * Holds a host name and Thrift port as an immutable pair, printed as name:port.
 */
package com.elverel.tdfs.client;

/**
 * Where a file store host takes Thrift calls.
 */
public class FileStoreHostConnectionInfo {
    private final String m_hostName;
    private final int m_port;

    public FileStoreHostConnectionInfo(String hostName, int port) {
        m_hostName = hostName;
        m_port = port;
    }

    public String getHostName() {
        return m_hostName;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public String toString() {
        return m_hostName + ":" + m_port;
    }
}
