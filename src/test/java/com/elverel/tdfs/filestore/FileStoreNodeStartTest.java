/*
 * Starts a two-node cluster, with node 1 seeded as ReadOnly, through cluster.start(true), and
 * checks the startup path on live nodes. Each node must publish its host record under /tdfs/hosts/
 * followed by its address, carrying its state and Thrift port, and node 0 must write ReadWrite
 * back to its own state file. The test then checks that node 1's locator lists itself first and
 * that the Thrift service refuses a caller outside the whitelist. It also checks that exactly the
 * expected set of scheduled jobs is registered, and that stopping node 1 removes its registration
 * and closes its status listener.
 */
package com.elverel.tdfs.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.thrift.transport.TTransportException;
import org.junit.Test;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

/**
 * A node started from its context file as the main class starts it.
 */
public class FileStoreNodeStartTest {
    @Test
    public void startRegistersTheHostServesBehindTheWhitelistAndSchedulesEveryJob() throws Exception {
        try (TestCluster cluster = new TestCluster(2)) {
            Files.createDirectories(cluster.root(1));
            Files.writeString(cluster.root(1).resolve("fs-node-state"), "ReadOnly");
            cluster.start(true);

            try (ZkConnection zk = cluster.bean(0, ZkConnectionProvider.class).getConnection()) {
                FileStoreHostInfo first = FileStoreHostInfo.fromByteArray(zk.getData("/tdfs/hosts/127.0.0.1"));
                assertEquals(NodeState.ReadWrite, first.getNodeState());
                assertEquals(cluster.port(0), first.getPort());
                assertEquals("ReadWrite", Files.readString(cluster.root(0).resolve("fs-node-state")));
                assertEquals(NodeState.ReadOnly, FileStoreHostInfo.fromByteArray(zk.getData("/tdfs/hosts/127.0.0.2")).getNodeState());

                HostLocator locator = cluster.bean(1, HostLocator.class);
                TestCluster.await("both hosts listed", () -> locator.getHostList() != null && locator.getHostList().size() == 2);
                assertEquals(List.of("127.0.0.2", "127.0.0.1"), locator.getHostList().stream().map(FileStoreHostInfo::getHostName).collect(Collectors.toList()));

                assertEquals(NodeState.ReadWrite, cluster.call(0, client -> client.getNodeState()));
                try {
                    cluster.callFrom("127.0.0.3", 0, client -> client.getNodeState());
                    fail("a caller outside the whitelist was served");
                } catch (TTransportException expected) {
                    // refused
                }

                // Collects Class.method names for the tasks of every ScheduledTaskHolder; the
                // TreeSet makes the comparison ignore order and duplicates, and the cast fails for
                // any scheduled task that is not a method runnable.
                Set<String> scheduled = new TreeSet<>();
                for (ScheduledTaskHolder holder : cluster.node(0).getBeansOfType(ScheduledTaskHolder.class).values()) {
                    holder.getScheduledTasks().forEach(task -> {
                        ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getTask().getRunnable();
                        scheduled.add(runnable.getTarget().getClass().getSimpleName() + "." + runnable.getMethod().getName());
                    });
                }
                // The set must match exactly, so adding or removing a scheduled job means updating
                // this list.
                assertEquals(new TreeSet<>(List.of("DeletedFoldersReaper.run", "EmptyFoldersReaper.run", "FailedTransfersReaper.run",
                        "FileHandleCacheEvictor.run", "FoldersReconciler.run", "MissingFoldersFetcher.run",
                        "ScheduledFoldersFetcher.periodicFilesGet", "ScheduledFoldersFetcher.periodicInternalFilesGet",
                        "ScheduledFoldersPropagator.periodicFileInfoPropagate", "ZookeeperCleaner.run")), scheduled);

                cluster.stop(1);
                // getData returns null once the node is gone; its checked exceptions are wrapped
                // so the condition can be handed to await.
                TestCluster.await("registration removed", () -> {
                    try {
                        return zk.getData("/tdfs/hosts/127.0.0.2") == null;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                assertNull(zk.getData("/tdfs/hosts/127.0.0.2"));
                // Both nodes share the status port number on different addresses, so connecting to
                // node 1's address checks that only node 1's listener closed with its context.
                try (Socket status = new Socket(TestCluster.host(1), cluster.statusPort())) {
                    fail("the stopped node's status service still listens");
                } catch (ConnectException expected) {
                    // closed with its context
                }
            }
        }
    }
}
