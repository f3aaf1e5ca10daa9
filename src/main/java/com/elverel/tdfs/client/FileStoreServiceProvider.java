/*
 * Wraps one Thrift client, borrowed from FileStoreClientPool for a single file store host, and
 * runs each host operation through it: sync, reap hold-off, node state changes, folder upload,
 * injection, timestamp and cloning. The host is chosen at construction, by name or as the first
 * entry of a HostLocator list, and NoActiveHostException is thrown when none matches. Each remote
 * call goes through call, so close returns the client to the pool only if no call threw and the
 * raw client was never handed out. As an AutoCloseable, it can sit in a try-with-resources block
 * that guarantees close runs.
 */
package com.elverel.tdfs.client;

import com.google.common.net.HostAndPort;
import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * Client side of one file store host: a pooled Thrift client and the calls the FileStoreService
 * makes through it. Closing the provider gives the client back to the pool.
 */
public class FileStoreServiceProvider implements AutoCloseable {
    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStoreClientPool m_clientPool;
    private final HostAndPort m_hostAndPort;
    private final FileTransferManagerService.Client m_client;
    // False while a call is running or after one failed, and once the raw client is handed out.
    private boolean m_reusable = true;

    /**
     * Connects to the named host.
     */
    public FileStoreServiceProvider(String hostName, IFileStoreSettings fileStoreSettings, HostLocator hostLocator,
                                    FileStorePath fileStorePath, FileStoreClientPool clientPool) throws Exception {
        // Looks the name up in the full getHostList, not only the writable hosts, ignoring case,
        // so "HOST1" finds "host1".
        this(findHost(hostLocator.getHostList(), hostName), fileStoreSettings, clientPool);
    }

    /**
     * Connects to the first host of the HostLocator (local host first): any host when readOnly
     * is true, else the first writable one.
     */
    public FileStoreServiceProvider(boolean readOnly, IFileStoreSettings fileStoreSettings, HostLocator hostLocator,
                                    FileStorePath fileStorePath, FileStoreClientPool clientPool) throws Exception {
        this(findHost(readOnly ? hostLocator.getHostList() : hostLocator.getReadWriteHostList(), null),
                fileStoreSettings, clientPool);
    }

    private FileStoreServiceProvider(FileStoreHostInfo host, IFileStoreSettings fileStoreSettings,
                                     FileStoreClientPool clientPool) throws Exception {
        m_fileStoreSettings = fileStoreSettings;
        m_clientPool = clientPool;
        m_hostAndPort = HostAndPort.fromParts(host.getHostName(), host.getPort());
        // The client is borrowed only after the host was found; if the lookup throws, nothing was
        // borrowed and nothing needs releasing.
        m_client = clientPool.borrow(m_hostAndPort);
    }

    /**
     * @param hostName the host to find, or null for the first one.
     */
    private static FileStoreHostInfo findHost(List<FileStoreHostInfo> hosts, String hostName) throws NoActiveHostException {
        // A null list behaves like an empty one and ends in NoActiveHostException.
        if (hosts != null) {
            for (FileStoreHostInfo host : hosts) {
                if (hostName == null || host.getHostName().equalsIgnoreCase(hostName)) {
                    return host;
                }
            }
        }
        throw new NoActiveHostException(hostName == null ? "No active file store hosts found"
                : "File store host " + hostName + " is not active");
    }

    public static String getToReconcileWithExternalSourceType() {
        // Index 0 of INTERNAL_FILETYPES, "ToReconcileWithExternalSource"; these three getters rely
        // on that list's order.
        return FileStorePath.INTERNAL_FILETYPES.get(0);
    }

    public static String getToFetchFolderIdsType() {
        // Index 1, "ToFetchFolderIds".
        return FileStorePath.INTERNAL_FILETYPES.get(1);
    }

    public static String getToDeleteFolderIdsType() {
        // Index 2, "ToDeleteFolderIds".
        return FileStorePath.INTERNAL_FILETYPES.get(2);
    }

    public HostAndPort getHostAndPort() {
        return m_hostAndPort;
    }

    public FileTransferManagerService.Client getClient() {
        // The caller may leave the raw client mid-exchange, so handing it out marks it for
        // invalidation on close.
        m_reusable = false;
        return m_client;
    }

    /**
     * The flag goes back to true only when the call returns; an exception skips that step, leaves
     * it false and makes close invalidate the client.
     */
    private <T> T call(Callable<T> thriftCall) throws Exception {
        m_reusable = false;
        T result = thriftCall.call();
        m_reusable = true;
        return result;
    }

    public int forceSync(List<String> folders, String fileType) throws Exception {
        return call(() -> m_client.forceSync(folders, fileType));
    }

    public void holdOffReapForNSeconds(int seconds) throws Exception {
        call(() -> { m_client.holdOffReaps(seconds); return null; });
    }

    public boolean isDecommissioned() throws Exception {
        // Only DecommissionedReadOnly counts here; a node in DecommissioningReadOnly gives false
        // both here and from isWritable.
        return call(() -> m_client.getNodeState()) == NodeState.DecommissionedReadOnly;
    }

    public boolean isWritable() throws Exception {
        return call(() -> m_client.getNodeState()) == NodeState.ReadWrite;
    }

    public void resetDecommissioningState() throws Exception {
        // Setting ReadWrite undoes either read-only state set by the two methods below.
        setNodeState(NodeState.ReadWrite);
    }

    public void prepareForDecommissioning() throws Exception {
        setNodeState(NodeState.DecommissioningReadOnly);
    }

    public void decommission() throws Exception {
        setNodeState(NodeState.DecommissionedReadOnly);
    }

    private void setNodeState(NodeState state) throws Exception {
        call(() -> { m_client.setNodeState(state); return null; });
    }

    /**
     * Sends every file under the local folder in chunks, then has the host move the folder into
     * place. The folder id is the folder's name.
     */
    public void uploadFolder(String folderName, String fileType) throws Exception {
        // Only the last path element becomes the folder id: for "/tmp/out/abc" it is "abc".
        final File folder = new File(folderName);
        final FolderInfo folderInfo = new FolderInfo(fileType, folder.getName());
        // The download chunk size setting also sizes upload chunks, so both directions cut files
        // at the same size.
        final int chunkSize = (int) m_fileStoreSettings.getDownloadChunkSizeInBytes();
        call(() -> {
            // Files are found recursively and named by their path relative to the folder, so
            // "/tmp/out/abc/sub/x.txt" is sent as "sub/x.txt".
            for (File file : FileUtils.listFiles(folder, null, true)) {
                FileInfo fileInfo = new FileInfo(folderInfo, folder.toPath().relativize(file.toPath()).toString());
                try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                    long location = 0;
                    do {
                        // Each pass sends the smaller of the chunk size and the bytes remaining.
                        // With a 1048576-byte chunk, a 2621440-byte file goes as 1048576, 1048576
                        // and 524288 bytes, with bytesLeft 1572864, 524288 and 0. An empty file
                        // still sends one zero-byte chunk, and the loop then ends because 0 < 0 is
                        // false.
                        byte[] buffer = new byte[(int) Math.min(chunkSize, input.length() - location)];
                        // readFully continues from the file pointer where the previous chunk
                        // stopped, which stays equal to location.
                        input.readFully(buffer);
                        long bytesLeft = input.length() - location - buffer.length;
                        m_client.sendFileChunk(new RemoteFileChunk(fileInfo, location, buffer.length, ByteBuffer.wrap(buffer), bytesLeft));
                        location += buffer.length;
                    } while (location < input.length());
                }
            }
            // Sent only after every file went through; if any chunk throws, this step is skipped
            // and close invalidates the client.
            m_client.finishTransferringFolder(folderInfo, true);
            return null;
        });
    }

    /**
     * Announces a folder written directly into the host's final location.
     */
    public void finishFolderInjection(String folderId, String fileType) throws Exception {
        // Sends no file data, only the same completion call that ends uploadFolder.
        call(() -> { m_client.finishTransferringFolder(new FolderInfo(fileType, folderId), true); return null; });
    }

    public long getFileStoreTimestamp() throws Exception {
        return call(() -> m_client.getFileStoreTimestamp());
    }

    public String cloneFolder(String folderId, String fileType, List<String> fileList, String newFolderId) throws Exception {
        return call(() -> m_client.cloneFolder(new FolderInfo(fileType, folderId), fileList, newFolderId));
    }

    @Override
    public void close() throws Exception {
        // The client counts as borrowed until this runs, so it must run once per provider.
        m_clientPool.release(m_hostAndPort, m_client, m_reusable);
    }
}
