/*
 * Reconciles the folders of each configured file type against a list file placed in the
 * "ToReconcileWithExternalSource" area. For each trimmed type, run calls reconcile, which asks
 * getLatestValidFoldersFile for the newest eligible list of that type. reconcile then checks the
 * list's record count and hands the folder names and start time to the reconciliation service.
 * While the newest list is picked, the folders holding older eligible lists of that type are
 * deleted.
 */
package com.elverel.tdfs.filestore.jobs;

import com.google.common.base.Strings;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The job which reconciles the folders with an external source.
 *
 *
 */
@Service("FoldersReconciler")
public class FoldersReconciler {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FoldersReconciler.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStorePath m_fileStorePath;
    private final FileReconciliationService m_fileReconciliationService;
    private final FileStoreCrawler m_fileStoreCrawler;

    @Autowired
    public FoldersReconciler(IFileStoreSettings fileStoreSettings,
                             FileStorePath fileStorePath,
                             FileReconciliationService fileReconciliationService,
                             FileStoreCrawler fileStoreCrawler) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStorePath = fileStorePath;
        m_fileReconciliationService = fileReconciliationService;
        m_fileStoreCrawler = fileStoreCrawler;
    }

    /**
     * The entry point for the reconciler job.
     */
    public void run() {
        S_LOGGER.debug("Folder reconciliation started.");

        try {
            for (String fileType : m_fileStoreSettings.getFileTypes()) {
                try {
                    // Each type is caught separately, so a bad list for one type is logged and the
                    // remaining types still run.
                    reconcile(fileType.trim());
                } catch (Throwable t) {
                    S_LOGGER.error(String.format("Problem encountered reconciling folders for file type %s", fileType), t);
                }
			}

		} catch (Exception ex) {
		    // Reached only by failures outside the per-type calls, such as reading the file types.
		    S_LOGGER.error("Problem encountered running the Folders reconciliation.", ex);
        }

        finally {
            S_LOGGER.debug("Folder reconciliation finished.");
        }
    }

    /**
     * Only the newest eligible list file is used. Its folder is removed even when validation or
     * reconciliation fails, but not while reaps are held off.
     */
    private void reconcile(String fileType) throws Throwable {
        final FileInfo latestValidFoldersFileInfo = getLatestValidFoldersFile(fileType);
        if (latestValidFoldersFileInfo != null) {
            final String latestValidFoldersFile = m_fileStorePath.getFinalFilePath(latestValidFoldersFileInfo);

            try {
                final FolderList folderList = new FolderList(Paths.get(latestValidFoldersFile));
                if (folderList.getFolderNames().size() != folderList.getNumberOfRecords()) {
                    throw new IllegalArgumentException("The number of records in the file is incorrect");
                }
                m_fileReconciliationService.reconcileFolders(folderList.getFolderNames(), folderList.getStartTime(), fileType);
            } finally {
                // A list the hold-off stopped stays, so a later run reconciles it.
                if (m_fileStoreSettings.getHoldOffReapUntilTime() <= System.currentTimeMillis()) {
                    m_fileReconciliationService.deleteFolderUptoRoot(latestValidFoldersFileInfo.getFolderInfo());
                }
            }
        }
    }



    /* Across all local folders, return the latest valid file for the file type.
       Folders holding older files of that type are deleted.
    */
    private FileInfo getLatestValidFoldersFile(final String fileType) throws Throwable {
        final List<LocalFolderInfo> folders = m_fileStoreCrawler.getAllFolderData("ToReconcileWithExternalSource");
        // This uses the all-file hold-off interval, not the interval DeletedFoldersReaper applies
        // to its delete lists.
        long cutoffTime = System.currentTimeMillis() - m_fileStoreSettings.getAllFileHoldOffIntervalMilliSeconds();

        if (folders == null || folders.size() == 0)
            return null;

        long latestTime = 0;
        FileInfo latestValidFoldersFile = null;

        // Example: eligible lists of this type seen in order A=100, B=300, C=200 make A the best,
        // then B replaces it and A's folder is deleted, then C is not newer than 300 and its
        // folder is deleted; B is returned. A tie deletes the later folder, and since latestTime
        // starts at 0, a time of 0 or less never wins.
        for (int i = 0; i < folders.size(); i++) {
            LocalFolderInfo folderBeingParsed = folders.get(i);
            FolderInfo folderBeingParsedInfo = new FolderInfo("ToReconcileWithExternalSource", folderBeingParsed.folderId);

            File directory = new File(m_fileStorePath.getFinalFolderPath(folderBeingParsedInfo));
            File[] files = directory.listFiles();
            File fileChosenFromDirectory = null;
            // A folder that is gone or cannot be listed is passed over.
            if (files == null) {
                continue;
            }

            // Every entry except the first regular file is deleted, directories included; a failed
            // forceDelete throws and ends the scan for this type.
            for (File file: files) {
                if (fileChosenFromDirectory == null && file.isFile()) {
                    fileChosenFromDirectory = file;
                }
                else {
                    FileUtils.forceDelete(file);
                }
            }

            if (fileChosenFromDirectory != null && !FileUtils.isFileNewer(fileChosenFromDirectory, cutoffTime)) {
                FolderInfo folderToDelete = null;
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(fileChosenFromDirectory, "r")) {
                    // readLine turns each byte into one char. The first line must equal the type
                    // exactly, and the second must hold the generation time as a decimal long.
                    final String typeInFile = randomAccessFile.readLine();
                    if (!Strings.isNullOrEmpty(typeInFile) && typeInFile.compareTo(fileType) == 0) {
                        // A missing or non-numeric second line throws NumberFormatException, which
                        // leaves this method and is logged for the type by run.
                        long currentFileGenerationTimestamp = Long.parseLong(randomAccessFile.readLine());
                        if (currentFileGenerationTimestamp > latestTime) {
                            if (latestValidFoldersFile != null) {
                                folderToDelete = latestValidFoldersFile.getFolderInfo();
                            }
                            latestTime = currentFileGenerationTimestamp;
                            latestValidFoldersFile = new FileInfo(folderBeingParsedInfo, fileChosenFromDirectory.getName());
                        } else {
                            folderToDelete = folderBeingParsedInfo;
                        }
                    }
                }
                // The folder is deleted only after the try block has closed the file.
                if (folderToDelete != null) {
                    m_fileReconciliationService.deleteFolderUptoRoot(folderToDelete);
                }
            }
        }

		// Null when no folder held an eligible list of this type.
		return latestValidFoldersFile;
	}
}
