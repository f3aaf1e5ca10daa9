package com.elverel.tdfs.common.thriftauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elverel.core.config.IAppConfig;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatus;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatusService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

public class ClientIPWhitelistProcessorTest {
    private static int callFrom(String address, int port) throws Exception {
        Socket socket = new Socket();
        // Binding the client socket to the given local address before connecting makes that
        // address the caller the server checks against the whitelist.
        socket.bind(new InetSocketAddress(address, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        try (TSocket transport = new TSocket(socket)) {
            // The handler always answers with pid 42, so a returned 42 proves the call reached it.
            return new FileStoreStatusService.Client(new TBinaryProtocol(transport)).getStatus().getPid();
        }
    }

    @Test
    public void servesWorkersAndTestClientsAndRefusesAnyoneElse() throws Exception {
        IAppConfig app = TestCluster.appConfig("worker.hosts=127.0.0.1", "whitelist.testClients=127.0.0.2");
        WorkerIPAddresses addresses = new WorkerIPAddresses(new ServiceDiscoveryClient(app), app);
        addresses.start();
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        FileStoreStatusService.Processor<FileStoreStatusService.Iface> processor =
                new FileStoreStatusService.Processor<>(() -> new FileStoreStatus().setPid(42));
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(new ClientIPWhitelistProcessor(processor, addresses)));
        // serve blocks, so it runs on its own thread; server.stop in the finally ends it even when
        // an assertion fails.
        new Thread(server::serve).start();
        try {
            assertEquals(42, callFrom("127.0.0.1", socket.getLocalPort()));
            assertEquals(42, callFrom("127.0.0.2", socket.getLocalPort()));
            try {
                callFrom("127.0.0.3", socket.getLocalPort());
                fail("a caller outside the whitelist was served");
            } catch (TTransportException expected) {
                // refused
            }
        } finally {
            server.stop();
        }
    }
}
