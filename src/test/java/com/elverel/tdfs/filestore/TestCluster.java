/*
 * Builds a real multi-node filestore setup for tests: an embedded ZooKeeper, one Spring context
 * per node loaded from the node context file, and a lazily built client context. The constructor
 * only prepares each node's Properties and reserves ports; start() writes those properties to
 * files and loads the contexts, so calls needing beans (bean, writeFolder, hasFolder, propagate)
 * require start() first. root(), port() and client() read back the same stored properties, so they
 * stay consistent with what the nodes were given. close() tears everything down in reverse:
 * client, nodes, ZooKeeper, then the temporary directory.
 */
package com.elverel.tdfs.filestore;

import com.elverel.core.config.PropertiesFileAppConfig;
import com.elverel.tdfs.client.FileStoreService;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.filestore.jobs.ScheduledFoldersFetcher;
import com.elverel.tdfs.filestore.jobs.ScheduledFoldersPropagator;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.config.ContextLifecycleScheduledTaskRegistrar;

/**
 * A real ZooKeeper and filestore nodes 127.0.0.1, 127.0.0.2, ... started from the node's context
 * file on free ports, with their folders under a temporary directory, and a client built from the
 * client context file. The nodes' schedules are left out unless asked for: tests run the jobs.
 */
public final class TestCluster implements AutoCloseable {
    /**
     * Work done on a connected Thrift client; callFrom closes the transport after it returns or
     * throws.
     */
    public interface ThriftCall<T> {
        T call(FileTransferManagerService.Client client) throws Exception;
    }

    private final TestingServer m_zookeeper;
    private final Path m_dir;
    /**
     * One status port shared by every node, written both as filestore.status.port and as each
     * workerN.filestore.port.status.
     */
    private final int m_statusPort;
    /**
     * Index i holds node i's settings; filled by the constructor and read by root, port, start and
     * client, also before start().
     */
    private final List<Properties> m_nodeProperties = new ArrayList<>();
    /**
     * Entries stay null until start() and go back to null after stop(node), which close() relies
     * on to skip stopped nodes.
     */
    private final GenericXmlApplicationContext[] m_nodes;
    /**
     * Created on the first client() call and closed by close().
     */
    private GenericXmlApplicationContext m_client;

    /** Sets up the nodes' properties and folders; start() starts them. */
    public TestCluster(int nodeCount, String... settings) throws Exception {
        m_zookeeper = new TestingServer();
        m_dir = Files.createTempDirectory("tdfs-test");
        // The probe socket is closed before the port is returned, so the port is only known to
        // have been free at that moment.
        m_statusPort = freePort();
        m_nodes = new GenericXmlApplicationContext[nodeCount];
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            hosts.add(host(i));
        }
        for (int i = 0; i < nodeCount; i++) {
            Properties properties = new Properties();
            properties.put("filestore.hostname", host(i));
            properties.put("filestore.port", Integer.toString(freePort()));
            properties.put("filestore.status.port", Integer.toString(m_statusPort));
            // Each node gets its own subdirectory nodeN of m_dir, so deleting m_dir in close()
            // removes every node's files.
            properties.put("filestore.root", m_dir.resolve("node" + i).toString());
            properties.put("filestore.fileTypes", "extracts");
            properties.put("ha2.filestore.enabled", "true");
            properties.put("worker.hosts", String.join(",", hosts));
            for (int worker = 0; worker < nodeCount; worker++) {
                properties.put("worker" + worker + ".filestore.enabled", "true");
                properties.put("worker" + worker + ".filestore.port.status", Integer.toString(m_statusPort));
            }
            properties.put("zookeeper.connect", m_zookeeper.getConnectString());
            properties.put("client.timeoutMs", "20000");
            properties.put("download.chunkSizeBytes", "7");
            // Each setting is split at its first '=', so "a=b=c" sets key a to "b=c"; a setting
            // without '=' makes substring throw. Settings override the defaults above because put
            // replaces the value.
            for (String setting : settings) {
                properties.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
            m_nodeProperties.add(properties);
        }
    }

    /** Settings read from a properties file holding the given key=value lines. */
    public static PropertiesFileAppConfig appConfig(String... settings) throws IOException {
        // The file is removed when the JVM exits; the settings are written one per line in the
        // given order.
        Path file = Files.createTempFile("tdfs-test", ".properties");
        Files.write(file, List.of(settings));
        file.toFile().deleteOnExit();
        return new PropertiesFileAppConfig(file.toString());
    }

    public static String host(int node) {
        return "127.0.0." + (node + 1);
    }

    public Path root(int node) {
        return Paths.get(m_nodeProperties.get(node).getProperty("filestore.root"));
    }

    public int port(int node) {
        return Integer.parseInt(m_nodeProperties.get(node).getProperty("filestore.port"));
    }

    public int statusPort() {
        return m_statusPort;
    }

    public TestCluster start(boolean withSchedules) throws Exception {
        for (int i = 0; i < m_nodes.length; i++) {
            // Nodes are loaded in index order, each with tdfs.config pointing to its own
            // properties file written into m_dir.
            m_nodes[i] = load("filestore-node.xml", "tdfs.config", write("node" + i, m_nodeProperties.get(i)), withSchedules);
        }
        return this;
    }

    public GenericXmlApplicationContext node(int node) {
        return m_nodes[node];
    }

    public <T> T bean(int node, Class<T> type) {
        return m_nodes[node].getBean(type);
    }

    /** The client library as a calling program wires it, on the machine of node 0. */
    public FileStoreService client() throws IOException {
        // Built once and cached; only these seven keys are copied, all from node 0, so the client
        // shares node 0's hostname and root.
        if (m_client == null) {
            Properties properties = new Properties();
            for (String key : new String[] {"filestore.hostname", "filestore.root", "filestore.status.port",
                    "ha2.filestore.enabled", "zookeeper.connect", "client.timeoutMs", "download.chunkSizeBytes"}) {
                properties.put(key, m_nodeProperties.get(0).getProperty(key));
            }
            m_client = load("client-context.xml", "tdfs.client.config", write("client", properties), false);
        }
        return m_client.getBean(FileStoreService.class);
    }

    private Path write(String name, Properties properties) throws IOException {
        // Written inside m_dir so close() deletes it along with the node folders.
        Path file = m_dir.resolve(name + ".properties");
        try (var writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }
        return file;
    }

    private static GenericXmlApplicationContext load(String xml, String key, Path config, boolean withSchedules) {
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // addFirst gives this source the highest precedence in the environment, so its single
        // entry, the config file path under the given key, wins over any other source with that
        // key.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource(key, Map.of(key, config.toString())));
        context.load(xml);
        // Bean definitions can only be removed before refresh(); dropping every
        // ContextLifecycleScheduledTaskRegistrar definition here means refresh() starts no
        // scheduled jobs, leaving tests to run them by hand.
        if (!withSchedules) {
            for (String name : context.getBeanDefinitionNames()) {
                if (ContextLifecycleScheduledTaskRegistrar.class.getName().equals(context.getBeanDefinition(name).getBeanClassName())) {
                    context.removeBeanDefinition(name);
                }
            }
        }
        context.refresh();
        return context;
    }

    /** A Thrift call to a node from 127.0.0.1, a whitelisted address. */
    public <T> T call(int node, ThriftCall<T> call) throws Exception {
        return callFrom("127.0.0.1", node, call);
    }

    public <T> T callFrom(String fromAddress, int node, ThriftCall<T> call) throws Exception {
        Socket socket = new Socket();
        // Binding the local end first sets the source address the node sees; port 0 lets the
        // system pick any free local port.
        socket.bind(new InetSocketAddress(fromAddress, 0));
        socket.connect(new InetSocketAddress(host(node), port(node)));
        TSocket transport = new TSocket(socket);
        try {
            return call.call(new FileTransferManagerService.Client(new TBinaryProtocol(transport)));
        } finally {
            // Closed in finally so the socket is released even when the call throws.
            transport.close();
        }
    }

    /** Writes a folder straight into a node's final location, as an injection does. */
    public Path writeFolder(int node, String fileType, String folderId, String fileName, String content) throws IOException {
        // The path comes from the node's own FileStorePath bean, so the node must be started.
        Path folder = Paths.get(bean(node, FileStorePath.class).getFinalFolderPath(new FolderInfo(fileType, folderId)));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(fileName), content);
        return folder;
    }

    public boolean hasFolder(int node, String fileType, String folderId) {
        // Only a directory counts; a plain file at that path gives false.
        return Files.isDirectory(Paths.get(bean(node, FileStorePath.class).getFinalFolderPath(new FolderInfo(fileType, folderId))));
    }

    /** One round of the propagation jobs on every node: tell the others, then fetch. */
    public void propagate() {
        // Every node announces before any node fetches, so each fetch in the round runs after all
        // announcements of that round.
        for (GenericXmlApplicationContext node : m_nodes) {
            node.getBean(ScheduledFoldersPropagator.class).periodicFileInfoPropagate();
        }
        for (GenericXmlApplicationContext node : m_nodes) {
            node.getBean(ScheduledFoldersFetcher.class).periodicFilesGet();
            node.getBean(ScheduledFoldersFetcher.class).periodicInternalFilesGet();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds; the check after the loop lets
        // a condition that turned true during the last sleep still pass.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    public void stop(int node) {
        // Stopping a node twice, or before start(), does nothing.
        if (m_nodes[node] != null) {
            m_nodes[node].close();
            m_nodes[node] = null;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        // The client goes first, then every node, then ZooKeeper, and the directory last.
        if (m_client != null) {
            m_client.close();
        }
        for (int i = 0; i < m_nodes.length; i++) {
            stop(i);
        }
        m_zookeeper.close();
        FileUtils.deleteQuietly(m_dir.toFile());
    }
}
