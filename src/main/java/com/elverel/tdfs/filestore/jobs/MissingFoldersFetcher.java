/*
 * Scans the folders stored under the "ToFetchFolderIds" type for list files that are old enough to
 * use, groups them by the data type written on each file's first line, and has the reconciliation
 * service fetch the folders each list names. run drives the job: it skips read-only hosts, stores
 * a reset sync status with the propagation data manager, builds the type-to-files multimap,
 * fetches each type and folds each type's result into one aggregate status. Only FULL lists add to
 * that status, and if the aggregate timestamp is still -1 at the end, the status read before the
 * reset is stored back when there was one.
 */
package com.elverel.tdfs.filestore.jobs;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Files;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ListType;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MissingFoldersFetcher")
public class MissingFoldersFetcher {

  private static final Logger S_LOGGER = LoggerFactory.getLogger(MissingFoldersFetcher.class);

  private final IFileStoreSettings m_fileStoreSettings;
  private final FileStorePath m_fileStorePath;
  private final FileReconciliationService m_fileReconciliationService;
  private final HostLocator m_hostLocator;
  private final FileStoreCrawler m_fileStoreCrawler;
  private final PropagationDataManager m_propagationDataManager;

  @Autowired
  public MissingFoldersFetcher(IFileStoreSettings fileStoreSettings,
                               FileStorePath fileStorePath,
                               FileReconciliationService fileReconciliationService,
                               HostLocator hostLocator,
                               FileStoreCrawler fileStoreCrawler,
                               PropagationDataManager propagationDataManager) {
    m_fileStoreSettings = fileStoreSettings;
    m_fileStorePath = fileStorePath;
    m_fileReconciliationService = fileReconciliationService;
    m_hostLocator = hostLocator;
    m_fileStoreCrawler = fileStoreCrawler;
    m_propagationDataManager = propagationDataManager;
  }

  /**
   * Skips read-only hosts. An exception thrown after the sync status is reset leaves (-1,0,0,0)
   * stored, and the earlier status is not put back.
   */
  public void run() {
    S_LOGGER.debug("Missing Folders Fetcher job started.");
    try {
      // The read-only check runs before the status is read or reset, so a skipped run leaves the
      // stored status exactly as it was.
      if (m_hostLocator.isHostReadOnly()) {
        S_LOGGER.debug("Missing Folders Fetcher job skipping as the host is in one of the " +
                "readonly states.");
        return;
      }

      // Get an existing value of sync status, it is required later
      GlobalSyncStatus existingSyncStatus = m_propagationDataManager.getLatestSyncStatus();

      // Discard the existing sync status before running the job to prevent
      // contabilization of the previous results during this run
      GlobalSyncStatus globalSyncStatus = new GlobalSyncStatus(-1, 0, 0, 0);
      // The object just stored is also the starting value of the aggregation, and its -1 timestamp
      // is the marker tested at the end for "no full list contributed".
      m_propagationDataManager.setLatestSyncStatus(globalSyncStatus);

      //Returns a multi-map of data file type to collection of FileInfos
      Multimap<String, FileInfo> missingData = getMissingDataFileList();

      // getMissingDataFileList returns null when no folders exist and an empty map when folders
      // exist but none qualify; both cases take the else branch.
      if (missingData != null && !missingData.isEmpty()) {
        //for each type of file stored in "ToFetchFolderIds"
        for (String fileType : missingData.keySet()) {

          //Get the collection of fileInfo of that type
          Collection<FileInfo> missingFiles = missingData.get(fileType);

          // Only the argument is trimmed, so keys such as "x" and "x " stay separate and are
          // fetched in separate passes; fetch returns null when no FULL list was read, and
          // aggregateStatus then keeps the current status.
          GlobalSyncStatus statusForType = fetch(fileType.trim(), missingFiles);

          // Update global status with data found for this file type
          globalSyncStatus = aggregateStatus(globalSyncStatus, statusForType);
        }
      } else {
        S_LOGGER.debug("Missing Folders Fetcher job skipping as there was no missing data found.");
      }

      // Do not update the sync status if no full sync list
      // was processed, and restore previous sync status data
      // if it existed
      if (existingSyncStatus != null && globalSyncStatus.getSyncTimestamp() == -1) {
        // This restores the old status only when there was one; otherwise the reset (-1,0,0,0) set
        // before the fetch stays in place through the else branch.
        m_propagationDataManager.setLatestSyncStatus(existingSyncStatus);
      } else {
        // Example: types reporting (100,10,8,2) and (250,5,5,0) on top of (-1,0,0,0) store
        // (250,15,13,2).
        m_propagationDataManager.setLatestSyncStatus(globalSyncStatus);
      }

    } catch (Exception ex) {
      // The exception is logged and not rethrown, so the caller sees a normal return and the
      // finishing debug line still runs.
      S_LOGGER.error("Encountered a problem running the Missing Folders Fetcher.",
              ex);
    }

    S_LOGGER.debug("Missing Folders Fetcher job finished.");
  }

  /**
   * Picks one list file per folder, deletes that folder's other entries, skips files changed after
   * the hold-off cutoff, and keys each remaining file by its first line. Any exception from
   * deleting or reading leaves this method and ends the whole run in run's catch.
   */
  private Multimap<String, FileInfo> getMissingDataFileList() throws Exception {
    List<LocalFolderInfo> folders =
        m_fileStoreCrawler.getAllFolderData("ToFetchFolderIds");

    // only deal with files that are older than some_file_holdoff_interval
    long datedBefore = System.currentTimeMillis() -
            m_fileStoreSettings.getSomeFileHoldOffIntervalMilliSeconds();

    // Example: with a hold-off of 60000 ms at now = 1,000,000, only files last modified at or
    // before 940,000 are used.
    if (folders == null || folders.isEmpty()) {
      return null;
    }

    // HashMultimap holds a set of values per key, so an equal FileInfo added twice under one type
    // is kept once.
    Multimap<String, FileInfo> missingData = HashMultimap.create();
    for (LocalFolderInfo folderBeingParsed : folders) {
      File directory = new File(m_fileStorePath.getFinalFolderPath(new FolderInfo("ToFetchFolderIds", folderBeingParsed.folderId)));
      File[] files = directory.listFiles();
      // listFiles returns null when the path is not a directory or cannot be read, so such folders
      // are skipped with no error.
      if (files == null || files.length == 0) {
        continue;
      }
      if (files.length > 1) {
        S_LOGGER.warn("more than one file for " + folderBeingParsed.folderId);
      }

      // keep the first regular file and delete everything else
      File chosenFile = null;
      // listFiles gives no guaranteed order, so "first" is whichever regular file the platform
      // lists first; every directory, and every entry after the chosen file, is force-deleted,
      // directories recursively.
      for (File file : files) {
        if (chosenFile == null && file.isFile()) {
          chosenFile = file;
        } else {
          FileUtils.forceDelete(file);
        }
      }

      // still no file found
      if (chosenFile == null) {
        continue;
      }

      // A file that is too new is left in place for a later run, though the other entries in its
      // folder have already been deleted by now.
      if (FileUtils.isFileNewer(chosenFile, datedBefore)) {
        continue;
      }

      // the first line of the file holds the type of missing data
      String typeInFile = Files.asCharSource(
              chosenFile, Charset.defaultCharset()).readFirstLine();

      // An empty file gives a null first line and is skipped but not deleted; the line is not
      // trimmed here, so any surrounding spaces become part of the key.
      if (typeInFile == null || typeInFile.isEmpty()) {
        continue;
      }
      FolderInfo folderInfo = new FolderInfo("ToFetchFolderIds",
              folderBeingParsed.getFolderId());
      // The FileInfo records the folder and file name so fetch can rebuild the list file's path
      // through getFinalFilePath.
      FileInfo fileInfo = new FileInfo(folderInfo, chosenFile.getName());
      missingData.put(typeInFile, fileInfo);
    }
    return missingData;
  }

  /**
   * Reads each list file, has the reconciliation service fetch the folders it names, and then
   * deletes the list's folder. Of the FULL lists, the one with the latest start time sets the
   * returned status, or null when there is none. Example: a FULL list starting at 500 with 20
   * records and 3 failures gives (500,20,17,3), and a later FULL list starting at 400 changes
   * nothing here though its folders are still fetched.
   */
  private GlobalSyncStatus fetch(String fileType,
                                 Collection<FileInfo> missingFolders) {
    if (missingFolders == null || missingFolders.isEmpty()) {
      return null;
    }

    GlobalSyncStatus status = null;

    // The local folder list is read once per type and reused for every list, so folders fetched
    // earlier in this loop do not appear in it.
    List<LocalFolderInfo> existingFolders = m_fileStoreCrawler.getAllFolderData(fileType);

    for (FileInfo missingFolder : missingFolders) {
      String folderListFile = m_fileStorePath.getFinalFilePath(missingFolder);

      // Each list has its own try, so one bad list is logged and the loop goes on with the rest.
      try {
        FolderList folderList = new FolderList(Paths.get(folderListFile));

        int failures = m_fileReconciliationService.fetchMissingFolders(folderList.getFolderNames(),
                fileType,
                existingFolders);

        // Only use full sync lists for contabilization of global sync status
        if (folderList.getListType() == ListType.FULL) {

          if (status == null || folderList.getStartTime() > status.getSyncTimestamp()) {

            status = new GlobalSyncStatus(folderList.getStartTime(),
                    (int) folderList.getNumberOfRecords(),
                    (int) folderList.getNumberOfRecords() - failures,
                    failures);
          }
        }

        // Deletion comes last, so a list whose reading or fetch threw stays on disk and is tried
        // again on a later run.
        m_fileReconciliationService.deleteFolderUptoRoot(missingFolder.getFolderInfo());
      } catch (Exception e) {
        S_LOGGER.error("Problem encountered processing missing folders file " + folderListFile, e);
      }
    }

    return status;
  }

  /**
   * Keeps the later of the two timestamps and adds up the three counts. Example: (-1,0,0,0) with
   * (500,20,17,3) gives (500,20,17,3).
   */
  private GlobalSyncStatus aggregateStatus(GlobalSyncStatus curStatus, GlobalSyncStatus newStatus) {
    if (newStatus == null) {
      return curStatus;
    }

    return new GlobalSyncStatus(
            newStatus.getSyncTimestamp() > curStatus.getSyncTimestamp() ?
                    newStatus.getSyncTimestamp() :
                    curStatus.getSyncTimestamp(),
            curStatus.getTotalFolders() + newStatus.getTotalFolders(),
            curStatus.getFoldersSynced() + newStatus.getFoldersSynced(),
            curStatus.getFoldersFailed() + newStatus.getFoldersFailed()
    );
  }
}
