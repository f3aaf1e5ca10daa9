package com.elverel.tdfs.filestore.jobs;

import com.google.common.base.Strings;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.common.FolderListHelper;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.controller.TimeService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("StaleFoldersReaper")
public class StaleFoldersReaper {

  private static final Logger S_LOGGER = Logger.getLogger(StaleFoldersReaper.class);

  private final FileStoreSettings m_fileStoreSettings;
  private final FileStorePath m_fileStorePath;
  private final FileReconciliationService m_fileReconciliationService;
  private final FileStoreCrawler m_fileStoreCrawler;
  private final TimeService m_timeService;

  @Autowired
  public StaleFoldersReaper(FileStoreSettings fileStoreSettings,
                            FileStorePath fileStorePath,
                            FileReconciliationService fileReconciliationService,
                            FileStoreCrawler fileStoreCrawler,
                            TimeService timeService) {
    m_fileStoreSettings = fileStoreSettings;
    m_fileStorePath = fileStorePath;
    m_fileReconciliationService = fileReconciliationService;
    m_fileStoreCrawler = fileStoreCrawler;
    m_timeService = timeService;
  }

  /**
   * Executes this reaper
   */
  public void run() {
    if (S_LOGGER.isDebugEnabled()) {
      S_LOGGER.debug("Stale Folders Reaper started.");
    }

    try {
      List<String> fileTypes = m_fileStoreSettings.getFileTypes();

      for (String fileType : fileTypes) {
        try {
          // Names are trimmed, and each type is caught on its own so one failing type does not
          // stop the rest.
          reap(fileType.trim());
        } catch (Throwable t) {
          S_LOGGER.error(String.format("Problem encountered reaping folders for file type %s", fileType), t);
        }
      }
    } catch (Exception ex) {
      // Reached only when the file type list itself cannot be read or iterated.
      S_LOGGER.error("Problem encountered running the Stale Folders Reaper", ex);
    } finally {
      if (S_LOGGER.isDebugEnabled()) {
        S_LOGGER.debug("Stale Folders Reaper finished.");
      }
    }
  }

  /**
   * For each filetype, the reaper determines the latest valid allValidFolderIds file, and
   * removes all local folders that are not included in that file. The file that it chooses as
   * the latest valid allValidFolderIds file must not be newer than the configured hold-off
   * interval for allValidFolderIds files.
   */
  private void reap(String fileType) throws Throwable {
    FileInfo latestValidFoldersFileInfo = getLatestValidFoldersFile(fileType);

    if (latestValidFoldersFileInfo != null) {
      String latestValidFoldersFile = m_fileStorePath.getFinalFilePath(latestValidFoldersFileInfo);
      try {
        FolderList el = FolderListHelper.readFolderList(Paths.get(latestValidFoldersFile));
        // A count mismatch throws before anything is deleted, but the finally below still removes
        // the file's folder.
        if (el.getFolderNames().size() != el.getNumberOfRecords()) {
          throw new IllegalArgumentException("The number of records in the file is incorrect");
        }
        m_fileReconciliationService.deleteUnwantedFolders(el.getFolderNames(), el.getStartTime(), fileType);
      } finally {
      // Runs whether or not the file was readable or reconciliation succeeded.
      m_fileReconciliationService.deleteFolderUptoRoot(latestValidFoldersFileInfo.getFolderInfo());
      }
    }
  }

  /**
   * This is an important piece of logic. This will purge all needed folders. This needs to be accurate, as making
   * the wrong decision will cause data loss on the cluster. This code confirms that the allValidFolderIds
   * file found is the most recent file of the given type that is older than the configured hold-off interval.
   * It deletes older files, and all extra files that it doesn't need.
   *
   * @return The location of the allValidFolderIds file to choose, and null if none qualifies.
   */
  private FileInfo getLatestValidFoldersFile(String fileType)
            throws Throwable {
    List<LocalFolderInfo> folders = m_fileStoreCrawler.getAllFolderData("allValidFolderIds");
    // Only files last modified at or before this time qualify. Example: ZooKeeper time 10,000,000
    // and a hold-off of 3,600,000 give a cutoff of 6,400,000.
    final long cutoffTime =
            m_timeService.getTimeFromZookeeper() - m_fileStoreSettings.getAllFileHoldOffIntervalMilliSeconds();

    if ((folders == null) || (folders.size() == 0)) {
      return null;
    }

    // Starting at 0 means a file whose timestamp is 0 or less is never chosen, and its folder is
    // deleted as stale.
    long latestTime = 0;
    FileInfo latestValidFoldersFile = null;

    // Check each folder..
    for (int i = 0; i < folders.size(); i++) {
      LocalFolderInfo folderBeingParsed = folders.get(i);
      FolderInfo folderBeingParsedInfo = new FolderInfo("allValidFolderIds", folderBeingParsed.folderId);
      File directory = new File(m_fileStorePath.getFinalFolderPath(folderBeingParsedInfo));
      File[] files = directory.listFiles();
      // A folder that is gone or cannot be listed is passed over.
      if (files == null) {
        continue;
      }

      File fileChosenFromDirectory = null;
      // Only the first regular file is kept. Every later entry is deleted, and so is any
      // subdirectory, recursively, even one listed before a file. Listing order is not defined, so
      // which file survives is arbitrary.
      for (File file : files) {
        // Choose the first file in the directory if no file has been chosen already.
        if (fileChosenFromDirectory == null && file.isFile()) {
          fileChosenFromDirectory = file;
        } else {
          // We only need one file per folder. Delete all the others.
          FileUtils.forceDelete(file);
        }
      }
      // Files newer than the cutoff are skipped, and their folders stay for a later run.
      if (fileChosenFromDirectory != null && !FileUtils.isFileNewer(fileChosenFromDirectory, cutoffTime)) {
        FolderInfo folderToDelete = null;

        try(RandomAccessFile f = new RandomAccessFile(fileChosenFromDirectory, "r")) {
          String typeInFile = f.readLine();
          // A file whose first line names another type is neither chosen nor deleted. The second
          // line must parse as a long, or the exception ends this type's reap.
          if (!Strings.isNullOrEmpty(typeInFile) && typeInFile.compareTo(fileType) == 0) {
            long currentFileGenerationTimestamp = Long.parseLong(f.readLine());
            // Equal timestamps count as stale, so of two files with the same timestamp the first
            // one seen wins.
            if (currentFileGenerationTimestamp > latestTime) {
              if (latestValidFoldersFile != null) {
                // The previously chosen folder is superseded and deleted below.
                folderToDelete = latestValidFoldersFile.getFolderInfo();
              }
              latestTime = currentFileGenerationTimestamp;
              latestValidFoldersFile = new FileInfo(folderBeingParsedInfo, fileChosenFromDirectory.getName());
            } else {
              // Treat this file as stale. Delete the folder.
              folderToDelete = folderBeingParsedInfo;
            }
          }
        }
        // Delete the folder now, if necessary
        if (folderToDelete != null) {
          // Deletion waits until the reader is closed, since this folder can hold the file that
          // was open.
          m_fileReconciliationService.deleteFolderUptoRoot(folderToDelete);
        }
      }
    }
    // Null when no folder holds a qualifying file of this type.
    return latestValidFoldersFile;
  }
}
