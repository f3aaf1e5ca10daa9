/*
 * Runs the reconciliation service's empty-folder reap for each configured file type, but only
 * while the empty-folders reaper setting is on; when it is off, run neither reaps nor logs.
 */
package com.elverel.tdfs.filestore.jobs;

import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmptyFoldersReaper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(EmptyFoldersReaper.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileReconciliationService m_fileReconciliationService;

    @Autowired
    public EmptyFoldersReaper(IFileStoreSettings fileStoreSettings, FileReconciliationService fileReconciliationService) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileReconciliationService = fileReconciliationService;
    }

    /**
     * The entry point for the reaper job.
     */
    public void run() {
        if (m_fileStoreSettings.isEmptyFoldersReaperEnabled()) {
            S_LOGGER.debug("Empty folders Reaper job started.");

            for (String fileType: m_fileStoreSettings.getFileTypes()) {
                try {
                    // Each type has its own catch, so a failure for one type is logged and the
                    // remaining types are still reaped. Types are trimmed before use.
                    m_fileReconciliationService.reapEmptyFolders(fileType.trim());
                }
                catch (Throwable ex) {
                    S_LOGGER.error("Encountered a problem running the empty folders Reaper. ", ex);
                }
            }

            S_LOGGER.debug("Empty folders Reaper job finished.");
        }
    }
}
