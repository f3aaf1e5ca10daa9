/*
 * Removes folders whose transfers the crawler reports as failed. run first walks the internal file
 * types from FileStorePath and then the configured types, trimmed. For each type,
 * reapFailedTransfers asks the crawler for the ids of failed transferring folders and deletes each
 * one through the reconciliation service.
 */
package com.elverel.tdfs.filestore.jobs;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The job which deletes the folders with failed transfers.
 *
 *
 */
@Service
public class FailedTransfersReaper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FailedTransfersReaper.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStoreCrawler m_fileStoreCrawler;
    private final FileReconciliationService m_fileReconciliationService;

    @Autowired
    public FailedTransfersReaper(IFileStoreSettings fileStoreSettings,
                                 FileStoreCrawler fileStoreCrawler,
                                 FileReconciliationService fileReconciliationService) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStoreCrawler = fileStoreCrawler;
        m_fileReconciliationService = fileReconciliationService;
    }

    /**
     * The entry point for the reaper job.
     */
    public void run() {
        S_LOGGER.debug("Failed Transfered Reaper job started.");

        // One try covers every type, so a throw for any type ends the run, and the types after it
        // wait for the next run.
        try {
            for (String fileType: FileStorePath.INTERNAL_FILETYPES) {
                reapFailedTransfers(fileType);
            }

            for (String fileType: m_fileStoreSettings.getFileTypes()) {
                reapFailedTransfers(fileType.trim());
            }
        }
        catch (Throwable ex) {
            S_LOGGER.error("Encountered a problem running the Failed Transfered Reaper.", ex);
        }

        S_LOGGER.debug("Failed Transfered Reaper job finished.");
    }

    /**
     * A null result means there is nothing to delete for this type. Each id is deleted under the
     * same file type it was found under, and a failed delete skips the remaining ids.
     */
    private void reapFailedTransfers(String fileType) throws Throwable {
        final Collection<String> failedFolderIds = m_fileStoreCrawler.getAllFailedTransferringFolders(fileType);
        if (failedFolderIds != null) {
            for (String folderId: failedFolderIds) {
                m_fileReconciliationService.deleteTransferringFolder(new FolderInfo(fileType, folderId));
                S_LOGGER.debug("Deleted failed transfer fileType={}, folderId={}", fileType, folderId);
            }
        }
    }
}
