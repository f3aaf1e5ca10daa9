/*
 * Holds one host registration in four mutable fields and converts it to and from UTF-8 text joined
 * by '|', such as "h1|9100|ReadWrite|42". fromByteArray returns null, instead of throwing, for any
 * input it cannot read, so callers must check the result.
 */
package com.elverel.tdfs.common;

import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.nio.charset.StandardCharsets;

/**
 * The registration of one filestore host in ZooKeeper: its name, Thrift port, node state and the
 * time of its last update. Stored as the text "host|port|state|timestamp".
 */
public class FileStoreHostInfo {
    private String m_hostName;
    private int m_port;
    private NodeState m_nodeState;
    private long m_updatedTimestamp;

    public String getHostName() {
        return m_hostName;
    }

    public void setHostName(String hostName) {
        m_hostName = hostName;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public NodeState getNodeState() {
        return m_nodeState;
    }

    public void setNodeState(NodeState nodeState) {
        m_nodeState = nodeState;
    }

    public long getUpdatedTimestamp() {
        return m_updatedTimestamp;
    }

    public void setUpdatedTimestamp(long updatedTimestamp) {
        m_updatedTimestamp = updatedTimestamp;
    }

    public FileStoreNodeInfo getFileStoreNodeInfo() {
        // Keeps only name and port; state and timestamp are dropped.
        return new FileStoreNodeInfo(m_hostName, m_port);
    }

    public byte[] toByteArray() {
        // The node state must be set first, since its name() is written out; a host name holding
        // '|' would read back as five fields and so as null.
        return String.join("|", m_hostName, Integer.toString(m_port), m_nodeState.name(),
                Long.toString(m_updatedTimestamp)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the host info, or null when the data is missing or malformed.
     */
    public static FileStoreHostInfo fromByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        // split drops trailing empty fields, so "h1|9100|ReadWrite|" gives three fields and fails
        // the count check.
        String[] fields = new String(data, StandardCharsets.UTF_8).split("\\|");
        if (fields.length != 4 || fields[0].isEmpty()) {
            return null;
        }
        try {
            FileStoreHostInfo info = new FileStoreHostInfo();
            info.setHostName(fields[0]);
            info.setPort(Integer.parseInt(fields[1]));
            info.setNodeState(NodeState.valueOf(fields[2]));
            info.setUpdatedTimestamp(Long.parseLong(fields[3]));
            return info;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return m_hostName + ":" + m_port + "(" + m_nodeState + ")";
    }
}
