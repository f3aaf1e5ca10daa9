package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles the logic to change folder status.
 *
 */
@Component
public class FolderStatusChangeHandler
{

    /**
     * All status changes go through this shared manager; this class keeps no state of its own.
     */
    private final PropagationDataManager m_propagationDataManager;

    @Autowired
    public FolderStatusChangeHandler(PropagationDataManager propagationDataManager)
    {
        m_propagationDataManager = propagationDataManager;
    }

    /**
     * Change the status of folder to created. This means it would need to be propagated to other hosts.
     */
    public void changeStatusToCreated(final FolderInfo folderToProcess, final FileStoreNodeInfo callingHost,
        final boolean createdOnLocalhost) throws Throwable
    {
        // Each create queues a fresh transfer entry whose node list starts empty.
        FolderTransferInfo folderToPropagate = new FolderTransferInfo(folderToProcess, new ArrayList<FileStoreNodeInfo>());
        m_propagationDataManager.addFolderToPropagate(folderToPropagate);

    }

    /**
     * Change the status of folder to stable. This means the folder has been fetched.
     */
    public void changeStatusToStable(final FolderInfo folderToProcess, final FileStoreNodeInfo callingHost)
        throws Throwable
    {
        m_propagationDataManager.processFolderEntryFetched(folderToProcess);
    }

    /**
     * Change the status of folder to Transferring. This means folder is currently being fetched by a node
     */
    public void updateStatusToTransferring(final FolderInfo folderToProcess, final FileStoreNodeInfo callingHost)
        throws Throwable
    {
        // Same entry shape as for a create, the folder with an empty node list, but recorded as
        // currently fetching rather than queued to propagate.
        FolderTransferInfo folderTransferring = new FolderTransferInfo(folderToProcess, new ArrayList<FileStoreNodeInfo>());
        m_propagationDataManager.addFolderCurrentlyFetching(folderTransferring);
    }
}
