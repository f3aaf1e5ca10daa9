/*
 * Keeps open Thrift connections to the file store hosts in a commons-pool2 keyed pool, one
 * sub-pool per host and port. Each new client gets its own TSocket, opened with the configured
 * client timeout, under a binary protocol. Callers borrow a client, make their calls and hand it
 * back through release, which either returns it for reuse or invalidates it and closes its socket.
 */
package com.elverel.tdfs.client;

import com.google.common.net.HostAndPort;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;

import javax.annotation.PreDestroy;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Open Thrift clients of the file store hosts, pooled by host and port.
 */
@Component
public class FileStoreClientPool {
    private final GenericKeyedObjectPool<HostAndPort, FileTransferManagerService.Client> m_pool;

    @Autowired
    public FileStoreClientPool(IFileStoreSettings fileStoreSettings) {
        // The timeout setting is a long and is cast to int for TSocket, which takes milliseconds
        // as an int.
        final int socketTimeout = (int) fileStoreSettings.getClientTimeoutInMilliSec();
        m_pool = new GenericKeyedObjectPool<>(new BaseKeyedPooledObjectFactory<HostAndPort, FileTransferManagerService.Client>() {
            @Override
            public FileTransferManagerService.Client create(HostAndPort host) throws Exception {
                TSocket transport = new TSocket(host.getHost(), host.getPort(), socketTimeout);
                transport.open();
                return new FileTransferManagerService.Client(new TBinaryProtocol(transport));
            }

            @Override
            public PooledObject<FileTransferManagerService.Client> wrap(FileTransferManagerService.Client client) {
                return new DefaultPooledObject<>(client);
            }

            @Override
            public void destroyObject(HostAndPort host, PooledObject<FileTransferManagerService.Client> client) {
                // The client uses one protocol for both directions, so closing the input side's
                // transport closes the socket.
                client.getObject().getInputProtocol().getTransport().close();
            }

            @Override
            public boolean validateObject(HostAndPort host, PooledObject<FileTransferManagerService.Client> client) {
                return client.getObject().getInputProtocol().getTransport().isOpen();
            }
        });
        // validateObject runs on every borrow, so a client whose socket has closed is destroyed
        // and replaced instead of handed out.
        m_pool.setTestOnBorrow(true);
    }

    public FileTransferManagerService.Client borrow(HostAndPort host) throws Exception {
        return m_pool.borrowObject(host);
    }

    /**
     * Gives a client back. One whose last call did not end cleanly is closed instead of reused.
     */
    public void release(HostAndPort host, FileTransferManagerService.Client client, boolean reusable) throws Exception {
        if (reusable) {
            m_pool.returnObject(host, client);
        } else {
            // Invalidating destroys the client through destroyObject, so a connection that may
            // still hold part of a broken exchange is never borrowed again.
            m_pool.invalidateObject(host, client);
        }
    }

    @PreDestroy
    public void close() {
        m_pool.close();
    }
}
