/*
 * Changes this node's state in ZooKeeper over a connection opened for each call, and reads the
 * stored state from disk through HostInfoProvider.
 */
package com.elverel.tdfs.filestore.controller;

import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maintains the state of the filestore node
 */
@Component
public class FileStoreNodeStateHandler
{
    private final ZkConnectionProvider m_zkConnectionProvider;
    private final HostInfoProvider m_hostInfoProvider;

    @Autowired
    public FileStoreNodeStateHandler(ZkConnectionProvider zkConnectionProvider, HostInfoProvider hostInfoProvider)
    {
        m_zkConnectionProvider = zkConnectionProvider;
        m_hostInfoProvider = hostInfoProvider;
    }

    /**
     * Update the registration info with the new node state
     */
    public void goToNodeState(NodeState state, ZooKeeperClientCertificates zkCerts) throws Exception
    {
        // Try-with-resources closes the connection whether setNodeState returns or throws, and any
        // exception still reaches the caller.
        try (ZkConnection zkConnection = m_zkConnectionProvider.getConnection(zkCerts))
        {
            CuratorFramework client = zkConnection.getClient();
            // Nothing is written when the current host info already has this state; otherwise the
            // state file, then the ZooKeeper registration, then the settings are updated.
            m_hostInfoProvider.setNodeState(client, state);
        }
    }

    /**
     * Retrieves stored node state from disk.
     */
    public NodeState getNodeState() throws Exception
    {
        // A missing state file yields DecommissionedReadOnly.
        return m_hostInfoProvider.getNodeState();
    }
}
