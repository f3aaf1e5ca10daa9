/*
 * Downloads a folder by trying the readable hosts in the order FileStoreServiceHelper gives them,
 * stopping at the first host that has the folder and finishes without error. For each host it
 * borrows a Thrift client from FileStoreClientPool, and the finally block releases any client it
 * obtained, flagged reusable only when its calls ended normally. The file list comes from the
 * host's manifest or from the caller's names. Each file is fetched in chunks and written under the
 * target folder, and the callback is told after each one.
 */
package com.elverel.tdfs.client;

import com.google.common.net.HostAndPort;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads a folder, or some of its files, from the first readable host that has it: the
 * folder's manifest first, then each file in chunks.
 */
@Component
public class FileDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDownloader.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStoreServiceHelper m_fileStoreServiceHelper;
    private final FileStoreClientPool m_clientPool;

    @Autowired
    public FileDownloader(IFileStoreSettings fileStoreSettings, FileStoreServiceHelper fileStoreServiceHelper,
                          FileStoreClientPool clientPool) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStoreServiceHelper = fileStoreServiceHelper;
        m_clientPool = clientPool;
    }

    public void downloadFolder(String folderId, String fileType, String folderToWrite,
                               IFileStoreOperationCallback reporter) throws Exception {
        downloadFilesFromFolder(folderId, fileType, folderToWrite, null, reporter);
    }

    /**
     * @param filesToDownload names relative to the folder, or null for every file.
     * @throws FileNotFoundException when no readable host has the folder.
     */
    public void downloadFilesFromFolder(String folderId, String fileType, String folderToWrite,
                                        List<String> filesToDownload, IFileStoreOperationCallback reporter) throws Exception {
        final FolderInfo folderInfo = new FolderInfo(fileType, folderId);
        for (FileStoreHostConnectionInfo host : m_fileStoreServiceHelper.getAllReadableHosts()) {
            final HostAndPort hostAndPort = HostAndPort.fromParts(host.getHostName(), host.getPort());
            FileTransferManagerService.Client client = null;
            // Stays false until this host's calls have finished normally, so a client whose call
            // threw is invalidated by the pool instead of reused.
            boolean reusable = false;
            try {
                client = m_clientPool.borrow(hostAndPort);
                // An empty local path means this host does not hold the folder. The client is
                // still healthy, so it is marked reusable before moving on, and the finally block
                // returns it to the pool.
                if (client.getLocalFolderPath(folderInfo).isEmpty()) {
                    reusable = true;
                    continue;
                }
                List<FileInfo> files = new ArrayList<>();
                if (filesToDownload == null) {
                    files.addAll(client.getFolderManifest(folderInfo));
                } else {
                    // Caller-given names are used as they are, with no manifest call.
                    filesToDownload.forEach(name -> files.add(new FileInfo(folderInfo, name)));
                }
                for (FileInfo fileInfo : files) {
                    // Names may hold subfolders, so the target is resolved under folderToWrite,
                    // and download creates its parent directories.
                    File target = new File(folderToWrite, fileInfo.getFileName());
                    download(client, fileInfo, target);
                    if (reporter != null) {
                        reporter.onFileWritten(target);
                    }
                }
                reusable = true;
                // Returning from inside the try still runs the finally block, which hands the
                // client back as reusable.
                return;
            } catch (Exception e) {
                // Any failure, including one partway through the file list, is logged and the next
                // host is tried from its first file; a target written again is truncated by
                // FileOutputStream.
                LOGGER.warn("Failed to download folder {} of type {} from {}", folderId, fileType, hostAndPort, e);
            } finally {
                if (client != null) {
                    m_clientPool.release(hostAndPort, client, reusable);
                }
            }
        }
        // Reached when every host lacked the folder or failed, and also when there are no readable
        // hosts at all.
        throw new FileNotFoundException("Folder " + folderId + " of type " + fileType + " is not on any readable host");
    }

    /**
     * Asks for chunks at growing offsets until the host reports no bytes left. With the default
     * 1048576-byte chunk, a 2621440-byte file served in full chunks takes three calls, at offsets
     * 0, 1048576 and 2097152.
     */
    private void download(FileTransferManagerService.Client client, FileInfo fileInfo, File target) throws Exception {
        FileUtils.forceMkdirParent(target);
        try (OutputStream output = new FileOutputStream(target)) {
            long location = 0;
            RemoteFileChunk chunk;
            do {
                chunk = client.receiveFileChunkFromServer(fileInfo, location, (int) m_fileStoreSettings.getDownloadChunkSizeInBytes());
                // Writes just the byte count the chunk reports, and the next line advances the
                // offset by the same count, so the next request starts right after it.
                output.write(chunk.getDataBuffer(), 0, chunk.getBytesInBuffer());
                location += chunk.getBytesInBuffer();
            } while (chunk.getBytesLeft() > 0);
        }
    }
}
