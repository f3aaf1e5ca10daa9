package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class manages all the propagation tasks that have yet to be completed.
 * Each task is a folder (meaning a dataset) that needs to be pushed to other
 * nodes or fetched from other nodes.
 */
@Component
public class PropagationDataManager
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(PropagationDataManager.class);

    private final HostLocator m_hostLocator;

    /**
     * This class maintains a set of folder ids whose transfer either needs to be initiated at
     * another host or has been initiated at another host.
     */
    private static class FolderTransferList
    {
        // Key is folder id, value is a FolderTransferInfo instance
        private final HashMap<String, FolderTransferInfo> m_folders = new HashMap<>();

        /**
         * @return true if folderId is already present in the list, false otherwise
         */
        public synchronized boolean containsFolder(String folderId)
        {
            return m_folders.containsKey(folderId);
        }

        /**
         * The first entry for a folder id wins. A later entry with the same id is dropped, so its
         * host list is never merged into the stored one.
         */
        public synchronized void addFolder(FolderTransferInfo folderToPropagate)
        {
            String folderId = folderToPropagate.getFolderInfo().getFolderId();
            if (m_folders.containsKey(folderId))
            {
                // folderId is already present in the propagation list
                return;
            }

            // Add the folder to the list.
            m_folders.put(folderId, folderToPropagate);
        }

        public synchronized List<FolderTransferInfo> getFolderList()
        {
            // Returns a snapshot copy, or null instead of an empty list when there are no entries,
            // so callers must check for null.
            List<FolderTransferInfo> folderList = null;

            if (m_folders.size() > 0)
            {
                folderList = new ArrayList<>(m_folders.size());
                folderList.addAll(m_folders.values());
            }

            return folderList;
        }

        public synchronized void deleteFolder(String folderId)
        {
            m_folders.remove(folderId);
        }

        public synchronized void clear()
        {
            m_folders.clear();
        }

        public synchronized FolderTransferInfo getSpecificFolderTransferInfo(String folderId)
        {
            return m_folders.get(folderId);

        }
    }

    /**
     * This struct maintains the propagation list for a particular file type.
     */
    private static class PropagationData
    {
        // This is the list of folders that are present locally and are in the process of getting
        // pushed to other hosts
        private final FolderTransferList m_toPropagateList = new FolderTransferList();

        // This is the list of folders that are not present locally and are in the
        // process of fetching them from other hosts
        private final FolderTransferList m_toFetchList = new FolderTransferList();

        // This is the list of folders that are currently being fetched from other hosts
        private final FolderTransferList m_fetchingList = new FolderTransferList();

        public FolderTransferList getToPropagateList()
        {
            return m_toPropagateList;
        }

        public FolderTransferList getToFetchList()
        {
            return m_toFetchList;
        }

        public FolderTransferList getFetchingList()
        {
            return m_fetchingList;
        }
    }

    // Maps each file type to a corresponding propagation list.
    private final ConcurrentHashMap<String, PropagationData> m_propagationDataTable = new
            ConcurrentHashMap<>();

    private int m_missingFoldersCount;

    private GlobalSyncStatus m_latestSyncStatus;

    @Autowired
    public PropagationDataManager(HostLocator hostLocator)
    {
        m_hostLocator = hostLocator;
        // Internal file types are registered up front so getFileTypes reports them before any
        // folder of that type has been seen.
        for (String fileType : FileStorePath.INTERNAL_FILETYPES)
        {
            m_propagationDataTable.put(fileType, new PropagationData());
        }
    }

    /**
     * Creates an empty entry for a file type seen for the first time, so every public method
     * accepts any file type and the set from getFileTypes grows as new types appear. Synchronized
     * so the lookup and the put act as one step; otherwise two callers could each create an entry
     * and one entry's folders would be lost.
     */
    private synchronized PropagationData getPropagationData(String fileType)
    {
        PropagationData propagationData = m_propagationDataTable.get(fileType);

        if (propagationData == null)
        {
            propagationData = new PropagationData();
            m_propagationDataTable.put(fileType, propagationData);
        }

        return propagationData;
    }

    /**
     * This function returns the list of all the hosts that contain a specific folder.
     */
    public List<FileStoreNodeInfo> getHostsWithFolder(FolderInfo fInfo)
    {
        // Only the to-fetch list is consulted. Returns null when the folder is not queued for
        // fetching, including when it is only in the fetching list.
        PropagationData propagationData = getPropagationData(fInfo.getFileType());
        FolderTransferInfo existingFolderLocationInfo = propagationData.m_toFetchList
                .getSpecificFolderTransferInfo(fInfo.getFolderId());

        if (null != existingFolderLocationInfo)
        {
            return existingFolderLocationInfo.getFromHosts();
        }

        return null;
    }

    /**
     * Add a locally present folder-entry to the propagation list.
     */
    public void addFolderToPropagate(FolderTransferInfo folderToPropagate)
    {
        String folderId = folderToPropagate.getFolderInfo().getFolderId();
        PropagationData propagationData = getPropagationData(folderToPropagate.getFolderInfo()
                .getFileType());
        FolderTransferList toPropagateList = propagationData.getToPropagateList();

        // An id that is already queued is left untouched, and this host is not added to the
        // caller's object.
        if (!toPropagateList.containsFolder(folderId))
        {
            try
            {
                // Add ourselves as a location for this folder when we add it in the transfer list
                FileStoreHostInfo currentHostInfo = m_hostLocator.getCurrentHostInfo();
                // The current host is appended to the caller's object before it is stored, so the
                // queued entry lists this node as a source. If anything here throws, the folder is
                // not queued and the caller is not told.
                folderToPropagate.fromHosts.add(currentHostInfo.getFileStoreNodeInfo());

                // Add the folder to the list.
                toPropagateList.addFolder(folderToPropagate);
                S_LOGGER.debug("addFolderToPropagate folder={}", folderToPropagate);
            }
            catch (Exception e)
            {
                // Swallow this exception and rely on the catch-all propagation.
                S_LOGGER.warn("Failed to propagate folder " + folderId + ". Will rely on catch-all for propagation.", e);
            }
        }
    }

    /**
     * Get the folders list to be propagated for a particular filestore type.
     * @throws InterruptedException
     */
    public List<FolderTransferInfo> getFoldersToPropagate(
            String fileType) throws InterruptedException
    {
        PropagationData propagationData = getPropagationData(fileType);
        // Returns null, not an empty list, when nothing is queued for this type.
        return propagationData.getToPropagateList().getFolderList();
    }

    /**
     * Get the full list of known filetypes on this node.  As new filetypes are added to the filestore
     * they will be added to this list.
     */
    public Set<String> getFileTypes()
    {
        // This is the live key set of the map, so types created later by getPropagationData appear
        // in it without another call.
        return m_propagationDataTable.keySet();
    }

    public void processFolderPropagationDone(String fileType)
    {
        try
        {
            // Every entry of this type is cleared, including any added since the caller last read
            // the list with getFoldersToPropagate.
            PropagationData propagationData = getPropagationData(fileType);
            // Clear the propagation list.
            propagationData.getToPropagateList().clear();
            S_LOGGER.debug("processFolderPropagationDone fileType={}",fileType);
        }
        catch (Exception e)
        {
            // Not a critical error; the entries get reprocessed later.
            S_LOGGER.warn("Failed to clear the propagated folder entries. Will be deleted the next time they get reprocessed" , e);
        }
    }

    /**
     * Add a folderId to current folders we know are not present locally and need to be fetched.
     */
    public void addFolderToFetch(FolderTransferInfo folderToFetch)
    {
        String folderId = folderToFetch.getFolderInfo().getFolderId();
        PropagationData propagationData = getPropagationData(folderToFetch.getFolderInfo().getFileType());
        FolderTransferList toFetchList = propagationData.getToFetchList();

        // An id already in the list keeps its original entry and source hosts.
        if (!toFetchList.containsFolder(folderId))
        {
            try
            {
                toFetchList.addFolder(folderToFetch);
                S_LOGGER.debug("addFolderToFetch folderToFetch={}", folderToFetch);
            }
            catch (Exception e)
            {
                // Swallow this exception and rely on the catch-all propagation.
                S_LOGGER.warn("Failed to add folder " + folderId +" to the fetch list. Will rely on catch-all for propagation." , e);
            }
        }
    }

    /**
     * Gets the list of folders we know reside on other hosts and need to be fetched.
     * @throws InterruptedException
     */
    public List<FolderTransferInfo> getFoldersToFetch(String fileType) throws
            InterruptedException
    {
        PropagationData propagationData = getPropagationData(fileType);
        // Returns null when nothing is waiting to be fetched.
        return propagationData.getToFetchList().getFolderList();
    }

    /**
     * Removes the specified folder from the pending propagation tasks.
     */
    public void processFolderEntryFetched(FolderInfo fetchedFolder)
    {
        try
        {
            PropagationData propagationData = getPropagationData(fetchedFolder.getFileType());
            // The folder leaves both the to-fetch and the fetching list. Removing an id that is
            // absent has no effect.
            propagationData.getToFetchList().deleteFolder(fetchedFolder.getFolderId());
            propagationData.getFetchingList().deleteFolder(fetchedFolder.getFolderId());
            S_LOGGER.debug("processFolderEntryFetched fetchedFolder={}", fetchedFolder);

        }
        catch (Exception e)
        {
            // Not a critical error; the entry gets reprocessed later.
            S_LOGGER.warn("Failed to delete fetched folder entry. Will be deleted the next time it gets reprocessed" , e);
        }
    }

    /**
     * Adds the folderId to the list of folders we are currently receiving.
     */
    public void addFolderCurrentlyFetching(FolderTransferInfo folderFetching)
    {
        // Adding to the fetching list does not remove the folder from the to-fetch list. It stays
        // in both until processFolderEntryFetched runs.
        String folderId = folderFetching.getFolderInfo().getFolderId();
        PropagationData propagationData = getPropagationData(folderFetching.getFolderInfo()
                .getFileType());
        FolderTransferList fetchingList = propagationData.getFetchingList();

        if (!fetchingList.containsFolder(folderId))
        {
            try
            {
                fetchingList.addFolder(folderFetching);
                S_LOGGER.debug("addFolderCurrentlyFetching folderFetching={}", folderFetching);
            }
            catch (Exception e)
            {
                // Swallow the exception.
                S_LOGGER.warn("Failed to add folder " + folderId + " to fetching list.");
            }
        }
    }

    /**
     * Gets the list of folders we are currently receiving.
     * @throws InterruptedException
     */
    public List<FolderTransferInfo> getFoldersFetching(String fileType) throws
            InterruptedException
    {
        PropagationData propagationData = getPropagationData(fileType);
        return propagationData.getFetchingList().getFolderList();
    }

    public void setMissingFoldersCount(int missingFoldersCount)
    {
        m_missingFoldersCount = missingFoldersCount;
    }

    public int getMissingFoldersCount()
    {
        return m_missingFoldersCount;
    }

    public void setLatestSyncStatus(GlobalSyncStatus latestSyncStatus)
    {
        m_latestSyncStatus = latestSyncStatus;
    }

    public GlobalSyncStatus getLatestSyncStatus()
    {
        return m_latestSyncStatus;
    }
}
