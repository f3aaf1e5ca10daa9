/*
 * Connects to ZooKeeper with client certificates taken from the settings, registers this host and
 * sets access rules with retries and a growing wait, then starts a child cache whose listener
 * registers the host again after each reconnection. The connection and cache kept in fields are
 * closed by preExitCleanup. The remaining methods pass folder status, sync counts, fetch lists and
 * node state on to FileLocationService, PropagationDataManager and FileStoreNodeStateHandler.
 */
package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers this filestore node with ZooKeeper and forwards folder status and propagation requests.
 *
 */
@Component
public final class ControllerService
{
    // Retry related params
    private static final int MAX_REGISTRATION_RETRIES = 5;
    /**
     * Each failed attempt waits this much longer than the one before it: 5000, 10000, 15000, 20000
     * and then 25000 ms, which is 75000 ms of waiting in all when every attempt fails.
     */
    private static final int REGISTRATION_WAIT_INTERVAL_INCREMENT_MS = 5000;
    private static Logger s_logger = LoggerFactory.getLogger(ControllerService.class);
    private final ZkConnectionProvider m_zkConnectionProvider;
    private final HostInfoProvider m_hostInfoProvider;
    private final FileLocationService m_fileLocationService;
    private final FileStoreNodeStateHandler m_fileStoreNodeStateHandler;
    private final PropagationDataManager m_propagationDataManager;
    private PathChildrenCache m_cache = null;
    private ZkConnection m_zkConnection;
    private ZkFolderPath m_folderPath;

    @Autowired
    public ControllerService(ZkConnectionProvider zkConnectionProvider, HostInfoProvider hostInfoProvider,
        FileLocationService fileLocationService, FileStoreNodeStateHandler fileStoreNodeStateHandler,
        PropagationDataManager propagationDataManager, ZkFolderPath folderPath)
    {
        m_zkConnectionProvider = zkConnectionProvider;
        m_hostInfoProvider = hostInfoProvider;
        m_fileLocationService = fileLocationService;
        m_fileStoreNodeStateHandler = fileStoreNodeStateHandler;
        m_propagationDataManager = propagationDataManager;
        m_folderPath = folderPath;
    }

    /**
     * Register the host with ZooKeeper
     */
    public boolean registerFileStoreHost(IFileStoreSettings fileStoreSettings) throws InterruptedException
    {
        // The connection is opened once before the loop and reused by every attempt; if opening it
        // throws, the exception leaves this method with no retry.
        m_zkConnection = m_zkConnectionProvider.getConnection(HostLocator.getZkClientCertificates(fileStoreSettings));

        int retries = 0;
        int waitTime = REGISTRATION_WAIT_INTERVAL_INCREMENT_MS;

        s_logger.info("Registering filestore node with zookeeper...");
        while (true)
        {
            try
            {
                // registerThisHost logs and swallows its own failures, so an attempt here is
                // retried mainly when setting the access rules, or building and starting the
                // cache, throws.
                m_hostInfoProvider.registerThisHost(m_zkConnection.getClient());
                setACLs(m_zkConnection);
                s_logger.info("Registered filestore node with zookeeper.");

                // Re-register this host whenever the zookeeper connection is re-established.
                // The cache of a failed earlier attempt is closed first.
                CloseableUtils.closeQuietly(m_cache);
                // The last argument makes the cache keep node data; in this class the cache is
                // used only to receive connection state events through its listener.
                m_cache = new PathChildrenCache(m_zkConnection.getClient(), m_folderPath.getFileStoreRootZK(), true);
                m_cache.getListenable()
                    .addListener(
                        (client, event) ->
                        {
                            switch (event.getType())
                            {
                                case CONNECTION_RECONNECTED:
                                    try
                                    {
                                        m_hostInfoProvider.registerThisHost(m_zkConnection.getClient());
                                    }
                                    catch (Exception e)
                                    {
                                        s_logger.error("Failed to register filestore node on reconnection with zookeeper", e);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        });
                m_cache.start();

                return true;
            }
            catch (Exception ex)
            {
                // The last failure is logged as an error and the earlier ones as warnings: retries
                // is 0 to 3 for the warnings and 4 on the fifth attempt.
                if (retries + 1 < MAX_REGISTRATION_RETRIES)
                {
                    s_logger.warn("Could not register filestore node with zookeeper. Retrying.", ex);
                }
                else
                {
                    s_logger.error("Could not register filestore node with zookeeper. Giving up.", ex);
                }

                ++retries;
                Thread.sleep(waitTime);
                waitTime += REGISTRATION_WAIT_INTERVAL_INCREMENT_MS;

                if (retries >= MAX_REGISTRATION_RETRIES)
                {
                    return false;
                }
            }
        }
    }

    /**
     * Upon successful zookeeper connection set all the access control rules
     */
    private void setACLs(ZkConnection zkConnection) throws Exception
    {
        // A failure on any path stops the remaining paths and fails the whole attempt, so the next
        // retry registers the host again and repeats every path from the first one.
        zkConnection.setACLsIfExists(m_folderPath.getFileStoreRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getToTransferPerHostRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getToTransferPerFolderRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getTransferringRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getStatusRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getSyncStatusRootZK());
        zkConnection.setACLsIfExists(m_folderPath.getHostsNodeZK());
    }

    /**
     * Filestore that owns the extract will call this method with new status. Controller will maintain the status and
     * propagate to other filestore nodes.
     */
    public void reportFolderStatus(FolderInfo folderInfo, FolderStatus status, FileStoreNodeInfo fileStoreNodeInfo)
        throws Throwable
    {
        // FileLocationService treats both created statuses as new folders to propagate, Stable as
        // fetched and Transferring as being fetched, and ignores any other status.
        m_fileLocationService.changeFolderStatus(folderInfo, status, fileStoreNodeInfo);
    }

    public void reportMissingFoldersSyncRemaining(int remainingCount, FileStoreNodeInfo fileStoreNodeInfo)
    {
        m_propagationDataManager.setMissingFoldersCount(remainingCount);
    }

    public List<FolderInfo> getFoldersToFetch(String fileType) throws Throwable
    {
        // The result stays null, not empty, when there is nothing to fetch, so callers must check
        // for null; otherwise it holds one FolderInfo per transfer entry in the same order, so
        // three entries give three folders.
        List<FolderInfo> foldersToFetch = null;
        List<FolderTransferInfo> folderTransferList = m_propagationDataManager.getFoldersToFetch(fileType);
        if (folderTransferList != null && folderTransferList.size() > 0)
        {
            foldersToFetch = new ArrayList<FolderInfo>(folderTransferList.size());
            for (FolderTransferInfo fTransferInfo : folderTransferList)
            {
                foldersToFetch.add(fTransferInfo.getFolderInfo());
            }
        }
        return foldersToFetch;
    }

    public List<FileStoreNodeInfo> getNodesToFetchFolderFrom(FolderInfo folderInfo) throws Exception
    {
        // The list starts with the hosts known to hold the folder, followed by the other active
        // hosts except this one, matched by host name ignoring case; it is empty when no active
        // host list is available.
        return m_fileLocationService.getNodesToGetFolderFrom(folderInfo);
    }

    public void setFileStoreState(NodeState state, IFileStoreSettings fileStoreSettings) throws Exception
    {
        // The state change opens its own short-lived connection with fresh certificates instead of
        // reusing the registration connection kept in this class.
        m_fileStoreNodeStateHandler.goToNodeState(state, HostLocator.getZkClientCertificates(fileStoreSettings));
    }

    @PreDestroy
    public void preExitCleanup() throws Exception
    {
        // Both fields are null until registerFileStoreHost has run, and the cache stays null if no
        // attempt got as far as creating it.
        if (m_zkConnection != null)
        {
            m_zkConnection.close();
        }
        if (m_cache != null)
        {
            m_cache.close();
        }
    }
}
