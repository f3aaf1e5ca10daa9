/*
 * Drives the Thrift and status services of a two-node cluster that every test in the class shares;
 * the cluster is started once with the empty-folders reaper enabled and a zero hold-off. Tests
 * reach a node's service through cluster.call and inspect files through that node's FileStorePath
 * and other beans. They call propagate to run folder propagation on demand. Because the cluster is
 * shared, each test uses its own folder ids, and tests that change a node's state set it back to
 * ReadWrite. Covered are chunked uploads and their move into place, read-only and decommission
 * rules, folder listing and chunk reads, propagation, forced sync, cloning, and the sync status
 * kept in ZooKeeper and reported by the status service.
 */
package com.elverel.tdfs.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.status.IClientStatusConnection;
import com.elverel.tdfs.filestore.status.StatusClient;
import com.elverel.tdfs.filestore.status.SyncStatusZKTool;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreStatus;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.RemoteFileChunk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Thrift and status services of two nodes.
 */
public class FileStoreNodeTest {
    /**
     * Shared by every test; set in startCluster and closed in stopCluster.
     */
    private static TestCluster s_cluster;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The empty-folders reaper is switched on with a zero hold-off for the forced-sync test,
        // which expects an empty folder on node 1 to be removed.
        s_cluster = new TestCluster(2, "emptyFoldersReaper.enabled=true", "holdoff.emptyFoldersMs=0").start(false);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        s_cluster.close();
    }

    /**
     * Sends the whole content as one chunk at offset 0 with nothing left to send, then finishes
     * the folder, so the file reaches its final place within one call.
     */
    static void upload(TestCluster cluster, int node, FolderInfo folder, String fileName, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        cluster.call(node, client -> {
            client.sendFileChunk(new RemoteFileChunk(new FileInfo(folder, fileName), 0, bytes.length, ByteBuffer.wrap(bytes), 0));
            client.finishTransferringFolder(folder, true);
            return null;
        });
    }

    /**
     * Sets the state over Thrift, then waits until the node's own locator reports it, so later
     * calls see the new state.
     */
    private static void setState(int node, NodeState state) throws Exception {
        s_cluster.call(node, client -> { client.setNodeState(state); return null; });
        HostLocator locator = s_cluster.bean(node, HostLocator.class);
        TestCluster.await("state " + state, () -> locator.getNodeState() == state);
    }

    @Test
    public void uploadIsReceivedBesideTheFolderThenMovedIntoPlaceOnce() throws Exception {
        FolderInfo folder = new FolderInfo("extracts", "upload-folder");
        FileInfo file = new FileInfo(folder, "data.txt");
        FileStorePath paths = s_cluster.bean(0, FileStorePath.class);
        s_cluster.call(0, client -> {
            // Two 6-byte chunks: offset 0 with 6 bytes still to come, then offset 6 with none,
            // giving "hello upload".
            client.sendFileChunk(new RemoteFileChunk(file, 0, 6, ByteBuffer.wrap("hello ".getBytes()), 6));
            client.sendFileChunk(new RemoteFileChunk(file, 6, 6, ByteBuffer.wrap("upload".getBytes()), 0));
            return null;
        });
        // Until the folder is finished, its files sit in a sibling folder named by the final path
        // plus _TDFSTRNSFR, and the final folder does not exist yet.
        assertEquals("hello upload", Files.readString(Paths.get(paths.getFinalFolderPath(folder) + "_TDFSTRNSFR", "data.txt")));
        assertFalse(s_cluster.hasFolder(0, "extracts", "upload-folder"));

        s_cluster.call(0, client -> { client.finishTransferringFolder(folder, true); return null; });
        assertEquals("hello upload", Files.readString(Paths.get(paths.getFinalFilePath(file))));
        try {
            // Once a folder id is finished, any further chunk for it is refused with
            // FolderIdAlreadyTransferredException, even at offset 0.
            s_cluster.call(0, client -> { client.sendFileChunk(new RemoteFileChunk(file, 0, 1, ByteBuffer.wrap("x".getBytes()), 0)); return null; });
            fail("a second upload of the folder id was taken");
        } catch (FolderIdAlreadyTransferredException expected) {
            // refused
        }
    }

    @Test
    public void readOnlyNodeRefusesWrites() throws Exception {
        setState(1, NodeState.ReadOnly);
        try {
            upload(s_cluster, 1, new FolderInfo("extracts", "upload-readonly"), "a.txt", "a");
            fail("a read-only node took an upload");
        } catch (TApplicationException expected) {
            // The refusal arrives as a TApplicationException, and no folder for the upload may be
            // left on the node.
            assertFalse(s_cluster.hasFolder(1, "extracts", "upload-readonly"));
        } finally {
            // Restores ReadWrite for the tests that follow on the shared cluster.
            setState(1, NodeState.ReadWrite);
        }
    }

    @Test
    public void servesFolderListsManifestsChunksAndPaths() throws Exception {
        // a.txt holds ten bytes, "abcdefghij", and sub/b.txt lies one level down, so the manifest
        // has to descend into subfolders.
        Path folder = s_cluster.writeFolder(0, "extracts", "served-folder", "a.txt", "abcdefghij");
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub/b.txt"), "b");
        FolderInfo folderInfo = new FolderInfo("extracts", "served-folder");
        // File names carry a leading slash, the same form the manifest returns.
        FileInfo fileInfo = new FileInfo(folderInfo, "/a.txt");

        List<String> ids = s_cluster.call(0, client -> client.listAllLocalFolders("extracts")).stream()
                .map(LocalFolderInfo::getFolderId).collect(Collectors.toList());
        assertTrue(ids.contains("served-folder"));
        assertEquals("served-folder", s_cluster.call(0, client -> client.getFolderInfo(folderInfo)).getFolderId());
        List<String> manifest = s_cluster.call(0, client -> client.getFolderManifest(folderInfo)).stream()
                .map(FileInfo::getFileName).sorted().collect(Collectors.toList());
        assertEquals(List.of("/a.txt", "/sub/b.txt"), manifest);

        // Reading 4 bytes at offset 4 of the 10-byte file gives "efgh" with 10 - 8 = 2 bytes left.
        RemoteFileChunk chunk = s_cluster.call(0, client -> client.receiveFileChunkFromServer(fileInfo, 4, 4));
        assertEquals("efgh", new String(chunk.getDataBuffer(), StandardCharsets.UTF_8));
        assertEquals(2, chunk.getBytesLeft());
        // A read past the end is cut short: 4 bytes asked at offset 8 return only "ij", with 0
        // left.
        RemoteFileChunk last = s_cluster.call(0, client -> client.receiveFileChunkFromServer(fileInfo, 8, 4));
        assertEquals("ij", new String(last.getDataBuffer(), StandardCharsets.UTF_8));
        assertEquals(0, last.getBytesLeft());

        assertEquals(folder.toString(), s_cluster.call(0, client -> client.getLocalFolderPath(folderInfo)));
        assertEquals(folder.resolve("a.txt").toString(), s_cluster.call(0, client -> client.getLocalFilePath(fileInfo)));
        // Node 1 holds no copy, so it answers with an empty string instead of an error.
        assertEquals("", s_cluster.call(1, client -> client.getLocalFolderPath(folderInfo)));
    }

    @Test
    public void folderCreatedOnOneNodeReachesTheOther() throws Exception {
        upload(s_cluster, 0, new FolderInfo("extracts", "propagated-folder"), "p.txt", "propagated");
        // The upload alone does not copy the folder to node 1; the copy only exists after
        // propagate.
        assertFalse(s_cluster.hasFolder(1, "extracts", "propagated-folder"));

        s_cluster.propagate();

        assertTrue(s_cluster.hasFolder(1, "extracts", "propagated-folder"));
        assertEquals("propagated", Files.readString(Paths.get(s_cluster.bean(1, FileStorePath.class)
                .getFinalFilePath(new FileInfo(new FolderInfo("extracts", "propagated-folder"), "p.txt")))));
    }

    @Test
    public void forceSyncReapsEmptyFoldersThenFetchesTheMissingOnes() throws Exception {
        s_cluster.writeFolder(0, "extracts", "sync-missing", "m.txt", "m");
        // This empty folder exists only on node 1, and its modification time is moved ten seconds
        // into the past.
        Path empty = Paths.get(s_cluster.bean(1, FileStorePath.class).getFinalFolderPath(new FolderInfo("extracts", "sync-empty")));
        Files.createDirectories(empty);
        empty.toFile().setLastModified(System.currentTimeMillis() - 10000);

        // forceSync returns a count of failures, and by the time it returns the empty folder must
        // be reaped and the folder held only on node 0 fetched.
        int failures = s_cluster.call(1, client -> client.forceSync(new ArrayList<>(List.of("sync-missing")), "extracts"));

        assertEquals(0, failures);
        assertTrue(s_cluster.hasFolder(1, "extracts", "sync-missing"));
        assertFalse(Files.exists(empty));
    }

    @Test
    public void decommissionMovesOnlyCopiesAwayOrFailsWithoutAWritableHost() throws Exception {
        s_cluster.writeFolder(1, "extracts", "decommission-only-here", "o.txt", "only");
        // Node 1 goes through DecommissioningReadOnly before being asked for
        // DecommissionedReadOnly.
        setState(1, NodeState.DecommissioningReadOnly);
        s_cluster.call(1, client -> { client.setNodeState(NodeState.DecommissionedReadOnly); return null; });
        // Decommissioning copies a folder held only on node 1 to the writable node 0, and this is
        // done by the time the call returns.
        assertTrue(s_cluster.hasFolder(0, "extracts", "decommission-only-here"));
        assertEquals(NodeState.DecommissionedReadOnly, s_cluster.call(1, client -> client.getNodeState()));

        setState(1, NodeState.ReadWrite);
        s_cluster.writeFolder(1, "extracts", "decommission-stranded", "s.txt", "s");
        setState(0, NodeState.DecommissioningReadOnly);
        // With both nodes decommissioning, no host is writable, so node 1's folder has nowhere to
        // go.
        setState(1, NodeState.DecommissioningReadOnly);
        try {
            s_cluster.call(1, client -> { client.setNodeState(NodeState.DecommissionedReadOnly); return null; });
            fail("decommission with no writable host succeeded");
        } catch (TException expected) {
            // The failed decommission leaves node 1 in DecommissionFailedReadOnly.
            assertEquals(NodeState.DecommissionFailedReadOnly, s_cluster.call(1, client -> client.getNodeState()));
        } finally {
            // Both nodes return to ReadWrite whether or not the expected failure happened.
            setState(0, NodeState.ReadWrite);
            setState(1, NodeState.ReadWrite);
        }
    }

    @Test
    public void cloneCopiesTheListedFilesAndRefusesFilesOutsideTheFolder() throws Exception {
        Path source = s_cluster.writeFolder(0, "extracts", "clone-source", "keep.txt", "keep");
        Files.writeString(source.resolve("skip.txt"), "skip");
        FolderInfo sourceInfo = new FolderInfo("extracts", "clone-source");

        // Only keep.txt is listed, so the clone must hold just that file and not skip.txt;
        // cloneFolder returns the clone's folder path on the node.
        String clone = s_cluster.call(0, client -> client.cloneFolder(sourceInfo, List.of("keep.txt"), "clone-copy"));

        assertEquals(List.of("keep.txt"), List.of(Paths.get(clone).toFile().list()));
        try {
            // A name that climbs out of the folder with .. is refused, and no clone folder is left
            // behind.
            s_cluster.call(0, client -> client.cloneFolder(sourceInfo, List.of("../../../../clone-source/keep.txt"), "clone-outside"));
            fail("a file outside the folder was cloned");
        } catch (TApplicationException expected) {
            assertFalse(s_cluster.hasFolder(0, "extracts", "clone-outside"));
        }

        try {
            // A list naming a missing file fails as a whole.
            s_cluster.call(0, client -> client.cloneFolder(sourceInfo, List.of("keep.txt", "missing.txt"), "clone-retried"));
            fail("a file missing from the folder was cloned");
        } catch (TApplicationException expected) {
            // refused
        }
        // Reusing the id after the failed attempt must succeed, so that attempt left nothing
        // behind that blocks it.
        String retried = s_cluster.call(0, client -> client.cloneFolder(sourceInfo, List.of("keep.txt"), "clone-retried"));
        assertEquals(List.of("keep.txt"), List.of(Paths.get(retried).toFile().list()));
    }

    @Test
    public void syncStatusIsWrittenToZooKeeperWithTheGivenAcls() throws Exception {
        // The ACL list handed to write must be the one stored on this host's sync-status node.
        List<ACL> acls = List.of(new ACL(ZooDefs.Perms.READ | ZooDefs.Perms.WRITE | ZooDefs.Perms.ADMIN, ZooDefs.Ids.ANYONE_ID_UNSAFE));
        SyncStatusZKTool tool = s_cluster.bean(0, SyncStatusZKTool.class);
        try (ZkConnection zk = s_cluster.bean(0, ZkConnectionProvider.class).getConnection()) {
            // Writes to this host's sync-status path, which is read back both through the same
            // tool and by asking ZooKeeper for the node's ACL.
            tool.write(new GlobalSyncStatus(1234L, 3, 2, 1), zk.getClient(), acls);

            assertEquals(new GlobalSyncStatus(1234L, 3, 2, 1), tool.read(zk.getClient()));
            assertEquals(acls, zk.getClient().getACL().forPath(ZkFolderPath.getSyncStatusPathForHost(TestCluster.host(0))));
        }
    }

    @Test
    public void statusReportsStateSyncStatusPendingTransfersAndPid() throws Exception {
        PropagationDataManager data = s_cluster.bean(0, PropagationDataManager.class);
        FolderInfo pending = new FolderInfo("status-type", "status-pending");
        // A folder queued for fetching, even with no source nodes, counts as one pending transfer
        // and makes the node report ACTIVE_SYNCING.
        data.addFolderToFetch(new FolderTransferInfo(pending, new ArrayList<FileStoreNodeInfo>()));
        try (IClientStatusConnection connection = StatusClient.connect(TestCluster.host(0), s_cluster.statusPort())) {
            FileStoreStatus status = connection.getFileStoreStatus();
            assertEquals(FileStoreNodeState.ACTIVE_SYNCING, status.getState());
            assertEquals(1, status.getTransfersPending());
            // The cluster runs inside the test JVM, so the reported pid is this process's pid.
            assertEquals(ProcessHandle.current().pid(), status.getPid());

            // Marking the folder fetched clears the pending transfer, and the status then reports
            // ACTIVE along with the sync status exactly as set.
            data.processFolderEntryFetched(pending);
            data.setLatestSyncStatus(new GlobalSyncStatus(1234L, 3, 3, 0));
            status = connection.getFileStoreStatus();
            assertEquals(FileStoreNodeState.ACTIVE, status.getState());
            assertEquals(new GlobalSyncStatus(1234L, 3, 3, 0), status.getSyncStatus());
        }
    }
}
