/*
 * Wraps a blocking Thrift client for one filestore node. The constructor opens a socket to the
 * node's host and port and layers the binary protocol on it. Each method logs its arguments at
 * debug level and forwards the call unchanged over that single connection. Calls are valid only
 * between construction and close, and as an AutoCloseable it fits try-with-resources.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreServiceProvider implements AutoCloseable {

    private TTransport m_transport = null;
    private FileTransferManagerService.Client m_client;
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileStoreServiceProvider.class);

    public FileStoreServiceProvider(FileStoreNodeInfo hostToConnectTo) throws TTransportException {
        m_transport =
                new TSocket(hostToConnectTo.getFileStoreHostName(), hostToConnectTo.getPort());

        // The socket is opened here, so a failed connection throws TTransportException from the
        // constructor and no provider is handed back to close.
        m_transport.open();

        TProtocol protocol = new TBinaryProtocol(m_transport);
        m_client = new FileTransferManagerService.Client(protocol);
    }

    public RemoteFileChunk receiveFileChunkFromServer(FileInfo fileInfo,
                                                      long locationInFile, int maxBytesToReturn)
            throws Exception {
        S_LOGGER.debug("receiveFileChunkFromServer fileInfo={}, locationInFile={}, maxBytesToReturn={}", fileInfo, locationInFile, maxBytesToReturn);
        return m_client.receiveFileChunkFromServer(fileInfo, locationInFile, maxBytesToReturn);
    }

    public List<FileInfo> getFolderManifest(FolderInfo folderInfo) throws Exception {
        S_LOGGER.debug("getFolderManifest folderInfo={}", folderInfo);
        return m_client.getFolderManifest(folderInfo);
    }

    /**
     * The local name differs from the remote call: this asks the node for listAllLocalFolders of
     * the given type.
     */
    public List<LocalFolderInfo> getFolderList(String fileType) throws Exception {
        S_LOGGER.debug("getFolderList fileType={}", fileType);
        return m_client.listAllLocalFolders(fileType);
    }

    public void youShouldGetTheseFolders(List<FolderTransferInfo> interestingFolders)
            throws Exception {
        S_LOGGER.debug("youShouldGetTheseFolders filesize={}", interestingFolders.size());
        // Each entry is logged on its own debug line, but the list still travels whole in one
        // remote call.
        interestingFolders.forEach(f -> S_LOGGER.debug("{}", f));
        m_client.youShouldGetTheseFolders(interestingFolders);
    }

    public int forceSync(List<String> folderList, String fileType)
            throws Exception {
        S_LOGGER.debug("forceSync fileType={}", fileType);
        return m_client.forceSync(folderList, fileType);
    }

    @Override
    public void close() {
        // Closing ends the socket the client writes through, so no further calls can be made on
        // this provider afterwards.
        if (m_transport != null) {
            m_transport.close();
        }
    }
}
