package com.elverel.tdfs.filestore;

import com.google.common.base.Throwables;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.Validator;
import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.filehandlecache.FileHandleCache;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor handler for FileStore.
 */
@Component
public class FileStoreServiceHandler implements FileTransferManagerService.Iface {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileStoreServiceHandler.class);

    private final IFileStoreSettings    m_fileStoreSettings;
    private final PropagationDataManager m_propagationDataManager;
    private final FileReconciliationService m_fileReconciliationService;
    private final FileStorePath m_fileStorePath;
    private final FileStoreCrawler m_fileStoreCrawler;
    private final HostLocator m_hostLocator;
    private final ControllerService m_controllerService;
    private final Decommissioner m_decommissioner;
    private final FileHandleCache m_fileHandleCache;

    @Autowired
    public FileStoreServiceHandler(IFileStoreSettings fileStoreSettings,
                                   PropagationDataManager propagationDataManager,
                                   FileReconciliationService fileReconciliationService,
                                   FileStorePath fileStorePath,
                                   FileStoreCrawler fileStoreCrawler,
                                   HostLocator hostLocator,
                                   ControllerService controllerService,
                                   Decommissioner decommissioner,
                                   FileHandleCache fileHandleCache) {
        S_LOGGER.info("Instantiated FileStoreServiceHandler");
        m_fileStoreSettings = fileStoreSettings;
        m_propagationDataManager = propagationDataManager;
        m_fileReconciliationService = fileReconciliationService;
        m_fileStorePath = fileStorePath;
        m_fileStoreCrawler = fileStoreCrawler;
        m_hostLocator = hostLocator;
        m_controllerService = controllerService;
        m_decommissioner = decommissioner;
        m_fileHandleCache = fileHandleCache;
    }

    /**
     * Send a file chunk from server to client.
     * @param fileInfo {@link FileInfo} parameters.
     * @param locationInFile location in file to chunk.
     * @param maxBytesToReturn number of bytes to return.
     * @return A chunk of the file.
     * @throws TException
     */
    public RemoteFileChunk receiveFileChunkFromServer(FileInfo fileInfo,
                                                      long locationInFile,
                                                      int maxBytesToReturn) throws TException {
        RemoteFileChunk chunk = new RemoteFileChunk();

        RandomAccessFile fileToRead = null;

        S_LOGGER.debug("receiveFileChunkFromServer fileinfo={} locationInfile={} maxBytesToReturn{}", fileInfo, locationInFile, maxBytesToReturn);

        String fileHandleKey = m_fileStorePath.getFinalFilePath(fileInfo);
        try {
            fileToRead = m_fileHandleCache.borrowFileHandleForRead(fileInfo.getFolderInfo(), fileHandleKey);

            byte[] fileBuffer = null;
            fileToRead.seek(locationInFile);
            long remainingBytesInFile = fileToRead.length() - locationInFile;

            if (remainingBytesInFile >= maxBytesToReturn) {
                fileBuffer = new byte[maxBytesToReturn];
            } else {
                // File will only fill up remainBytes with data
                fileBuffer = new byte[(int)(remainingBytesInFile)];
            }

            // Read data from file
            chunk.bytesInBuffer = fileToRead.read(fileBuffer);
            chunk.dataBuffer = ByteBuffer.wrap(fileBuffer);
            chunk.locationInFile = locationInFile;
            // bytesLeftInFile
            chunk.bytesLeft = fileToRead.length() - (chunk.bytesInBuffer + locationInFile);
        } catch (IOException e) {
            S_LOGGER.warn("receiveFileChunkFromServer", e);
            throw new TException(e);
        }
        catch (Exception ex) {
            S_LOGGER.warn("receiveFileChunkFromServer", ex);
            throw new TException(ex);
        }
        finally {
            if (fileHandleKey != null) {
            	if (fileToRead != null) {
                    m_fileHandleCache.returnFileHandleForRead(fileHandleKey, fileToRead);
            	}
            }
        }

        return chunk;
    }

    /**
     * Send file chunk to server.
     * @param fileChunk chunk of the file to write.
     * @throws TException
     */
    public void sendFileChunk(RemoteFileChunk fileChunk) throws TException {
        S_LOGGER.debug("sendFileChunk file={}, location={}, bytesinbuffer={}",
                   fileChunk.getFileInfo(), fileChunk.getLocationInFile(), fileChunk.getBytesInBuffer());
        RandomAccessFile fileToWrite = null;
        String tempFile = null;
        try {
            tempFile = m_fileStorePath.getTransferringFilePath(fileChunk.getFileInfo());

            // Check whether we are in the middle of decommissioning first
            checkForReadOnlyStates();

            // Check whether the folder already exists.
            File finalFolder = new File(m_fileStorePath.getFinalFolderPath(fileChunk.fileInfo.folderInfo));

            if (finalFolder.exists()) {
                throw new FolderIdAlreadyTransferredException("The folder has already been transferred before");
            }

            fileToWrite = m_fileHandleCache.borrowFileHandleForWrite(fileChunk.fileInfo.getFolderInfo(), tempFile);
            fileToWrite.seek(fileChunk.locationInFile);
            fileToWrite.write(fileChunk.getDataBuffer(), 0, fileChunk.getBytesInBuffer());
        }
        catch (Throwable ex) {
            S_LOGGER.warn("sendFileChunk", ex);
            Throwables.throwIfInstanceOf(ex, TException.class);
            throw new TException(ex);
        }
        finally {
            if (null != tempFile) {
                if (null != fileToWrite) {
                    m_fileHandleCache.returnFileHandleForWrite(tempFile, fileToWrite);
                }
            }
        }
    }

    /**
     * Provide all local folders of a specific type.
     * @param fileType
     * @return
     * @throws TException
     */
    public List<LocalFolderInfo> listAllLocalFolders(String fileType) throws TException {
        S_LOGGER.info("listAllLocalFolders fileType={}", fileType);
        try {
            return m_fileStoreCrawler.getAllFolderData(fileType);
        } catch (Throwable e) {
            S_LOGGER.warn("listAllLocalFolders", e);
            throw new TException(e);
        }
    }

    /**
     * Provide info for a single local folder.
     * @param folderInfo {@link FolderInfo} of the folder.
     * @return
     * @throws TException
     */
    public LocalFolderInfo getFolderInfo(FolderInfo folderInfo) throws TException {
        S_LOGGER.info("getFolderInfo folderInfo={}", folderInfo);
        try {
            return m_fileStoreCrawler.getFolderInfo(folderInfo);
        } catch (Throwable e) {
            S_LOGGER.warn("getFolderData", e);
            throw new TException(e);
        }
    }

    /**
     * Provides the local file path for the requested folder.
     * @param folderInfo {@link FolderInfo} of the folder to check.
     * @return String representation of the local folder path or empty string if folder is not present.
     */
    public String getLocalFolderPath(FolderInfo folderInfo) throws TException {
        S_LOGGER.info("getLocalFolderPath folderInfo={}", folderInfo);
        try {
            Validator.validateFolderInfo(folderInfo);

            File localFile = new File(m_fileStorePath.getFinalFolderPath(folderInfo));

            if (!localFile.exists()) {
                return "";
            }

            return localFile.getAbsolutePath();
        } catch (Throwable ex) {
            S_LOGGER.warn("getLocalFolderPath", ex);
            throw new TException(ex);
        }
    }

    /**
     * Provides the local file path for the requested file.
     * @param fileInfo {@link FileInfo} of the file to check.
     * @return String representation of the local file path or empty string if file is not present.
     */
    public String getLocalFilePath(FileInfo fileInfo) throws TException {
        S_LOGGER.info("getLocalFilePath fileInfo={}", fileInfo);
        try {
            File localFile = new File(m_fileStorePath.getFinalFilePath(fileInfo));
            if (!localFile.exists()) {
                return "";
            }

            return localFile.getAbsolutePath();
        } catch (Throwable ex) {
            S_LOGGER.warn("getLocalFilePath", ex);
            throw new TException(ex);
        }
    }

    /**
     * Triggers the filestore to request scheduled folders of the given type.
     * @param fileType  Type of files to request.
     * @throws TException if an error occurs.
     */
    public void getScheduledFolders(String fileType) throws TException {
        S_LOGGER.info("getScheduledFolders fileType={}", fileType);
        try {
            // Check whether we are in the middle of decommissioning first
            checkForReadOnlyStates();

            m_fileReconciliationService.getScheduledFolders(fileType);
        } catch (Throwable ex) {
            S_LOGGER.warn("getScheduledFolders", ex);
            throw new TException(ex);
        }
    }

    /**
     * Generates a manifest(list) of the files contained within the given folder.
     * @param  folderInfo Information of requested folder {@link FolderInfo}
     * @return List<FileInfo> of files in the folder specified in {@code folderInfo}.
     */
    public List<FileInfo> getFolderManifest(FolderInfo folderInfo) throws TException {
        S_LOGGER.info("getFolderManifest folderInfo={}", folderInfo);
        try {
            Validator.validateFolderInfo(folderInfo);

            List<String> filePathsInFolder = m_fileStoreCrawler.getAllFilesInFolder(folderInfo);

            if (filePathsInFolder == null) {
                throw new RuntimeException("No files found in folder. " + folderInfo.getFolderId());
            }

            List<FileInfo> filesInFolder = new ArrayList<FileInfo>();

            for (int i = 0; i < filePathsInFolder.size(); ++i) {
                filesInFolder.add(new FileInfo(folderInfo, filePathsInFolder.get(i)));
            }

            return filesInFolder;
        } catch (Throwable ex) {
            S_LOGGER.warn("getFolderManifest", ex);
            throw new TException(ex);
        }
    }

    /**
     * Perform actions to complete folder transfer.  Report above folder status to controller.
     * @param folderInfo  information of folder to change
     * @param onHost      Whether to change the folder status on the node or not.
     * @throws TException
     */
    public void finishTransferringFolder(FolderInfo folderInfo, boolean onHost) throws TException {
        S_LOGGER.info("finishTransferringFolder folderInfo={}, onHost={}", folderInfo, onHost);
        try {
            // Check whether we are in the middle of decommissioning first
            if (onHost) {
                checkForReadOnlyStates();
            }

            Validator.validateFolderInfo(folderInfo);

            FolderStatusReporter statusReporter = new FolderStatusReporter(m_fileStoreSettings, m_controllerService);
            if (onHost) {
                File finalFolder = new File(m_fileStorePath.getFinalFolderPath(folderInfo));
                File tempFolder = new File(m_fileStorePath.getTransferringFolderPath(folderInfo));

                if (!finalFolder.exists() && !tempFolder.exists()) {
                    throw new RuntimeException("The folder transfer has never been initiated");
                }

                // Move the transferred folder into place unless that was already done.
                if (tempFolder.exists() && !finalFolder.exists()) {
                    m_fileHandleCache.evictFileHandlesForFolder(folderInfo);
                    Files.move(tempFolder.toPath(), finalFolder.toPath());
                }

                statusReporter.reportCreatedOnLocalhost(folderInfo);
            } else {
                statusReporter.reportCreatedInSystem(folderInfo);
            }
        } catch (Throwable ex) {
            S_LOGGER.error("finishTransferringFolder", ex);
            throw new TException(ex);
        }
    }

    /**
     * Clone an existing folder to a new folder with the same file list.
     * @param folderInfo Folder to clone
     * @param fileList List of files to be included in new folder
     * @param newFolderId The folder ID of the new folder
     * @throws TException
     * @return The path to the final folder.
     */
    public String cloneFolder(FolderInfo folderInfo, List<String> fileList, String newFolderId) throws TException {
        S_LOGGER.info("cloneFolder folderInfo={}, fileListSize={}, newFolderId={}", folderInfo, fileList == null ? 0 : fileList.size(), newFolderId);
        if (fileList == null || fileList.isEmpty()) {
            S_LOGGER.error("Failed in cloneFolder, the fileList is null or empty, type={}, folderId={}", folderInfo.getFileType(), folderInfo.getFolderId());
            throw new RuntimeException("the fileList is null or empty, type=" + folderInfo.getFileType() + "folderId=" + folderInfo.getFolderId());
        }

        File tempFile = null;
        try {
            // Check whether we are in the middle of decommissioning first
            checkForReadOnlyStates();

            // Get original folder path
            Path originFolder = Paths.get(m_fileStorePath.getFinalFolderPath(folderInfo));
            if (!Files.exists(originFolder)) {
                S_LOGGER.error("Failed in cloneFolder, the origin folder does not exist type={}, folderId={}", folderInfo.getFileType(), folderInfo.getFolderId());
                throw new RuntimeException("the origin folder does not exist type=" + folderInfo.getFileType() + "folderId=" + folderInfo.getFolderId());
            }

            // Work in temp folder so that a failed copy doesn't leave a half copied final folder
            FolderInfo newFolder = new FolderInfo(folderInfo.getFileType(), newFolderId);
            Validator.validateFolderInfo(newFolder);
            tempFile = new File(m_fileStorePath.getTransferringFolderPath(newFolder));
            Files.createDirectories(tempFile.toPath());

            // Copy the files from origin folder to new folder
            for (String fileToCopy : fileList) {
                Path originFile = resolveWithinFolder(originFolder, fileToCopy);
                if (!Files.exists(originFile)) {
                    S_LOGGER.error("Failed in cloneFolder, the file does not exist in the original folder type={}, folderId={}, file={}", folderInfo.getFileType(), folderInfo.getFolderId(), originFile);
                    throw new RuntimeException("the file does not exist in the original folder type=" + folderInfo.getFileType() + "folderId=" + folderInfo.getFolderId() + "file="+ originFile);
                }

                Path newFile = resolveWithinFolder(tempFile.toPath(), fileToCopy);

                // Copy may have resulted in child folders. Let's create them if it so happened.
                Path parentDir = newFile.toFile().getParentFile().toPath();
                if (!Files.exists(parentDir)) {
                    Files.createDirectories(parentDir);
                }

                // Copy the file to temp location
                Files.copy(originFile, newFile);
            }

            // The copy went well. Rename temp folder to final folder name.
            Files.move(tempFile.toPath(), Paths.get(m_fileStorePath.getFinalFolderPath(newFolder)));

            return m_fileStorePath.getFinalFolderPath(newFolder);
        } catch (Throwable ex) {
            S_LOGGER.warn("cloneFolder", ex);
            // The partial copy goes, so the clone can be retried with the same new folder id.
            if (tempFile != null) {
                FileUtils.deleteQuietly(tempFile);
            }
            Throwables.throwIfInstanceOf(ex, TException.class);
            throw new TException(ex);
        }
    }

    /**
     * Fetches missing folders of the given type, reaping empty folders first if enabled.
     * @param folderList Folders to synchronize.
     * @param fileType Type of the folders.
     * @return The result of fetching the missing folders.
     */
    @Override
    public int forceSync(List<String> folderList, String fileType) throws TException {

        if (m_fileStoreSettings.isEmptyFoldersReaperEnabled()) {
            S_LOGGER.info("Removing empty fodlers if any.");
            try {
                m_fileReconciliationService.reapEmptyFolders(fileType);
            } catch (Throwable ex) {
                S_LOGGER.error("Encountered a problem running the empty folders Reaper. ", ex);
            }
        }

        S_LOGGER.info("forceSync fileType={}", fileType);
        try {
            // Check whether we are in the middle of decommissioning first
            checkForReadOnlyStates();

            return m_fileReconciliationService.fetchMissingFolders(folderList, fileType);
        } catch (Throwable ex) {
            S_LOGGER.error("forceSync", ex);
            throw new TException(ex);
        }
    }

    @Override
    public long getFileStoreTimestamp() throws TException {
        try {
            return System.currentTimeMillis();
        } catch (Throwable ex) {
            S_LOGGER.error("getFileStoreTimestamp", ex);
            throw new TException(ex);
        }
    }
    
    @Override
    public void setNodeState(NodeState state) throws TException {
        S_LOGGER.info("setNodeState state={}", state);
        try {
            Throwable decommissioningError = null;

            if (NodeState.DecommissionFailedReadOnly.equals(state)) {
                throw new IllegalArgumentException("Cannot explicitly set state to DecommissionFailedReadOnly");
            }

            if (NodeState.DecommissionedReadOnly.equals(state)) {
                try {
                    m_decommissioner.decommission();
                } catch (Throwable ex) {
                    decommissioningError = ex;

                    if (NodeState.ReadWrite.equals(getNodeState())) {
                        S_LOGGER.warn("The node state was already reset to ReadWrite.  Not changing current state.");
                        state = NodeState.ReadWrite;
                    }
                    else {
                        S_LOGGER.warn("Setting node state to DecommissionFailedReadOnly");
                        state = NodeState.DecommissionFailedReadOnly;
                    }
                }
            }
            m_controllerService.setFileStoreState(state, m_fileStoreSettings);

            // Rethrow the decommissioning error once the state has been set
            if (decommissioningError != null) {
                throw decommissioningError;
            }
        } catch (Throwable ex) {
            S_LOGGER.error("setNodeState", ex);
            throw new TException(ex);
        }
    }

    @Override
    public NodeState getNodeState() throws TException {
        try {
            NodeState result = m_fileStoreSettings.getNodeState();

            if (result != null) {
                return result;
            }
            else {
                result = m_hostLocator.readNodeStateFromDisk();

                if (result != null) {
                    return result;
                }
                else {
                    return m_hostLocator.getNodeState();
                }
            }
        } catch (Throwable ex) {
            S_LOGGER.warn("getNodeState", ex);
            throw new TException(ex);
        }
    }

    @Override
    public void holdOffReaps(int secondsToHoldOff) throws TException {
        try {
            m_fileStoreSettings.setHoldOffReapUntilTime(System.currentTimeMillis() + (secondsToHoldOff * 1000));
        } catch (Throwable ex) {
            S_LOGGER.error("holdOffReaps", ex);
            throw new TException(ex);
        }
    }

    @Override
    public void youShouldGetTheseFolders(List<FolderTransferInfo> interestingFolders) throws TException {
        S_LOGGER.info("youShouldGetTheseFolders interestingFolders size={}", interestingFolders.size());
        try {
            // Check whether we are in the middle of decommissioning first
            checkForReadOnlyStates();

            Validator.validateFolderTransferList(interestingFolders); 
            for (FolderTransferInfo folder : interestingFolders) {

                try {
                    S_LOGGER.debug("add folder {} to fetch", folder);
                    m_propagationDataManager.addFolderToFetch(folder);
                } catch (Exception e) {
                    S_LOGGER.warn("Failed to add folder to fetch list. folderId " + folder.folderInfo.folderId + ", of type '" + folder.getFolderInfo().getFileType() + "'.", e);
                }
            }
        } catch (Exception ex) {
            S_LOGGER.error("youShouldGetTheseFolders", ex);
            throw new TException(ex);
        }
    }

    /**
     * Resolves a relative file name against a folder, requiring the result to stay within that folder.
     */
    private static Path resolveWithinFolder(Path folder, String relativeFile) {
        Path base = folder.toAbsolutePath().normalize();
        Path resolved = base.resolve(relativeFile).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("the file is outside of the folder, file=" + relativeFile);
        }
        return resolved;
    }

    /**
     * Throws an exception if we are not allowed to write to this filestore node.
     */
    private void checkForReadOnlyStates() throws Exception {
        if (m_hostLocator.isHostReadOnly()) {
            throw new RuntimeException("Cannot write to this filestore host as it is in one of the readonly states");
        }
    }
}
