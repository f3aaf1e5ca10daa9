/*
 * Deletes the folders named in list files that sit in the "ToDeleteFolderIds" area of the store,
 * one configured file type at a time. run does nothing on a read-only host. Otherwise it hands
 * each type to reap, which asks getReapingFileList for the list files that are old enough and
 * carry that type on their first line. Each folder id in a list is deleted unless
 * canFolderBeReaped reports a hold-off, and the list's own folder is then removed.
 */
package com.elverel.tdfs.filestore.jobs;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The job which deletes the folders with deleted folder ids from the file store.
 *
 *
 */
@Service("DeletedFoldersReaper")
public class DeletedFoldersReaper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(DeletedFoldersReaper.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStorePath m_fileStorePath;
    private final FileReconciliationService m_fileReconciliationService;
    private final HostLocator m_hostLocator;
    private final FileStoreCrawler m_fileStoreCrawler;

    @Autowired
    public DeletedFoldersReaper(IFileStoreSettings fileStoreSettings,
                                FileStorePath fileStorePath,
                                FileReconciliationService fileReconciliationService,
                                HostLocator hostLocator,
                                FileStoreCrawler fileStoreCrawler) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStorePath = fileStorePath;
        m_fileReconciliationService = fileReconciliationService;
        m_hostLocator = hostLocator;
        m_fileStoreCrawler = fileStoreCrawler;
    }

    /**
     * The entry point for the reaper job.
     */
    public void run() {
        S_LOGGER.debug("Deleted Folders Reaper job started.");

        try {
            // On a read-only host nothing is deleted, and every list file stays for a later run.
            if(m_hostLocator.isHostReadOnly()) {
                S_LOGGER.debug("Deleted Folders Reaper job skipping as the host is in one of the readonly states.");
            } else {
                // Each type string is passed as it is configured and is later compared exactly
                // with a list file's first line.
                m_fileStoreSettings.getFileTypes().forEach(this::reap);
            }
        }
        catch (Exception ex) {
            S_LOGGER.error("Encountered a problem running the Deleted Folders Reaper.", ex);
        }

        S_LOGGER.debug("Deleted Folders Reaper job finished.");
    }

    /**
     * For one file type, reads each eligible list file and deletes the folders it names. The
     * list's own folder is then removed, unless the hold-off kept a folder of it.
     */
    private void reap(final String fileType) {
        try {
            final List<FileInfo> reapingFileInfos = getReapingFileList(fileType);
            if (reapingFileInfos != null) {
                for (FileInfo reapingFileInfo : reapingFileInfos) {
                    final String reapingFile = m_fileStorePath.getFinalFilePath(reapingFileInfo);
                    boolean heldOff = false;

                    try {
                        final FolderList folderList = new FolderList(Paths.get(reapingFile));
                        // A list whose stated record count differs from the names read is rejected
                        // before any folder is deleted; heldOff is still false, so the finally
                        // block removes that list too.
                        if (folderList.getFolderNames().size() != folderList.getNumberOfRecords())
                            throw new IllegalArgumentException("The number of records in the file is incorrect");

                        for (String folderId : folderList.getFolderNames()) {
                            // The hold-off is checked for each id, so within one list early ids
                            // can be held off while later ids are deleted once the hold-off time
                            // passes; one held-off id keeps the whole list.
                            if (canFolderBeReaped(folderId)) {
                                m_fileReconciliationService.deleteFolder(new FolderInfo(fileType, folderId));
                            } else {
                                heldOff = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        S_LOGGER.error(String.format("Problem encountered processing reap folders file %s", reapingFile), e);
                    }
                    finally {
                        // Runs on success and on failure. A list whose folders the hold-off
                        // skipped stays, so a later run reaps them.
                        if (!heldOff) {
                            m_fileReconciliationService.deleteFolderUptoRoot(reapingFileInfo.getFolderInfo());
                        }
                    }
                }
            }
        }
        catch (Throwable ex) {
            S_LOGGER.error(String.format("Encountered a problem reaping folders for type %s", fileType), ex);
        }
    }

    /**
     * Returns null when the crawler finds no list folders, otherwise a possibly empty list. In
     * each folder the first regular file that listFiles yields is kept, and every other entry,
     * files and subdirectories alike, is deleted, so listing order decides which file survives.
     */
    private List<FileInfo> getReapingFileList(final String fileType) throws Exception {
        final List<LocalFolderInfo> folders = m_fileStoreCrawler.getAllFolderData("ToDeleteFolderIds");
        // Example: with an interval of 60000 ms at time 1000000 the cutoff is 940000; a file last
        // modified at 950000 counts as newer and waits, while one modified at 940000 qualifies.
        long cutoffTime = System.currentTimeMillis() - m_fileStoreSettings.getSomeFileHoldOffIntervalMilliSeconds();

        if (folders == null || folders.size() == 0)
            return null;

        List<FileInfo> reapingDataFileList = new ArrayList<>();
        for (int i = 0; i < folders.size(); i++) {
            LocalFolderInfo folderBeingParsed = folders.get(i);
            File directory =
                new File(m_fileStorePath.getFinalFolderPath(new FolderInfo("ToDeleteFolderIds", folderBeingParsed.folderId)));
            File[] files = directory.listFiles();
            File chosenFile = null;
            // A folder that is gone or cannot be listed is passed over.
            if (files == null) {
                continue;
            }

            for (File file : files) {
                if (chosenFile == null && file.isFile()) {
                    chosenFile = file;
                }
                else {
                    // forceDelete throws if it cannot delete, which ends this type's scan through
                    // reap's outer catch.
                    FileUtils.forceDelete(file);
                }
            }

            if (chosenFile != null && !FileUtils.isFileNewer(chosenFile, cutoffTime)) {
                // The first line is read with the platform default charset, and compareTo == 0
                // means an exact, case-sensitive match.
                final String typeInFile = Files.asCharSource(chosenFile, Charset.defaultCharset()).readFirstLine();
                if (!Strings.isNullOrEmpty(typeInFile) && typeInFile.compareTo(fileType) == 0) {
                    // A file of another type is not added and stays in place, so the pass for its
                    // own type can pick it up.
                    reapingDataFileList.add(new FileInfo(new FolderInfo("ToDeleteFolderIds", folderBeingParsed.getFolderId()),
                        chosenFile.getName()));
                }
            }
        }

        return reapingDataFileList;
    }

    /**
     * Determines if the folder can be reaped or not.
     *
     * @param folderIdToReap the folder id to reap
     *
     * @return true if the folder can be reaped, otherwise false
     */
    private boolean canFolderBeReaped(String folderIdToReap) {
        // The comparison is strict: with a hold-off-until time 5000 ms ahead, every id returns
        // false, and from that exact millisecond on ids are reaped again.
        if (m_fileStoreSettings.getHoldOffReapUntilTime() > System.currentTimeMillis()) {
            S_LOGGER.info("Not reaping folder " + folderIdToReap +
                " as asked to hold off until " + new Date(m_fileStoreSettings.getHoldOffReapUntilTime()).toString());
            return false;
        }
        return true;
    }
}
