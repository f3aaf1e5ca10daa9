/*
 * Runs each scheduled job by hand on one shared two-node cluster started without schedules, with
 * every hold-off set to 0 so freshly written folders are acted on at once. Lists are planted as
 * list.tmp files inside folders whose file type is the list type, and the jobs are expected to
 * consume those folders when they finish. Because the cluster and its folders persist across
 * tests, each test uses its own folder ids, and tests that change shared state (node state, reap
 * hold-off, blocking files) restore it in finally blocks.
 */
package com.elverel.tdfs.filestore.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.FolderList;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ListType;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.filehandlecache.FileHandleCache;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduled jobs, run by hand on two nodes with no hold-offs.
 */
public class JobsTest {
    /**
     * Shared by every test in the class; folders left by one test stay visible to the next.
     */
    private static TestCluster s_cluster;

    @BeforeClass
    public static void startCluster() throws Exception {
        // minEvictableIdleMs=1 lets a file handle be evicted after 1 ms idle, which the eviction
        // test's 20 ms sleep exceeds.
        s_cluster = new TestCluster(2, "holdoff.someFileMs=0", "holdoff.allFileMs=0", "holdoff.folderReapMs=0",
                "holdoff.failedTransfersMs=0", "holdoff.emptyFoldersMs=0", "emptyFoldersReaper.enabled=true",
                "fileHandleCache.minEvictableIdleMs=1").start(false);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        s_cluster.close();
    }

    private static Path writeList(int node, String listType, String listId, String fileType, long startTime, ListType type, String... folders)
            throws Exception {
        // A list is a folder whose file type is the list type and whose id is listId; its entry
        // count is the number of folder ids passed.
        Path folder = Paths.get(s_cluster.bean(node, FileStorePath.class).getFinalFolderPath(new FolderInfo(listType, listId)));
        Files.createDirectories(folder);
        new FolderList(fileType, startTime, type, folders.length, List.of(folders)).writeToFile(folder.resolve("list.tmp"));
        return folder;
    }

    /**
     * Sleeping 20 ms on both sides puts the returned time strictly between folders written before
     * and after the call.
     */
    private static long pause() throws InterruptedException {
        Thread.sleep(20);
        long now = System.currentTimeMillis();
        Thread.sleep(20);
        return now;
    }

    private static void holdOffReaps(int seconds) throws Exception {
        // Sent to node 0 over Thrift; 0 seconds lifts the hold-off again.
        s_cluster.call(0, client -> { client.holdOffReaps(seconds); return null; });
    }

    private static boolean has(int node, String folderId) {
        return s_cluster.hasFolder(node, "extracts", folderId);
    }

    @Test
    public void reconcilerDeletesUnlistedOlderFoldersAndFetchesListedMissingOnes() throws Exception {
        s_cluster.writeFolder(0, "extracts", "reconcile-listed", "a.txt", "a");
        s_cluster.writeFolder(0, "extracts", "reconcile-unlisted-old", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "reconcile-missing", "a.txt", "a");
        // Folders written before this time count as older than the list, the one written after as
        // newer.
        long start = pause();
        s_cluster.writeFolder(0, "extracts", "reconcile-unlisted-new", "a.txt", "a");
        // A full list naming a folder that only node 1 has and one node 0 already has.
        Path list = writeList(0, "ToReconcileWithExternalSource", "reconcile-list", "extracts", start, ListType.FULL, "reconcile-missing", "reconcile-listed");

        s_cluster.bean(0, FoldersReconciler.class).run();

        assertTrue(has(0, "reconcile-listed"));
        assertTrue(has(0, "reconcile-missing"));
        // Unlisted but newer than the list's start time, so it survives.
        assertTrue(has(0, "reconcile-unlisted-new"));
        assertFalse(has(0, "reconcile-unlisted-old"));
        // The processed list folder itself is removed.
        assertFalse(Files.exists(list));
    }

    @Test
    public void reconcilerTakesTheNewestListOfItsTypeAndLeavesOtherTypesLists() throws Exception {
        s_cluster.writeFolder(0, "extracts", "r-a", "a.txt", "a");
        s_cluster.writeFolder(0, "extracts", "r-b", "b.txt", "b");
        long start = pause();
        // Two lists of the extracts type, one starting a second earlier, plus a list of another
        // type.
        Path older = writeList(0, "ToReconcileWithExternalSource", "r-older", "extracts", start - 1000, ListType.FULL, "r-a");
        Path newer = writeList(0, "ToReconcileWithExternalSource", "r-newer", "extracts", start, ListType.FULL, "r-a", "r-b");
        Path otherType = writeList(0, "ToReconcileWithExternalSource", "r-other", "workbooks", start, ListType.FULL);

        s_cluster.bean(0, FoldersReconciler.class).run();

        assertTrue(has(0, "r-a"));
        assertTrue(has(0, "r-b"));
        assertFalse(Files.exists(older));
        assertFalse(Files.exists(newer));
        // Only lists of the extracts type are consumed; the workbooks list is left in place.
        assertTrue(Files.exists(otherType));
        // Removed so later reconcile runs in this class do not find it.
        FileUtils.deleteDirectory(otherType.toFile());
    }

    @Test
    public void reconcileOnAReadOnlyHostDeletesButDoesNotFetch() throws Throwable {
        s_cluster.writeFolder(0, "extracts", "ro-unlisted", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "ro-missing", "a.txt", "a");
        long start = pause();
        // The state change is polled for with await rather than assumed visible at once.
        s_cluster.call(0, client -> { client.setNodeState(NodeState.ReadOnly); return null; });
        HostLocator locator = s_cluster.bean(0, HostLocator.class);
        TestCluster.await("read-only", locator::isHostReadOnly);
        try {
            s_cluster.bean(0, FileReconciliationService.class).reconcileFolders(new ArrayList<>(List.of("ro-missing")), start, "extracts");
        } finally {
            // Restored in finally so the following tests run against a read-write node.
            s_cluster.call(0, client -> { client.setNodeState(NodeState.ReadWrite); return null; });
            TestCluster.await("read-write", () -> !locator.isHostReadOnly());
        }
        assertFalse(has(0, "ro-unlisted"));
        // The unlisted folder is deleted, but ro-missing, present on node 1, is not fetched.
        assertFalse(has(0, "ro-missing"));
    }

    @Test
    public void reconcileStopsWhileReapsAreHeldOffAndKeepsItsListForALaterRun() throws Throwable {
        s_cluster.writeFolder(0, "extracts", "ho-unlisted", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "ho-missing", "a.txt", "a");
        long start = pause();
        Path list = writeList(0, "ToReconcileWithExternalSource", "ho-list", "extracts", start, ListType.FULL, "ho-missing");
        holdOffReaps(60);
        try {
            s_cluster.bean(0, FoldersReconciler.class).run();
        } finally {
            holdOffReaps(0);
        }
        // While held off nothing is deleted or fetched and the list stays for the next run.
        assertTrue(has(0, "ho-unlisted"));
        assertFalse(has(0, "ho-missing"));
        assertTrue(Files.exists(list));

        // The same list is applied once the hold-off is lifted.
        s_cluster.bean(0, FoldersReconciler.class).run();

        assertFalse(has(0, "ho-unlisted"));
        assertTrue(has(0, "ho-missing"));
        assertFalse(Files.exists(list));
    }

    @Test
    public void missingFoldersFetcherFetchesWhatIsMissingAndRecordsOnlyFullListsSyncStatus() throws Exception {
        s_cluster.writeFolder(0, "extracts", "fetch-present", "a.txt", "local");
        s_cluster.writeFolder(1, "extracts", "fetch-present", "a.txt", "remote");
        s_cluster.writeFolder(1, "extracts", "fetch-a", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "fetch-b", "b.txt", "b");
        PropagationDataManager data = s_cluster.bean(0, PropagationDataManager.class);
        // A full list with start time 5000 naming three folders: one present on both nodes, one on
        // neither, one only on node 1.
        Path full = writeList(0, "ToFetchFolderIds", "fetch-full", "extracts", 5000, ListType.FULL, "fetch-present", "fetch-lost", "fetch-a");

        s_cluster.bean(0, MissingFoldersFetcher.class).run();

        assertTrue(has(0, "fetch-a"));
        // The folder already present keeps its local content rather than node 1's "remote".
        assertEquals("local", Files.readString(Paths.get(s_cluster.bean(0, FileStorePath.class)
                .getFinalFilePath(new FileInfo(new FolderInfo("extracts", "fetch-present"), "a.txt")))));
        assertEquals(new GlobalSyncStatus(5000, 3, 3, 0), data.getLatestSyncStatus());
        assertFalse(Files.exists(full));

        writeList(0, "ToFetchFolderIds", "fetch-partial", "extracts", 6000, ListType.PARTIAL, "fetch-b");
        s_cluster.bean(0, MissingFoldersFetcher.class).run();

        assertTrue(has(0, "fetch-b"));
        // A partial list fetches its folder but leaves the recorded sync status as the full list
        // set it.
        assertEquals(new GlobalSyncStatus(5000, 3, 3, 0), data.getLatestSyncStatus());
    }

    @Test
    public void fetchPassesOverUnreachableHostsAndCountsFailuresPerCall() throws Exception {
        PropagationDataManager data = s_cluster.bean(0, PropagationDataManager.class);
        FileStoreNodeInfo unreachable = new FileStoreNodeInfo("127.0.0.9", 1);
        FileStoreNodeInfo node1 = new FileStoreNodeInfo(TestCluster.host(1), s_cluster.port(1));
        s_cluster.writeFolder(1, "extracts", "fetch-second-host", "a.txt", "a");
        // The unreachable host is listed first, so the fetch has to move on to node 1.
        data.addFolderToFetch(new FolderTransferInfo(new FolderInfo("extracts", "fetch-second-host"), new ArrayList<>(List.of(unreachable, node1))));
        FileReconciliationService service = s_cluster.bean(0, FileReconciliationService.class);

        // The count is 0 here, 1 below where one folder cannot be received, and 0 for an empty id
        // list.
        assertEquals(0, service.fetchMissingFolders(new ArrayList<>(List.of("fetch-second-host")), "extracts"));
        assertTrue(has(0, "fetch-second-host"));

        // The folder cannot be received on node 0: its transfer folder is a file.
        FolderInfo blocked = new FolderInfo("extracts", "fetch-blocked");
        s_cluster.writeFolder(1, "extracts", "fetch-blocked", "a.txt", "a");
        data.addFolderToFetch(new FolderTransferInfo(blocked, new ArrayList<>(List.of(node1))));
        Path transfer = Paths.get(s_cluster.bean(0, FileStorePath.class).getTransferringFolderPath(blocked));
        Files.createDirectories(transfer.getParent());
        Files.writeString(transfer, "not a directory");
        try {
            assertEquals(1, service.fetchMissingFolders(new ArrayList<>(List.of("fetch-blocked")), "extracts"));
        } finally {
            // Deleted in finally so the blocking file does not outlive the test.
            Files.delete(transfer);
        }
        assertEquals(0, service.fetchMissingFolders(new ArrayList<>(), "extracts"));
    }

    @Test
    public void deletedFoldersReaperDeletesListedFoldersButNotWhileHeldOff() throws Exception {
        s_cluster.writeFolder(0, "extracts", "delete-listed", "a.txt", "a");
        s_cluster.writeFolder(0, "extracts", "delete-unlisted", "a.txt", "a");
        // A partial delete list naming one of the two folders.
        Path list = writeList(0, "ToDeleteFolderIds", "delete-list", "extracts", 1, ListType.PARTIAL, "delete-listed");
        holdOffReaps(60);
        try {
            s_cluster.bean(0, DeletedFoldersReaper.class).run();
        } finally {
            holdOffReaps(0);
        }
        assertTrue(has(0, "delete-listed"));
        // Held off, the reaper deletes nothing and keeps its list.
        assertTrue(Files.exists(list));

        s_cluster.bean(0, DeletedFoldersReaper.class).run();

        assertFalse(has(0, "delete-listed"));
        assertTrue(has(0, "delete-unlisted"));
        assertFalse(Files.exists(list));
    }

    @Test
    public void failedTransfersReaperRemovesStaleTransfers() throws Exception {
        Path transfer = Paths.get(s_cluster.bean(0, FileStorePath.class).getTransferringFolderPath(new FolderInfo("extracts", "transfer-stale")));
        Files.createDirectories(transfer);
        Files.writeString(transfer.resolve("part.txt"), "part");
        // Ten seconds old, past the zero hold-off for failed transfers.
        transfer.resolve("part.txt").toFile().setLastModified(System.currentTimeMillis() - 10000);
        transfer.toFile().setLastModified(System.currentTimeMillis() - 10000);

        s_cluster.bean(0, FailedTransfersReaper.class).run();

        assertFalse(Files.exists(transfer));
    }

    @Test
    public void emptyFoldersReaperRemovesEmptyFolders() throws Exception {
        Path empty = Paths.get(s_cluster.bean(0, FileStorePath.class).getFinalFolderPath(new FolderInfo("extracts", "reap-empty")));
        Files.createDirectories(empty);
        empty.toFile().setLastModified(System.currentTimeMillis() - 10000);
        s_cluster.writeFolder(0, "extracts", "reap-full", "a.txt", "a");

        s_cluster.bean(0, EmptyFoldersReaper.class).run();

        assertFalse(Files.exists(empty));
        assertTrue(has(0, "reap-full"));
    }

    @Test
    public void fileHandleCacheEvictorClosesIdleHandlesAndForgetsTheirFolders() throws Exception {
        s_cluster.writeFolder(0, "extracts", "handle-read", "a.txt", "abc");
        FileInfo file = new FileInfo(new FolderInfo("extracts", "handle-read"), "a.txt");
        // Reading a chunk through Thrift opens a handle, so the cache then reports folders other
        // than zero.
        s_cluster.call(0, client -> client.receiveFileChunkFromServer(file, 0, 3));
        FileHandleCache cache = s_cluster.bean(0, FileHandleCache.class);
        assertFalse(cache.logStatistics().contains("folders=0"));
        // Idles the handle past the 1 ms eviction limit.
        Thread.sleep(20);

        s_cluster.bean(0, FileHandleCacheEvictor.class).run();

        String statistics = cache.logStatistics();
        // The statistics string is the failure message, so a failing run shows the counts.
        assertTrue(statistics, statistics.contains("folders=0") && statistics.contains("ReadIdle=0") && statistics.contains("WriteIdle=0"));
    }

    @Test
    public void zookeeperCleanerRefreshesThisHostAndRemovesStaleRegistrations() throws Exception {
        try (ZkConnection zk = s_cluster.bean(0, ZkConnectionProvider.class).getConnection()) {
            FileStoreHostInfo ghost = new FileStoreHostInfo();
            ghost.setHostName("ghost");
            ghost.setNodeState(NodeState.ReadWrite);
            // A registration stamped at time 1, far older than any live host's update.
            ghost.setUpdatedTimestamp(1);
            zk.getClient().create().forPath("/tdfs/hosts/ghost", ghost.toByteArray());
            // Data that cannot be read as host info.
            zk.getClient().create().forPath("/tdfs/hosts/garbage", "garbage".getBytes(StandardCharsets.UTF_8));
            long before = FileStoreHostInfo.fromByteArray(zk.getData("/tdfs/hosts/127.0.0.1")).getUpdatedTimestamp();
            Thread.sleep(20);

            s_cluster.bean(0, ZookeeperCleaner.class).run();

            assertNull(zk.getData("/tdfs/hosts/ghost"));
            assertNull(zk.getData("/tdfs/hosts/garbage"));
            assertTrue(FileStoreHostInfo.fromByteArray(zk.getData("/tdfs/hosts/127.0.0.1")).getUpdatedTimestamp() > before);
            // Node 1's registration is kept.
            assertTrue(zk.getData("/tdfs/hosts/127.0.0.2") != null);
        }
    }
}
