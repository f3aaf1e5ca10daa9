package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers this host with zookeeper and manages its node state
 */
@Component
public final class HostInfoProvider
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(HostInfoProvider.class);
    private final IFileStoreSettings m_fileStoreSettings;
    private final HostLocator m_hostLocator;
    private final ZkFolderPath m_zkFolderPath;

    @Autowired
    public HostInfoProvider(IFileStoreSettings fileStoreSettings, HostLocator hostLocator, ZkFolderPath zkFolderPath)
    {
        m_fileStoreSettings = fileStoreSettings;
        m_hostLocator = hostLocator;
        m_zkFolderPath = zkFolderPath;
    }

    /**
     * If the node state file doesn't exist, we assume the node is in Decommissioned ReadOnly state
     */
    public NodeState getNodeState() throws Exception
    {
        final NodeState nodeStateFromDisk = m_hostLocator.readNodeStateFromDisk();
        // registerThisHost instead writes ReadWrite when the file is missing, so the two disagree
        // until registration has run.
        return (nodeStateFromDisk == null) ? NodeState.DecommissionedReadOnly : nodeStateFromDisk;
    }

    /**
     * Sets the state of this host to the given state.
     */
    public void setNodeState(CuratorFramework client, NodeState state) throws Exception
    {
        final FileStoreHostInfo existingHostInfo = m_hostLocator.getCurrentHostInfo();
        // Skips disk and ZooKeeper writes when the current host info already has this state; with
        // no current info the state is always written.
        if ((existingHostInfo != null) && existingHostInfo.getNodeState().equals(state))
        {
            return;
        }
        // Disk is written first, so a ZooKeeper failure leaves the new state on disk while the
        // settings keep the old one.
        writeNodeStateToDisk(state);
        FileStoreHostInfo updatedFileStoreInfo = makeInfo(System.currentTimeMillis(), state);
        updateHostInfo(client, updatedFileStoreInfo);
    }

    /**
     * Persists the given state to disk
     */
    private void writeNodeStateToDisk(NodeState stateToWrite) throws IOException
    {
        // The file is overwritten whole with the state's toString text in UTF-8.
        FileUtils.writeStringToFile(
            FileUtils.getFile(m_fileStoreSettings.getFileStoreRoot(), HostLocator.STATE_FILE_NAME),
            stateToWrite.toString(), "UTF-8");
    }

    private void updateHostInfo(CuratorFramework client, FileStoreHostInfo updatedFileStoreInfo) throws Exception
    {
        // Settings change only after the ZooKeeper write succeeds.
        updateZookeeper(client, updatedFileStoreInfo);
        m_fileStoreSettings.setNodeState(updatedFileStoreInfo.getNodeState());
    }

    /**
     * Retrieve existing state from disk and update zookeeper. This is mainly to be used for registering the file store
     * host with zookeeper. In the event that the state doesn't already exist, assume the node is Read/Write.
     */
    public void registerThisHost(CuratorFramework client) throws Exception
    {
        NodeState existingState = NodeState.DecommissionedReadOnly;
        try
        {
            existingState = m_hostLocator.readNodeStateFromDisk();
            if (existingState == null)
            {
                // On first start with no state file, ReadWrite is persisted before the host
                // registers.
                writeNodeStateToDisk(NodeState.ReadWrite);
                existingState = NodeState.ReadWrite;
            }

            String path = m_zkFolderPath.getRegistrationPathForHost(m_fileStoreSettings.getFileStoreHostName());
            // Delete stale registration if it exists
            if (client.checkExists().forPath(path) != null)
            {
                client.delete().forPath(path);
            }

            FileStoreHostInfo updatedFileStoreInfo = makeInfo(System.currentTimeMillis(), existingState);
            // Create our host registration with state.
            updateHostInfo(client, updatedFileStoreInfo);
        }
        catch (Exception e)
        {
            S_LOGGER.warn(
                "Unable to load existing state from or set initial state to disk."
                + "Assuming node to be readonly", e);
        }
    }

    /**
     * Create a host entry with ephemeral node in zookeeper, or update it if it already exists.
     */
    public void updateZookeeper(CuratorFramework client, FileStoreHostInfo info) throws Exception
    {

        final byte[] serializedNodeInfo = info.toByteArray();
        String path = m_zkFolderPath.getRegistrationPathForHost(m_fileStoreSettings.getFileStoreHostName());
        // ZooKeeper removes an ephemeral node when the creating session ends, which is why
        // registration is redone on reconnect.
        if (client.checkExists().forPath(path) == null)
        {
            // Create our host registration with state.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, serializedNodeInfo);
        }
        else
        {
            // Updating keeps the existing node and its owning session.
            client.setData().forPath(path, serializedNodeInfo);
        }
    }

    /**
     * Make the FileStoreHostInfo populated with given info. Timestamp is passed in, so has to be populated outside.
     */
    public FileStoreHostInfo makeInfo(long timestamp, NodeState state)
    {
        FileStoreHostInfo fInfo = new FileStoreHostInfo();
        fInfo.setHostName(m_fileStoreSettings.getFileStoreHostName());
        fInfo.setPort(m_fileStoreSettings.getFileStorePort());
        fInfo.setNodeState(state);
        // Both callers pass System.currentTimeMillis().
        fInfo.setUpdatedTimestamp(timestamp);
        return fInfo;
    }
}
