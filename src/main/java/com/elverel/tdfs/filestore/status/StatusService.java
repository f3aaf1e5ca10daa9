/*
 * Runs the thrift server that exposes the file store status. At Spring startup, run binds a socket
 * on the configured host name and status port, and wraps the status processor in a
 * ClientIPWhitelistProcessor together with the worker IP addresses. It then serves through a
 * TThreadPoolServer on a separate thread. run blocks until that thread has created the server, so
 * stop at shutdown can reach it. The port is read once from settings in the constructor.
 */
package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.common.thriftauth.ClientIPWhitelistProcessor;
import com.elverel.tdfs.common.thriftauth.WorkerIPAddresses;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatusService {
    private static Logger s_logger = LoggerFactory.getLogger(StatusService.class);

    private int m_port;
    private TServer m_server;


    private final FileStoreStatusProcessor m_fileStoreStatusProcessor;
    private final IFileStoreSettings m_fileStoreSettings;
    private final WorkerIPAddresses m_workerIPAddresses;

    @Autowired
    public StatusService(IFileStoreSettings fileStoreSettings,
                         FileStoreStatusProcessor processor,
                         WorkerIPAddresses workerIPAddresses) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStoreStatusProcessor = processor;
        m_workerIPAddresses = workerIPAddresses;
        // Fixed for the bean's lifetime; getPort reports this value even if the settings change
        // later.
        m_port = m_fileStoreSettings.getFileStoreStatusPort();
    }

    public int getPort() {
        return m_port;
    }

    @PostConstruct
    public void run() throws Exception {
        try {
            // The socket is bound on the calling thread, so a port already in use throws
            // TTransportException here and fails startup instead of failing inside the server
            // thread. It listens on this host's own address: clients reach every host on the one
            // status port they are configured with, so hosts sharing a machine share that port.
            TServerTransport serverTransport = new TServerSocket(new InetSocketAddress(m_fileStoreSettings.getFileStoreHostName(), m_port));
            // Lets run wait until m_server is assigned on the new thread; otherwise an early
            // stop() could find it still null and leave the server running.
            CountDownLatch started = new CountDownLatch(1);

            ClientIPWhitelistProcessor processor = new ClientIPWhitelistProcessor(m_fileStoreStatusProcessor, m_workerIPAddresses);


            new Thread(() -> {
                s_logger.info(String.format("Starting Status Service on port %d", m_port));
                m_server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport)
                        .processor(processor)
                        .inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));
                // Counted down before serve() because serve() blocks until the server is stopped.
                started.countDown();
                m_server.serve();
            }).start();

            // Returns once m_server is set, not once connections are being accepted.
            started.await();
        } catch (TTransportException e) {
            String message = String.format("Status Service failed to start on port %d", m_port);
            s_logger.error(message, e);
            // Rethrown unchecked so the failure propagates out of the @PostConstruct method
            // instead of the service silently having no listener.
            throw new IllegalStateException(message, e);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; run then returns normally even though m_server may not
            // be assigned yet.
            Thread.currentThread().interrupt();
        }
    }

    @PreDestroy
    public void stop() {
        // Null when run failed before the server thread assigned it; stop is then a no-op.
        if (m_server != null) {
            m_server.stop();
            s_logger.info("Status Service is stopped");
        }
    }
}
