/*
 * Registers this host with the controller, then starts a Thrift thread-pool server on a separate
 * thread so that the blocking serve() call does not hold up startup. Every incoming call goes
 * through a ClientIPWhitelistProcessor built from the service processor and the worker IP
 * addresses before reaching the file store service.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.common.thriftauth.ClientIPWhitelistProcessor;
import com.elverel.tdfs.common.thriftauth.WorkerIPAddresses;
import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import javax.annotation.PostConstruct;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Serves up files from this filestore.
 */
@Component
public class FileStoreServer {
    private final IFileStoreSettings m_fileStoreSettings;
    private final ControllerService m_controllerService;
    private final FileStoreServiceProcessor m_fileStoreServiceProcessor;
    private final WorkerIPAddresses m_workerIPAddresses;

    private static Logger s_logger = LoggerFactory.getLogger(FileStoreServer.class);

    @Autowired
    public FileStoreServer(IFileStoreSettings fileStoreSettings,
                           ControllerService controllerService,
                           FileStoreServiceProcessor fileStoreServiceProcessor,
                           WorkerIPAddresses workerIPAddresses) {
        m_fileStoreSettings = fileStoreSettings;
        m_controllerService = controllerService;
        m_fileStoreServiceProcessor = fileStoreServiceProcessor;
        m_workerIPAddresses = workerIPAddresses;
    }

    /**
     * Runs once after construction. Registration comes first, so the port is only opened after the
     * controller call succeeds; any failure there is rethrown as IllegalStateException, which
     * fails creation of this bean.
     */
    @PostConstruct
    public void run() {
        try {
            m_controllerService.registerFileStoreHost(m_fileStoreSettings);

            Runnable concurrent = new Runnable() {
                public void run() {
                    try {
                        ClientIPWhitelistProcessor processor = new ClientIPWhitelistProcessor(
                            m_fileStoreServiceProcessor, m_workerIPAddresses);
                        listenConcurrently(processor);
                    } catch (TException e) {
                        String message = "Encountered a problem with the filestore thrift service";
                        s_logger.error(message, e);
                        // This is thrown on the listener thread after run() has returned, so the
                        // outer catch never sees it; it only ends that thread.
                        throw new IllegalStateException(message, e);
                    }
                }
            };
            // serve() never returns while the server is running, so listening happens off the
            // startup thread.
            new Thread(concurrent).start();
        }
        catch (Exception e) {
            String message = "The file store server encountered a problem and will exit.";
            s_logger.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    public void listenConcurrently(TProcessor whiteListProcessor) throws TException  {
        // The socket binds here, so a port already in use fails at this point with a TException.
        TServerTransport serverTransport = new TServerSocket(m_fileStoreSettings.getFileStorePort());
        TServer server = new TThreadPoolServer(
            new TThreadPoolServer.Args(serverTransport)
                .processor(whiteListProcessor)
                .inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));

        // Blocks the calling thread until the server is stopped.
        server.serve();
    }
}
