/*
 * Opens a plain Thrift socket to a node and wraps it in a binary-protocol client. The constructor
 * is private, so instances only come from connect, which hands back an already open connection.
 */
package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatus;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatusService;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Client of the status service of a filestore node.
 */
public final class StatusClient implements IClientStatusConnection {
    private final TSocket m_transport;
    private final FileStoreStatusService.Client m_client;

    private StatusClient(TSocket transport) {
        m_transport = transport;
        m_client = new FileStoreStatusService.Client(new TBinaryProtocol(transport));
    }

    public static IClientStatusConnection connect(String host, int port) throws TTransportException {
        TSocket transport = new TSocket(host, port);
        // The socket is opened before the client is built, so a failed open throws
        // TTransportException and leaves nothing to close.
        transport.open();
        return new StatusClient(transport);
    }

    @Override
    public FileStoreStatus getFileStoreStatus() throws TException {
        return m_client.getStatus();
    }

    @Override
    public void close() {
        m_transport.close();
    }
}
