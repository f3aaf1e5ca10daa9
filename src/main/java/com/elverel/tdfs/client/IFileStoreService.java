/*
 * Declares the operations other programs call on the file store. They cover node state and reap
 * control on a named host, file and folder upload and download, uploads of folder id lists,
 * listing folder ids per host, direct folder injection and the list of hosts to read from. Several
 * per-host methods share their names with calls of FileStoreServiceProvider. The download methods
 * take the same arguments as those of FileDownloader, except for a File target instead of a path
 * string.
 */
package com.elverel.tdfs.client;

import com.elverel.tdfs.common.ListType;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.utils.Pair;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The file store as other programs use it.
 */
public interface IFileStoreService {
    int forceSync(List<String> folders, String storedFileType, String host) throws Exception;

    boolean isReady();

    FileStoreNodeState getState(String host) throws Exception;

    void holdOffReapForNSeconds(String host, int seconds) throws Exception;

    boolean isDecommissioned(String host) throws Exception;

    boolean isWritable(String host) throws Exception;

    void resetDecommissioningState(String host) throws Exception;

    void prepareForDecommissioning(String host) throws Exception;

    void decommission(String host) throws Exception;

    /**
     * ClientExample passes its new folder id as the first argument.
     */
    void uploadFile(String fileId, File file, String fileType) throws Exception;

    void downloadFolder(String folderId, String fileType, File folderToWrite, IFileStoreOperationCallback reporter) throws Exception;

    void downloadFilesFromFolder(String folderId, String fileType, File folderToWrite, List<String> filesToDownload,
                                 IFileStoreOperationCallback reporter) throws Exception;

    void uploadFolder(String folderName, String fileType) throws Exception;

    void uploadFileToReconcileWithExternalSource(List<String> folders, String storedFileType, long startTime) throws Exception;

    void uploadFileWithFolderIdsToFetch(List<String> folders, String storedFileType, long startTime, ListType listType) throws Exception;

    void uploadFileWithFolderIdsToDelete(List<String> folders, String storedFileType, long startTime) throws Exception;

    /**
     * ClientExample reads each pair as a folder id plus the Date it prints as the modification
     * time.
     */
    List<Pair<String, Date>> getFolderIds(String hostName, String fileType) throws Exception;

    Pair<String, Date> getFolderInfo(String hostName, String fileType, String folderId) throws Exception;

    String getFolderForInjection(String folderId, String fileType) throws Exception;

    void finishInjection(String folderId, String fileType) throws Exception;

    long getFileStoreTimestamp() throws Exception;

    List<FileStoreHostConnectionInfo> getReadableHosts() throws Exception;

    void uploadListFile(String fileType, List<String> folders, String storedFileType, long startTime, ListType listType) throws Exception;
}
