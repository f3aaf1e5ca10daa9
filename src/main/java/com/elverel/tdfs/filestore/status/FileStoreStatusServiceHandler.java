/*
 * Answers thrift status requests for the file store by combining three values from the
 * PropagationDataManager and the HostLocator: a pending-transfer count, a copy of the latest sync
 * status and a node state. getStatus computes the pending count and sync status first, then passes
 * both into getState, which for a ReadWrite node also counts the folders being fetched. The
 * file-type set is read once and shared by both counting passes. Any exception while building the
 * status is turned into a sentinel response with -1 values. The PID is captured once in start()
 * and returned in every response.
 */
package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatus;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatusService;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler of the thrift calls that report the status of the file store.
 */
@Component
public class FileStoreStatusServiceHandler implements FileStoreStatusService.Iface {

    private static Logger s_logger = LoggerFactory.getLogger(FileStoreStatusServiceHandler.class);

    /**
     * Stays at the int default 0 until start() runs after construction, and is -1 when the JVM
     * name carries no parsable PID.
     */
    private int m_pid;
    private final IFileStoreSettings m_fileStoreSettings;
    private final PropagationDataManager m_propagationDataManager;
    private final HostLocator m_hostLocator;

    @Autowired
    public FileStoreStatusServiceHandler(IFileStoreSettings fileStoreSettings,
                                         PropagationDataManager propagationDataManager,
                                         HostLocator hostLocator) {
        m_fileStoreSettings = fileStoreSettings;
        m_propagationDataManager = propagationDataManager;
        m_hostLocator = hostLocator;
    }

    @Override
    public FileStoreStatus getStatus() throws TException {
        try {
            // Read once so that getTransfersPending and getState iterate the same set reference.
            Set<String> fileTypes = m_propagationDataManager.getFileTypes();
            int transfersPending = getTransfersPending(fileTypes);
            GlobalSyncStatus syncStatus = getSyncStatus();
            return new FileStoreStatus(
                    getState(transfersPending, syncStatus, fileTypes),
                    syncStatus,
                    transfersPending,
                    m_pid);
        } catch (Exception e) {
            // Every failure, including the IllegalStateException that getState throws for an
            // unknown node state, ends here, so callers get a STATUS_NOT_AVAILABLE response
            // instead of a thrown TException.
            s_logger.warn("A problem was encountered while building file store status", e);
            return getFileStoreStatusUnavailable();
        }
    }

    protected FileStoreStatus getFileStoreStatusUnavailable() {
        // -1 in every field marks the values as unknown; getSyncStatus uses the same sentinel when
        // no sync status has been recorded.
        GlobalSyncStatus syncStatus = new GlobalSyncStatus(-1L, -1, -1, -1);
        return new FileStoreStatus(
                FileStoreNodeState.STATUS_NOT_AVAILABLE,
                syncStatus,
                -1,
                m_pid);
    }

    protected NodeState getNodeState() throws Exception {
        return m_hostLocator.getNodeState();
    }

    /**
     * Worked cases for a ReadWrite node: with timestamp -1 and three configured hosts the result
     * is ACTIVE_SYNCING before any fetching count; with pending 0 and 2 folders fetching it is
     * ACTIVE_SYNCING; with both counts 0 it is ACTIVE.
     */
    protected FileStoreNodeState getState(int pendingCount, GlobalSyncStatus syncStatus, Set<String> fileTypes) throws Exception {
        NodeState fsState = getNodeState();
        // A null state from the locator is reported without throwing, unlike an unrecognised
        // state.
        if (fsState == null) {
            s_logger.warn("Status not available from file store controller");
            return FileStoreNodeState.STATUS_NOT_AVAILABLE;
        } else if (NodeState.ReadWrite.equals(fsState)) {
            // If this hasn't ever synced yet, then it's still syncing
            if (syncStatus != null && syncStatus.getSyncTimestamp() == -1L && m_fileStoreSettings.getAllHosts().size() > 1) {
                // With a single configured host, timestamp -1 does not count as syncing and the
                // decision falls through to the counts below; a null syncStatus also skips this
                // check.
                return FileStoreNodeState.ACTIVE_SYNCING;
            }

            int fetchingCount = 0;
            // Count the folders currently being fetched
            for (String fileType: fileTypes) {
                List<FolderTransferInfo> folderList = m_propagationDataManager.getFoldersFetching(fileType);
                // A null list counts as zero folders, matching getTransfersPending.
                int countForFileType = folderList == null ? 0 : folderList.size();
                fetchingCount += countForFileType;
                s_logger.debug("FileStoreStatusServiceHandler::getState - " + fileType + ": " + countForFileType);
            }
            // Any folder pending or being fetched keeps the node ACTIVE_SYNCING.
            return (fetchingCount <= 0 && pendingCount <= 0) ? FileStoreNodeState.ACTIVE : FileStoreNodeState.ACTIVE_SYNCING;
        } else {
            // The three read-only states map one to one onto FileStoreNodeState values.
            switch (fsState) {
                case DecommissioningReadOnly:
                    return FileStoreNodeState.DECOMMISSIONING_READ_ONLY;
                case DecommissionedReadOnly:
                    return FileStoreNodeState.DECOMMISSIONED_READ_ONLY;
                case DecommissionFailedReadOnly:
                    return FileStoreNodeState.DECOMMISSION_FAILED_READ_ONLY;
                default:
                    // getStatus catches this and returns the unavailable status.
                    throw new IllegalStateException(String.format("Encountered unknown NodeState: %s", fsState));
            }

        }
    }

    /**
     * Sums the to-fetch lists over all file types and then adds the missing-folder count; for
     * example, type A with 2 folders, type B with a null list and 3 missing folders gives 5.
     */
    protected int getTransfersPending(Set<String> fileTypes) throws Exception {
        int pendingCount = 0;
        for (String fileType: fileTypes) {
            List<FolderTransferInfo> folderList = m_propagationDataManager.getFoldersToFetch(fileType);
            int countForFileType = folderList == null ? 0 : folderList.size();
            pendingCount += countForFileType;
            s_logger.debug("FileStoreStatusServiceHandler::getTransfersPending - " + fileType + ": " + countForFileType);
        }
        // Also count the missing folders, which are kept outside the per file type lists.
        pendingCount += m_propagationDataManager.getMissingFoldersCount();
        return pendingCount;
    }

    protected GlobalSyncStatus getSyncStatus() {
        // Sends a copy to the client to avoid later mutations
        GlobalSyncStatus syncStatus = m_propagationDataManager.getLatestSyncStatus();
        // Without a recorded status, the returned timestamp of -1 is what getState reads as never
        // having synced.
        return syncStatus == null ? new GlobalSyncStatus(-1L, -1, -1, -1) : copyGlobalSyncStatus(syncStatus);
    }

    /**
     * Creates a separate instance of GlobalSyncStatus that represents the current status, a
     * "snapshot" of its current values rather than the GlobalSyncStatus instance itself.
     * @param status The status to copy
     * @return A copy of the GlobalSyncStatus
     */
    public static GlobalSyncStatus copyGlobalSyncStatus(GlobalSyncStatus status) {
        return new GlobalSyncStatus(status.getSyncTimestamp(), status.getTotalFolders(), status.getFoldersSynced(), status.getFoldersFailed());
    }

    /*
     * Returns the process id of the current JVM process.
     */
    protected int getPID() {
        // Returns -1 when the JVM name cannot be parsed.
        return ProcessUtils.getJvmPid();
    }

    @PostConstruct
    public void start() {
        s_logger.info("Start");
        // Set here rather than in the constructor; responses built before this runs carry 0.
        m_pid = getPID();
    }

    @PreDestroy
    public void stop() {
        s_logger.info("Stop");
    }

}
