/*
 * Sends the number of folders still left in the missing folders sync to the controller service,
 * tagged with this node's host name and port.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;

/**
 * Reports the progress of the missing folders sync job to the controller.
 *
 */
public class JobStatusReporter
{
    private IFileStoreSettings m_fileStoreSettings;
    private FileStoreNodeInfo  m_fsNodeInfo;
    private ControllerService  m_controllerService;

    public JobStatusReporter(IFileStoreSettings fileStoreSettings, ControllerService controllerService)
    {
        m_fileStoreSettings = fileStoreSettings;
        m_controllerService = controllerService;
        // The node info is built once from the settings here, so a host name or port changed in
        // the settings later does not show up in reports.
        m_fsNodeInfo = new FileStoreNodeInfo(m_fileStoreSettings.getFileStoreHostName(),
            m_fileStoreSettings.getFileStorePort());
    }

    public void reportMissingFoldersSyncJobStatus(int remainingCount)
    {
        m_controllerService.reportMissingFoldersSyncRemaining(remainingCount, m_fsNodeInfo);
    }
}
