/*
 * Tests HostLocator against an in-process ZooKeeper server and in standalone mode. The helpers
 * build a locator and a separate ZooKeeper connection from the same settings, then write
 * FileStoreHostInfo records straight to each host's registration path, as if nodes had registered.
 * The tests cover listing this host first, leaving out a registration whose data is not a host
 * record, picking up a later registration through the watch, and falling back to read-only once
 * ZooKeeper stops. They also cover dropping this host when its registration is deleted, and taking
 * the state from the file on disk when standalone.
 */
package com.elverel.tdfs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.auth.OpenZkAuthProvider;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class HostLocatorTest {
    private static HostLocator locator(IFileStoreSettings settings) {
        // The locator gets its own connection provider, separate from the connection the tests
        // write through.
        return new HostLocator(settings, new ZkConnectionProvider(settings, new OpenZkAuthProvider()), new ZkFolderPath());
    }

    /**
     * Writes a host record directly at its registration path, creating parent nodes on the first
     * write; the port is a fixed 9100 because only names and states are checked.
     */
    private static void register(ZkConnection zk, String host, NodeState state) throws Exception {
        FileStoreHostInfo info = new FileStoreHostInfo();
        info.setHostName(host);
        info.setPort(9100);
        info.setNodeState(state);
        zk.getClient().create().creatingParentsIfNeeded().forPath(ZkFolderPath.getRegistrationPathForHost(host), info.toByteArray());
    }

    /**
     * Reduces hosts to names so order and membership can be compared.
     */
    private static List<String> names(List<FileStoreHostInfo> hosts) {
        return hosts.stream().map(FileStoreHostInfo::getHostName).collect(Collectors.toList());
    }

    @Test
    public void listsTheLocalHostFirstAndFallsBackToReadOnlyWhenZooKeeperIsLost() throws Exception {
        try (TestingServer zookeeper = new TestingServer()) {
            // The configured hostname "ME" differs in case from the registered "me", yet "me" is
            // expected first, so this host is matched regardless of that case difference. The
            // short session and connection timeouts let the loss of ZooKeeper show within the
            // test's wait.
            IFileStoreSettings settings = new FileStoreSettings(TestCluster.appConfig("ha2.filestore.enabled=true",
                    "filestore.hostname=ME", "zookeeper.connect=" + zookeeper.getConnectString(),
                    "zookeeper.sessionTimeoutMs=3000", "zookeeper.connectionTimeoutMs=1000"));
            HostLocator locator = locator(settings);
            try (ZkConnection zk = new ZkConnectionProvider(settings, new OpenZkAuthProvider()).getConnection()) {
                register(zk, "a", NodeState.ReadWrite);
                register(zk, "b", NodeState.ReadOnly);
                register(zk, "me", NodeState.ReadWrite);
                // A registration whose bytes are not a host record; it must appear in no list.
                zk.getClient().create().forPath("/tdfs/hosts/broken", "broken".getBytes(StandardCharsets.UTF_8));
                assertTrue(locator.isReady());

                List<String> hosts = names(locator.getHostList());
                // Only the first position is fixed, so the rest is compared as a set.
                assertEquals("me", hosts.get(0));
                assertEquals(Set.of("me", "a", "b"), Set.copyOf(hosts));
                List<String> writable = names(locator.getReadWriteHostList());
                assertEquals("me", writable.get(0));
                assertEquals(Set.of("me", "a"), Set.copyOf(writable));

                // A host registered later is seen through the ZooKeeper watch.
                register(zk, "c", NodeState.ReadWrite);
                // The watch delivers the new host asynchronously, so the test waits instead of
                // asserting at once.
                TestCluster.await("host c seen", () -> names(locator.getReadWriteHostList()).contains("c"));
                // Lets the watch handle its queued events while ZooKeeper still answers them.
                Thread.sleep(1000);
            }

            // After the server stops, the locator keeps its last hosts but reports each one
            // ReadOnly, which empties the writable list.
            zookeeper.stop();
            TestCluster.await("hosts read-only", () -> locator.getReadWriteHostList().isEmpty());
            assertTrue(locator.getHostList().stream().allMatch(host -> host.getNodeState() == NodeState.ReadOnly));
            locator.stop();
        }
    }

    @Test
    public void forgetsThisHostOnceItsRegistrationIsRemoved() throws Exception {
        try (TestingServer zookeeper = new TestingServer()) {
            IFileStoreSettings settings = new FileStoreSettings(TestCluster.appConfig("ha2.filestore.enabled=true",
                    "filestore.hostname=me", "zookeeper.connect=" + zookeeper.getConnectString()));
            HostLocator locator = locator(settings);
            try (ZkConnection zk = new ZkConnectionProvider(settings, new OpenZkAuthProvider()).getConnection()) {
                register(zk, "me", NodeState.ReadWrite);
                register(zk, "other", NodeState.ReadWrite);
                // The locator reads this host's own state from its registration record.
                assertEquals(NodeState.ReadWrite, locator.getNodeState());

                // Deleting this host's registration makes the locator drop its current host info
                // while keeping the other host.
                zk.getClient().delete().forPath(ZkFolderPath.getRegistrationPathForHost("me"));
                TestCluster.await("this host forgotten", () -> locator.getCurrentHostInfo() == null);
                assertEquals(List.of("other"), names(locator.getHostList()));
            }
            locator.stop();
        }
    }

    @Test
    public void standaloneListsOnlyThisHostWithTheStateOnDisk() throws Exception {
        Path root = Files.createTempDirectory("tdfs-standalone");
        // The state file sits in the configured root, where the standalone locator reads it; no
        // ZooKeeper server is started for this test.
        Files.writeString(root.resolve(HostLocator.STATE_FILE_NAME), "DecommissionedReadOnly");
        HostLocator locator = locator(new FileStoreSettings(TestCluster.appConfig("standalone=true",
                "filestore.hostname=solo", "filestore.root=" + root)));

        assertTrue(locator.isReady());
        assertEquals(List.of("solo"), names(locator.getHostList()));
        assertEquals(NodeState.DecommissionedReadOnly, locator.getNodeState());
        // DecommissionedReadOnly is not writable, so the only host is absent from the writable
        // list.
        assertTrue(locator.getReadWriteHostList().isEmpty());
    }
}
