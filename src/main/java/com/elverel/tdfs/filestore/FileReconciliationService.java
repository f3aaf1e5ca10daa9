package com.elverel.tdfs.filestore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.filehandlecache.FileHandleCache;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service responsible for reconciling information between local filesystem, remote filesystem, and controller
 */
@Component
public class FileReconciliationService {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileReconciliationService.class);

    /**
     * Counts retries after the first attempt. Each empty-folder read or delete therefore runs at
     * most three times, 5 seconds apart.
     */
    private static final int S_REAP_EMPTY_FOLDER_MAX_RETRIES = 2;

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStorePath m_fileStorePath;
    private final FileStoreCrawler m_fileStoreCrawler;
    private final ControllerService m_controllerService;
    private final HostLocator m_hostLocator;

    /**
     * Keyed by (file type, folder id). It holds at most 1000 entries, each for 24 hours after
     * write, so an evicted key logs its lost-folder error again on the next miss.
     */
    private final Cache<Pair<String, String>, Boolean> m_missingDataCache;
    private final FileHandleCache m_fileHandleCache;


    // Allow the thrift method call for RemoteFileAccess to be mocked out when testing
    private Function<FileStoreNodeInfo, FileStoreServiceProvider> m_providerFactory;

    @Autowired
    public FileReconciliationService(IFileStoreSettings fileStoreSettings,
                                     FileStorePath fileStorePath,
                                     FileStoreCrawler fileStoreCrawler,
                                     ControllerService controllerService,
                                     HostLocator hostLocator,
                                     FileHandleCache fileHandleCache)
    {
        m_fileStorePath = fileStorePath;
        m_fileStoreSettings = fileStoreSettings;
        m_fileStoreCrawler = fileStoreCrawler;
        m_controllerService = controllerService;
        m_hostLocator = hostLocator;
        m_fileHandleCache = fileHandleCache;

        // Allow the FSProvider to be mocked out during testing
        m_providerFactory = (fileStoreNodeInfo) -> {
            // Connection failures are rethrown unchecked, with the TTransportException as the
            // cause; getFolder then moves on to the next host.
            try {
                return new FileStoreServiceProvider(fileStoreNodeInfo);
            }
            catch (TTransportException ex) {
                throw new RuntimeException(ex);
            }
        };

        // This cache is used to suppress unimportant errors that are scheduled
        // to be retried and may spam the logs unnecessarily if this condition
        // is not met immediately, but rather over time.
        // This cache will hold the key for 24 hours before the error messages
        // are logged again.
        this.m_missingDataCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterWrite(24, TimeUnit.HOURS)
                .build();
    }

    /**
     * Fetch folders marked as to be fetched from remote hosts.
     */
    public void getScheduledFolders(String fileType) throws Throwable {

        // Drains the controller's queue in batches and stops only when the controller returns null
        // or an empty list. A folder whose fetch throws is logged and the rest of the batch still
        // runs.
        List<FolderInfo> foldersToGet = null;
        do {
            foldersToGet = m_controllerService.getFoldersToFetch(fileType);

            if (foldersToGet != null) {
                for (FolderInfo fInfo : foldersToGet) {
                    try {
                        getFolder(fInfo);
                    }
                    catch (Throwable t) {
                        S_LOGGER.warn("Unable to fetch folder (id="+fInfo.getFolderId()+", type="+fInfo.getFileType()+")", t);
                    }
                }
            }
        }
        while(foldersToGet != null && foldersToGet.size() > 0);
    }

    /**
     * Downloads each file into the transferring folder, opening one provider connection per file,
     * then moves the whole folder to its final location. Hosts are tried in the controller's
     * order. After a TException the next host resumes at the same file index. Lost-folder cases
     * are logged and return without throwing.
     */
    private void getFolder(FolderInfo fInfo) throws Throwable {

        // Wrap the main guts of this in a try-finally so that we can
        // ensure we report the folder's state always
        FolderStatusReporter statusReporter = new FolderStatusReporter(m_fileStoreSettings, m_controllerService);
        try {
            String finalFolderLocation = m_fileStorePath.getFinalFolderPath(fInfo);
            String transferringFolderLocation = m_fileStorePath.getTransferringFolderPath(fInfo);
            Path finalFolderPath = Paths.get(finalFolderLocation);
            List<FileInfo> filesToFetchInThisFolder = null;
            int fileBeingFetchedIndex = 0;

            // Returns when the final folder exists or its existence cannot be determined, because
            // notExists is true only when absence is confirmed.
            if (!Files.notExists(finalFolderPath)) {
                return;
            }

            S_LOGGER.info("Start downloading folder {} for type {}", fInfo.getFolderId(), fInfo.getFileType());

            List<FileStoreNodeInfo> hostsToGetFolderFrom = m_controllerService.getNodesToFetchFolderFrom(fInfo);
            if (hostsToGetFolderFrom == null || hostsToGetFolderFrom.size() == 0) {
                Pair<String, String> pair = new ImmutablePair(fInfo.fileType, fInfo.getFolderId());
                Boolean alreadySeen = m_missingDataCache.getIfPresent(pair);
                if (alreadySeen == null) {
                    S_LOGGER.error("No other hosts found to get the data from. This may indicate a lost folder. "
                            + "Suppressing error for 24 hours. (id=" + fInfo.getFolderId() + ", type=" + fInfo.getFileType() + ")");
                    m_missingDataCache.put(pair, true);
                }
                return;
            }

            // The manifest comes from the first host that returns a non-empty one and is reused
            // for every later host, so those hosts are assumed to list the same files in the same
            // order.
            int hostToFetchFromIndex = 0;
            do {
                FileStoreNodeInfo hostToFetchFrom = hostsToGetFolderFrom.get(hostToFetchFromIndex);

                try (FileStoreServiceProvider fsProvider = m_providerFactory.apply(hostToFetchFrom)) {
                    if (filesToFetchInThisFolder == null || filesToFetchInThisFolder.size() == 0) {
                        filesToFetchInThisFolder = fsProvider.getFolderManifest(fInfo);
                    }

                    // A host with an empty manifest is treated like a failed host.
                    if (filesToFetchInThisFolder == null || filesToFetchInThisFolder.size() == 0) {
                        hostToFetchFromIndex++;
                        continue;
                    }

                    FileInfo fileToFetch = filesToFetchInThisFolder.get(fileBeingFetchedIndex);
                    // The offset is not kept across attempts, so a file interrupted on one host is
                    // read again from 0 on the next.
                    long locationInFile = 0;
                    String tempFileLocation = m_fileStorePath.getTransferringFilePath(fileToFetch);
                    RandomAccessFile fileToWrite = null;

                    try {
                        fileToWrite = m_fileHandleCache.borrowFileHandleForWrite(fInfo, tempFileLocation);
                        while(true) {
                            // Reported before every chunk, not once per file.
                            statusReporter.reportTransferring(fInfo);
                            RemoteFileChunk chunk = fsProvider.receiveFileChunkFromServer(fileToFetch, locationInFile, (int)m_fileStoreSettings.getDownloadChunkSizeInBytes());
                            // Seeks to the offset the server reports in the chunk rather than the
                            // one requested.
                            fileToWrite.seek(chunk.locationInFile);
                            fileToWrite.write(chunk.getDataBuffer(), 0, chunk.getBytesInBuffer());

                            // A zero bytesLeft marks this file's last chunk. The outer loop then
                            // opens a new connection for the next file.
                            if (chunk.bytesLeft == 0) {
                                fileBeingFetchedIndex++;
                                break;
                            }

                            // Example: with 1,048,576-byte chunks, a 2,500,000-byte file is read
                            // at offsets 0, 1,048,576 and 2,097,152. The last chunk carries
                            // 402,848 bytes with bytesLeft 0.
                            locationInFile += chunk.getBytesInBuffer();
                        }
                    } finally {
                        // The handle goes back to the cache even when a write or the transfer
                        // fails.
                        if(null != fileToWrite) {
                            m_fileHandleCache.returnFileHandleForWrite(tempFileLocation, fileToWrite);
                        }
                    }
                }
                catch (TException tex) {
                    // Try the next host
                    hostToFetchFromIndex++;
                }
                catch (RuntimeException rex) {
                    // A host that could not be connected to: try the next host
                    if (!(rex.getCause() instanceof TTransportException)) {
                        throw rex;
                    }
                    hostToFetchFromIndex++;
                }
            } while (hostToFetchFromIndex < hostsToGetFolderFrom.size() &&
                    (filesToFetchInThisFolder == null || filesToFetchInThisFolder.size() == 0 || fileBeingFetchedIndex < filesToFetchInThisFolder.size()));

            // Running past the last host means every host either failed or had no files. The
            // transferring folder is left as it is.
            if (hostToFetchFromIndex >= hostsToGetFolderFrom.size()) {
                Pair<String, String> pair = new ImmutablePair(fInfo.fileType, fInfo.getFolderId());
                Boolean alreadySeen = m_missingDataCache.getIfPresent(pair);
                if (alreadySeen == null) {
                    S_LOGGER.error("Unable to fetch data from any other host. This may indicate a lost folder. "
                            + "Suppressing error for 24 hours. (id=" + fInfo.getFolderId() + ", type=" + fInfo.getFileType() + ")");
                    m_missingDataCache.put(pair, true);
                }
                return;
            }

            if (filesToFetchInThisFolder == null || filesToFetchInThisFolder.size() == 0) {
                S_LOGGER.error("Folder contains no files to transfer (id="+fInfo.getFolderId()+", type="+fInfo.getFileType()+")");
                return;
            }

            // Flush file cache handles if there are any for the folder and move directory
            m_fileHandleCache.evictFileHandlesForFolder(fInfo);

            // Cached write handles for this folder are evicted first, so none still refers to a
            // file under the transferring path when it is renamed.
            com.google.common.io.Files.move(new File(transferringFolderLocation), new File(finalFolderLocation));

            S_LOGGER.info("Finished downloading folder {} for type {}", fInfo.getFolderId(), fInfo.getFileType());
        }
        finally {
            // Runs on every exit, including the early returns for an existing folder or no hosts,
            // so each call ends by reporting the folder stable.
            statusReporter.reportStable(fInfo);
        }
    }

    /**
     * Deletes all folders that are present locally and not present in the valid list and sync's remotely all foldersIds that are not present locally.
     * @param validFolders list of valid folders that need to be present on this filestore
     * @param listGenerationTimestamp time the valid list was generated; local folders modified after this minus the reap holdoff interval are kept
     * @return number of local folders that were deleted
     */
    public int reconcileFolders(List<String> validFolders, long listGenerationTimestamp, String fileType) throws Throwable {
        // Both lists are sorted in place, so the caller's validFolders is reordered.
        List<LocalFolderInfo> existingFolders = m_fileStoreCrawler.getAllFolderData(fileType);
        // Example: a list generated at 10,000,000 ms with a 3,600,000 ms holdoff gives a cutoff of
        // 6,400,000. Extra local folders modified at or after that are kept.
        long cutoffTime = listGenerationTimestamp - m_fileStoreSettings.getFolderReapHoldoffIntervalMilliSeconds();
        int deletedCount = 0;
        int curExisting = 0;
        int maxExisting = existingFolders.size();
        int curValid = 0;
        int maxValid = validFolders.size();

        S_LOGGER.info("Considering {} local folders against {} folders from the valid list", maxExisting, maxValid);

        // Sort existingFolders on folderId so that current state is consistent with the valid folders list.
        existingFolders.sort(Comparator.comparing(LocalFolderInfo::getFolderId));
        // Valid folders are initially unsorted. The codebase has presumed this list to be sorted.
        validFolders.sort(String::compareTo);

        // Using a typical merge algorithm, will diff local folderIds with valid folderIds to make sure that local folders are in sync with expected valid folders
        // In the case of missing folderIds locally, initiate pulling down folderIds from other fileStores
        // In the case of extra folderIds locally, infer from it that the folder is not needed and that it should be deleted
        while ((curExisting < maxExisting || curValid < maxValid) && !checkForReapStop()) {
            // Once one list is exhausted, comp forces the other side. Leftover local folders take
            // the delete branch and leftover valid ids take the fetch branch.
            LocalFolderInfo existing = (curExisting < maxExisting ? existingFolders.get(curExisting) : null);
            String valid = (curValid < maxValid ? validFolders.get(curValid) : null);

            int comp = (existing == null) ? 1 :
                    (valid == null) ? -1 :
                            existing.getFolderId().compareTo(valid);

            if (comp < 0) {
                // Local folder is missing from controller's view of the world; delete unless it's been touched recently
                FolderInfo fInfo = new FolderInfo(fileType, existing.getFolderId());
                try {
                    String finalFolderPath = m_fileStorePath.getFinalFolderPath(fInfo);
                    if (existing.lastModifiedTimestamp >= cutoffTime) {
                        S_LOGGER.info("Skipped too recent folderId '" + fInfo.getFolderId() + "' of type '" + fInfo.getFileType() + "'");
                    } else if (isFolderInUse(finalFolderPath)) {
                        S_LOGGER.info("Skipped in use folderId '" + fInfo.getFolderId() + "' of type '" + fInfo.getFileType() + "'");
                    } else {
                        deleteFolder(fInfo);
                        deletedCount++;
                    }
                } catch (Throwable e) {
                    S_LOGGER.error("Failed to delete folderId '{}' of type '{}'", fInfo.getFolderId(), fInfo.getFileType(), e);
                }
                curExisting++;
            } else if (comp > 0) {
                // Controller says this folder is valid and we're missing it locally; fetch it
                FolderInfo fInfo = new FolderInfo(fileType, valid);
                try {
                    // A read-only host still deletes extra folders above but never fetches missing
                    // ones.
                    if(m_hostLocator.isHostReadOnly()) {
                        S_LOGGER.debug("Skipping fetching as the host is in one of the readonly states.");
                    } else {
                        getFolder(fInfo);
                    }
                } catch (Throwable e) {
                    S_LOGGER.error("Failed to fetch folderId '{}' of type '{}'", fInfo.getFolderId(), fInfo.getFileType(), e);
                }
                curValid++;
            } else {
                // In the case where (comp == 0) we have the local folder and the controller knows about it
                curExisting++;
                curValid++;
            }
        }

        return deletedCount;
    }

    /**
     * Only an empty folder can count as in use, and only if it was modified within the in-use
     * holdoff. Example: with a 600,000 ms holdoff, an empty folder modified five minutes ago is in
     * use, and one modified fifteen minutes ago is not.
     */
    private boolean isFolderInUse(String path) throws IOException {
        File dir = new File(path);
        try (DirectoryStream<Path> contents = Files.newDirectoryStream(dir.toPath())) {
            // See if directory is empty
            Iterator<Path> files = contents.iterator();
            if (files.hasNext()) {
                // directory is not empty -> not treated as in use
                return false;
            } else {
                // Folder is empty. Supposing it was created recently it is likely that it is now being
                // used. If the folder is not newer than the given delta in milliseconds, non-strict
                // assumption is that it is not being used.
                return FileUtils.isFileNewer(dir, System.currentTimeMillis() - m_fileStoreSettings.getInUseFolderReapHoldoffIntervalMilliSeconds());
            }
        }
    }

    /**
     * Delete a folder.
     *
     * @param fInfo the folder to delete
     */
    public void deleteFolder(FolderInfo fInfo) throws Throwable {
        // Every failure is caught and logged, so callers get no exception despite the throws
        // clause. A folder that is already gone is logged at info level.
        try {
            // Flush file cache handles if there are any for the folder and remove folder.
            m_fileHandleCache.evictFileHandlesForFolder(fInfo);
            m_fileStorePath.deleteFolder(fInfo);
            S_LOGGER.info("Reaped "+getFolderInfoLogString(fInfo));
         } catch (FileNotFoundException fileNotFoundException) {
            S_LOGGER.info("Skipped reaping non-existing "+getFolderInfoLogString(fInfo), fileNotFoundException);
        } catch (Throwable t) {
            S_LOGGER.error("Failed to reap "+getFolderInfoLogString(fInfo),t);
        }
    }

    /**
     * Delete a failed transferring folder.
     *
     * @param fInfo the folder to delete
     */
    public void deleteTransferringFolder(FolderInfo fInfo) throws Throwable {
        try {
            // Same handling as deleteFolder, except cached file handles are not evicted first.
            m_fileStorePath.deleteTransferringFolder(fInfo);
            S_LOGGER.info("Reaped failed transfer "+getFolderInfoLogString(fInfo));
        } catch (FileNotFoundException fileNotFoundException) {
            S_LOGGER.info("Skipped reaping non-existing failed transfer "+getFolderInfoLogString(fInfo), fileNotFoundException);
        } catch (Throwable t) {
            S_LOGGER.error("Failed to reap failed transfer "+getFolderInfoLogString(fInfo),t);
        }
    }

    /**
     * Deletes an empty folder with retry.
     * @param fInfo the folder to be deleted.
     */
    public void deleteEmptyFolderWithRetry(FolderInfo fInfo) throws Throwable {
        // Only IOExceptions are retried; other failures end the attempt at once. A checked failure
        // that outlasts the retries arrives wrapped in FailsafeException and is rethrown as its
        // cause.
        try {
            // Attempt to delete the folder.
            Failsafe.with(new RetryPolicy()
                            .retryOn(IOException.class)
                            .withDelay(5, TimeUnit.SECONDS)
                            .withMaxRetries(S_REAP_EMPTY_FOLDER_MAX_RETRIES)
            )
            .onFailedAttempt(
                    failure -> S_LOGGER.error("Failed to reap empty folder " + getFolderInfoLogString(fInfo),
                            failure.getClass().getName(),
                            failure.getMessage())
            )
            .run(() -> {
                deleteEmptyFolder(fInfo);
            });
        }
        catch (FailsafeException ex) {
            S_LOGGER.error("Failed to reap empty folder " + getFolderInfoLogString(fInfo), ex.getCause());
            throw (Exception)ex.getCause();
        }
    }

    private void deleteEmptyFolder(FolderInfo fInfo) throws Exception {
        // Files.delete removes only an empty directory. A non-empty one raises
        // DirectoryNotEmptyException, an IOException, so it is retried before failing.
        java.nio.file.Files.delete(Paths.get(m_fileStorePath.getFinalFolderPath(fInfo)));
        S_LOGGER.info("Reaped empty folder: " + getFolderInfoLogString(fInfo));
    }

    /**
     * Retrieves all empty folders on disk with retry.
     * @return all empty folders on disk.
     */
    public Collection<String> getAllEmptyFoldersWithRetry(String fileType) throws Throwable {
        try {
            // Same policy as deleteEmptyFolderWithRetry: up to three reads, 5 seconds apart.
            return Failsafe.with(new RetryPolicy()
                    .retryOn(IOException.class)
                    .withDelay(5, TimeUnit.SECONDS)
                    .withMaxRetries(S_REAP_EMPTY_FOLDER_MAX_RETRIES)
            )
            .onFailedAttempt(
                    failure -> S_LOGGER.error(
                            "Encountered a problem attempting to read empty folders. Error: {} - {}",
                            failure.getClass().getName(), failure.getMessage())
            )
            .get(() -> {
                return m_fileStoreCrawler.getAllEmptyFolders(fileType);
            });
        }
        catch (FailsafeException ex) {
            S_LOGGER.error("Failed to read empty folder", ex.getCause());
            throw (Exception)ex.getCause();
        }
    }

    /**
     * Reaps all empty folders.
     */
    public void reapEmptyFolders(String fileType) throws Throwable {
        Collection<String> emptyFolderIds = null;
        try {
            // If reading still fails after retries, reaping is skipped for this call and the error
            // is not rethrown.
            emptyFolderIds = getAllEmptyFoldersWithRetry(fileType);
        }
        catch (Exception ex) {
            S_LOGGER.error("Encountered a problem while trying to read empty folder: ", ex);
            return;
        }

        if(emptyFolderIds != null && !emptyFolderIds.isEmpty()) {

            S_LOGGER.info(String.format("Found %d empty folders.", emptyFolderIds.size()));

            int cnt = 0;
            for (String folderId: emptyFolderIds) {
                try {
                    // A folder that still fails after retries is skipped and not counted in cnt.
                    deleteEmptyFolderWithRetry(new FolderInfo(fileType, folderId));
                    cnt++;
                }
                catch (Exception e) {
                    //suppress error
                }
            }

            S_LOGGER.info(String.format("Removed %d empty folders.", cnt));
            S_LOGGER.info(m_fileStoreCrawler.getFolderInfoLogString());
        }
    }

    public void deleteFolderUptoRoot(FolderInfo fInfo) {
        try {
            // Failures are logged and not rethrown. Cached file handles are not evicted here.
            m_fileStorePath.deleteFolderUptoRoot(fInfo);
            S_LOGGER.info("Reaped "+getFolderInfoLogString(fInfo));
        } catch (FileNotFoundException fileNotFoundException) {
            S_LOGGER.info("Skipped reaping non-existing "+getFolderInfoLogString(fInfo), fileNotFoundException);
        } catch (Throwable t) {
            S_LOGGER.error("Failed to reap "+getFolderInfoLogString(fInfo),t);
        }
    }

    @VisibleForTesting
    void setProviderFactory(FileStoreServiceProvider provider) {
        // Every host resolves to this one instance, and getFolder closes it after each file
        // attempt, so the provider sees repeated close calls.
        m_providerFactory = (fileStoreNodeInfo) -> provider;
    }

    /**
     * Checked before every merge step in reconcileFolders. A holdoff set mid-run stops both
     * deletions and fetches, and the remaining folders wait for a later run.
     */
    private boolean checkForReapStop() {
        if (m_fileStoreSettings.getHoldOffReapUntilTime() > System.currentTimeMillis()) {
            S_LOGGER.info("Terminating reaping as asked to hold off until " + new Date(m_fileStoreSettings.getHoldOffReapUntilTime()).toString());
            return true;
        }

        return false;
    }

    /**
     * Fetch all folders which are present remotely but missing locally.
     * @param folderList list of valid folders that need to be present on this filestore.
     * @return number of folders that failed fetching
     */
    public int fetchMissingFolders(List<String> folderList, String fileType) {
        List<LocalFolderInfo> existingFolders = m_fileStoreCrawler.getAllFolderData(fileType);
        return fetchMissingFolders(folderList, fileType, existingFolders);
    }

    /**
     * Fetch all folders which are present remotely but missing locally.
     * @param folderList list of valid folders that need to be present on this filestore.
     */
    public int fetchMissingFolders(List<String> folderList, String fileType, List<LocalFolderInfo> existingFolders) {

        // Both lists are sorted in place. Local folders absent from folderList are ignored here,
        // unlike in reconcileFolders.
        Collections.sort(existingFolders, (f1, f2) -> f1.folderId.compareTo(f2.folderId));
        Collections.sort(folderList);

        List<FolderInfo> foldersToFetch = new ArrayList<>();
        int i = 0;
        int j = 0;

        while (i < existingFolders.size() && j < folderList.size()) {
            int comparisonIndex = existingFolders.get(i).folderId.compareTo(folderList.get(j));
            if (comparisonIndex > 0){
                foldersToFetch.add(new FolderInfo(fileType, folderList.get(j)));
                j++;
            } else if (comparisonIndex < 0){
                i++;
            } else {
                j++; i++;
            }
        }

        // Valid ids left over after the local list ends are all missing locally.
        while (j < folderList.size()) {
            foldersToFetch.add(new FolderInfo(fileType, folderList.get(j)));
            j++;
        }

        JobStatusReporter jobStatusReporter = new JobStatusReporter(m_fileStoreSettings, m_controllerService);
        // Reports the pending count before the loop and after each folder. Example: three folders
        // report 3, 2, 1, 0.
        jobStatusReporter.reportMissingFoldersSyncJobStatus(foldersToFetch.size());

        // Keeps count of how many folders of this call we were unable to fetch
        int failedCount = 0;

        i = 0;
        for (FolderInfo folderToFetch: foldersToFetch) {
            try {
                // getFolder returns without throwing when no host has the folder, so only thrown
                // failures are counted.
                getFolder(folderToFetch);
            }
            catch (Throwable t) {
                S_LOGGER.warn(String.format("Unable to fetch folder (id=%s, type=%s)",
                        folderToFetch.getFolderId(), folderToFetch.getFileType()), t);
                failedCount++;
            }
            try {
                // A reporting failure is logged and does not stop the remaining fetches.
                jobStatusReporter.reportMissingFoldersSyncJobStatus(foldersToFetch.size() - i - 1);
            }
            catch (Throwable t) {
                S_LOGGER.warn("Unable to report status for fetch.", t);
            }
            i++;
        }

        return failedCount;
    }

    private String getFolderInfoLogString(FolderInfo fInfo) {
        return String.format("folderId '%s' of type '%s'", fInfo.getFolderId(), fInfo.getFileType());
    }
}
