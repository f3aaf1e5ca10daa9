/*
 * Sends folder status updates to the controller, each tagged with this node's host name and port,
 * which are read from the settings once at construction. Each report method passes one fixed
 * FolderStatus. Only the transferring report is throttled, by keeping the time of its last send in
 * this instance, so the throttle works per reporter object.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderStatus;

public class FolderStatusReporter {

    /**
     * Starts at zero, so the first transferring report of an instance is sent as soon as the
     * current time exceeds the interval.
     */
    private long m_lastTimeTransferringStatusReported = 0;
    private IFileStoreSettings m_fileStoreSettings;
    private FileStoreNodeInfo m_fsNodeInfo;
    private ControllerService m_controllerService;

    public FolderStatusReporter(IFileStoreSettings fileStoreSettings, ControllerService controllerService) {
        m_fileStoreSettings = fileStoreSettings;
        m_controllerService = controllerService;
        m_fsNodeInfo = new FileStoreNodeInfo(m_fileStoreSettings.getFileStoreHostName(), m_fileStoreSettings.getFileStorePort());
    }

    public void reportStable(FolderInfo folderInfo) throws Throwable {
        m_controllerService.reportFolderStatus(folderInfo, FolderStatus.Stable, m_fsNodeInfo);
    }

    public void reportCreatedOnLocalhost(FolderInfo folderInfo) throws Throwable {
        m_controllerService.reportFolderStatus(folderInfo, FolderStatus.CreatedOnHost, m_fsNodeInfo);
    }

    public void reportCreatedInSystem(FolderInfo folderInfo) throws Throwable {
        m_controllerService.reportFolderStatus(folderInfo, FolderStatus.CreatedInSystem, m_fsNodeInfo);
    }

    public void reportTransferring(FolderInfo folderInfo) throws Throwable {
        // With a 5000 ms interval and a last report at 10000, a call at 14000 is skipped and one
        // at 15001 is sent. The time is recorded only after the controller call returns, so a
        // failed report leaves the next call free to retry.
        if (System.currentTimeMillis() - m_lastTimeTransferringStatusReported > m_fileStoreSettings.getFileTransferReportIntervalMilliSeconds()) {
            m_controllerService.reportFolderStatus(folderInfo, FolderStatus.Transferring, m_fsNodeInfo);
            m_lastTimeTransferringStatusReported = System.currentTimeMillis();
        }
    }
}
