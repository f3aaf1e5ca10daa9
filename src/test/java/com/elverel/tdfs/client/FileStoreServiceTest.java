/*
 * Runs the client library against one two-node cluster that is started once for the class, so
 * every test shares the same nodes and client. Tests therefore use distinct folder ids and put
 * back any node state they change. Node jobs such as the reconciler, fetcher and reaper are run
 * directly after propagate instead of on their schedules, which lets each step's outcome be
 * checked right away.
 */
package com.elverel.tdfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ListType;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.filestore.jobs.DeletedFoldersReaper;
import com.elverel.tdfs.filestore.jobs.FoldersReconciler;
import com.elverel.tdfs.filestore.jobs.MissingFoldersFetcher;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.utils.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client library, wired as the README example wires it, against two nodes.
 */
public class FileStoreServiceTest {
    private static TestCluster s_cluster;
    private static FileStoreService s_fileStore;

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @BeforeClass
    public static void startCluster() throws Exception {
        // The three hold-off intervals are set to zero so the jobs act on folders written moments
        // earlier.
        s_cluster = new TestCluster(2, "holdoff.someFileMs=0", "holdoff.allFileMs=0", "holdoff.folderReapMs=0").start(false);
        s_fileStore = s_cluster.client();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        s_cluster.close();
    }

    /**
     * TemporaryFolder gives each test its own directory, so names only need to be unique within
     * one test.
     */
    private File file(String name, String content) throws Exception {
        File file = m_temp.newFile(name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Host state reaches the client's HostLocator asynchronously. After the change, this polls
     * until the host appears in the read-write list exactly when writable is true; when writable
     * is false, it waits until the host is absent.
     */
    private static void setState(int node, boolean writable, Runnable change) throws Exception {
        change.run();
        HostLocator clientLocator = s_cluster.client().m_hostLocator;
        String host = TestCluster.host(node);
        TestCluster.await("host " + host + " writable=" + writable, () -> writable == clientLocator.getReadWriteHostList()
                .stream().anyMatch(info -> info.getHostName().equals(host)));
    }

    /**
     * Wraps checked exceptions in IllegalStateException so that calls which throw fit inside a
     * Runnable for setState.
     */
    private static void unchecked(ThrowingRunnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Keeps only the folder ids, dropping the date half of each pair.
     */
    private static List<String> folderIds(int node) throws Exception {
        return s_fileStore.getFolderIds(TestCluster.host(node), "extracts").stream().map(Pair::getFirst).collect(Collectors.toList());
    }

    @Test
    public void uploadGoesToTheFirstWritableHostAndFallsBackToTheNext() throws Exception {
        // Node 0 is the first writable host, so the folder lands there; the repeated id is then
        // refused.
        s_fileStore.uploadFile("upload-first", file("first.txt", "first"), "extracts");
        assertTrue(s_cluster.hasFolder(0, "extracts", "upload-first"));
        try {
            s_fileStore.uploadFile("upload-first", file("again.txt", "again"), "extracts");
            fail("a second upload of the folder id was taken");
        } catch (FolderIdAlreadyTransferredException expected) {
            // refused
        }

        // Node 0 cannot store the folder: its hash directory is a file.
        Path blocked = Paths.get(s_cluster.bean(0, FileStorePath.class).getFinalFolderPath(new FolderInfo("extracts", "upload-fallback")));
        // Creating the grandparent lets the parent be written as a regular file, which node 0 then
        // cannot use as a directory.
        Files.createDirectories(blocked.getParent().getParent());
        Files.writeString(blocked.getParent(), "not a directory");
        try {
            s_fileStore.uploadFile("upload-fallback", file("fallback.txt", "fallback"), "extracts");
        } finally {
            // The file is removed in finally so node 0 can store folders again in later tests,
            // even if the upload threw.
            Files.delete(blocked.getParent());
        }
        // With node 0 failing, the client moved on to node 1.
        assertTrue(s_cluster.hasFolder(1, "extracts", "upload-fallback"));
    }

    @Test
    public void anInterruptedUploadFails() throws Exception {
        File folder = m_temp.newFolder("upload-interrupted");
        Files.writeString(folder.toPath().resolve("a.txt"), "a");
        // Checking for a writable host first means a failure below comes from the interrupt, not
        // from NoActiveHostException.
        assertFalse(s_fileStore.m_hostLocator.getReadWriteHostList().isEmpty());
        Thread.currentThread().interrupt();
        try {
            s_fileStore.uploadFolder(folder.getPath(), "extracts");
            fail("an interrupted upload returned as done");
        } catch (InterruptedException expected) {
            // Thread.interrupted both checks that the flag survived the throw and clears it, so it
            // does not leak into later tests on this thread.
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void uploadWithNoWritableHostFails() throws Exception {
        // Both nodes are made read-only, and the test waits until the client sees this before
        // uploading.
        setState(0, false, () -> unchecked(() -> s_fileStore.prepareForDecommissioning(TestCluster.host(0))));
        setState(1, false, () -> unchecked(() -> s_fileStore.prepareForDecommissioning(TestCluster.host(1))));
        try {
            s_fileStore.uploadFile("upload-nowhere", file("nowhere.txt", "x"), "extracts");
            fail("an upload succeeded with no writable host");
        } catch (NoActiveHostException expected) {
            // refused
        } finally {
            // Both nodes are restored in finally, waiting until each host is writable again,
            // because later tests upload through the same client.
            setState(0, true, () -> unchecked(() -> s_fileStore.resetDecommissioningState(TestCluster.host(0))));
            setState(1, true, () -> unchecked(() -> s_fileStore.resetDecommissioningState(TestCluster.host(1))));
        }
    }

    @Test
    public void downloadFromTheOtherHostAfterPropagationAndFailForAMissingFolder() throws Exception {
        s_fileStore.uploadFile("download-folder", file("c2.txt", "downloaded"), "extracts");
        s_cluster.propagate();
        // Deleting node 0's copy after propagation leaves node 1 as the only source, so the
        // download must reach the other host.
        FileUtils.deleteDirectory(new File(s_cluster.bean(0, FileStorePath.class).getFinalFolderPath(new FolderInfo("extracts", "download-folder"))));

        File target = m_temp.newFolder();
        List<File> written = new ArrayList<>();
        // The callback receives each written file; exactly one, c2.txt, is expected.
        s_fileStore.downloadFolder("download-folder", "extracts", target, written::add);
        assertEquals(List.of(new File(target, "c2.txt")), written);
        assertEquals("downloaded", Files.readString(target.toPath().resolve("c2.txt")));

        File some = m_temp.newFolder();
        // A null callback is accepted here.
        s_fileStore.downloadFilesFromFolder("download-folder", "extracts", some, List.of("c2.txt"), null);
        assertEquals("downloaded", Files.readString(some.toPath().resolve("c2.txt")));

        try {
            s_fileStore.downloadFolder("download-missing", "extracts", m_temp.newFolder(), null);
            fail("a missing folder was downloaded");
        } catch (FileNotFoundException expected) {
            // not on any host
        }
    }

    @Test
    public void folderIdsAndFolderInfoOfAHost() throws Exception {
        // writeFolder puts the folder straight into node 1's tree, so node 0 has no copy.
        s_cluster.writeFolder(1, "extracts", "info-folder", "a.txt", "a");

        assertTrue(folderIds(1).contains("info-folder"));
        assertFalse(folderIds(0).contains("info-folder"));
        Pair<String, Date> info = s_fileStore.getFolderInfo(TestCluster.host(1), "extracts", "info-folder");
        assertEquals("info-folder", info.getFirst());
        assertTrue(info.getSecond().getTime() > 0);
        // A host without the folder gives null rather than an exception.
        assertNull(s_fileStore.getFolderInfo(TestCluster.host(0), "extracts", "info-folder"));
    }

    @Test
    public void listUploadsReachBothNodesAndDriveTheirJobs() throws Exception {
        s_cluster.writeFolder(0, "extracts", "list-unlisted", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "list-unlisted", "a.txt", "a");
        s_cluster.writeFolder(1, "extracts", "list-wanted", "a.txt", "a");
        // The sleep puts the list start time, which is taken next, at least 20 ms after the
        // folders were written.
        Thread.sleep(20);
        s_fileStore.uploadFileToReconcileWithExternalSource(new ArrayList<>(List.of("list-wanted")), "extracts", System.currentTimeMillis());
        s_cluster.propagate();
        for (int node = 0; node < 2; node++) {
            // Reconciling makes each node's extracts folders match the list: list-unlisted goes
            // from both nodes, and list-wanted is present on node 0 too.
            s_cluster.bean(node, FoldersReconciler.class).run();
        }
        assertEquals(List.of("list-wanted"), folderIds(0));
        assertEquals(List.of("list-wanted"), folderIds(1));

        s_cluster.writeFolder(1, "extracts", "list-fetched", "a.txt", "a");
        s_fileStore.uploadFileWithFolderIdsToFetch(new ArrayList<>(List.of("list-fetched")), "extracts", 1, ListType.FULL);
        s_cluster.propagate();
        // Node 0 had no copy, so the fetcher took list-fetched from node 1.
        s_cluster.bean(0, MissingFoldersFetcher.class).run();
        assertTrue(s_cluster.hasFolder(0, "extracts", "list-fetched"));

        s_fileStore.uploadFileWithFolderIdsToDelete(new ArrayList<>(List.of("list-wanted")), "extracts", 2);
        s_cluster.propagate();
        for (int node = 0; node < 2; node++) {
            // The delete list reaches both nodes, and each reaper removes list-wanted.
            s_cluster.bean(node, DeletedFoldersReaper.class).run();
            assertFalse(s_cluster.hasFolder(node, "extracts", "list-wanted"));
        }
    }

    @Test
    public void forceSyncFetchesTheListedFoldersOnTheHost() throws Exception {
        s_cluster.writeFolder(0, "extracts", "sync-folder", "a.txt", "a");

        // Host 1 lacks sync-folder, which only node 0 holds, so forceSync must copy it there.
        assertEquals(0, s_fileStore.forceSync(new ArrayList<>(List.of("sync-folder")), "extracts", TestCluster.host(1)));

        assertTrue(s_cluster.hasFolder(1, "extracts", "sync-folder"));
    }

    @Test
    public void nodeManagementDecommissionsResetsAndHoldsOffReaps() throws Exception {
        String host = TestCluster.host(1);
        s_cluster.writeFolder(1, "extracts", "decommission-only-here", "a.txt", "a");
        assertTrue(s_fileStore.isWritable(host));

        // Prepare makes the host read-only, and decommission then keeps it read-only under the
        // decommissioned state.
        s_fileStore.prepareForDecommissioning(host);
        assertEquals(FileStoreNodeState.DECOMMISSIONING_READ_ONLY, s_fileStore.getState(host));
        assertFalse(s_fileStore.isWritable(host));
        s_fileStore.decommission(host);
        assertTrue(s_fileStore.isDecommissioned(host));
        assertEquals(FileStoreNodeState.DECOMMISSIONED_READ_ONLY, s_fileStore.getState(host));
        // The folder that only node 1 held is now on node 0, so decommissioning moved it off.
        assertTrue(s_cluster.hasFolder(0, "extracts", "decommission-only-here"));

        // setState waits until the client sees host 1 as writable again before the next asserts.
        setState(1, true, () -> unchecked(() -> s_fileStore.resetDecommissioningState(host)));
        assertTrue(s_fileStore.isWritable(host));
        assertFalse(s_fileStore.isDecommissioned(host));

        s_fileStore.holdOffReapForNSeconds(host, 60);
        // A 60-second hold-off should put the until-time more than 50 seconds ahead; the margin
        // absorbs the time spent between the call and the check.
        assertTrue(s_cluster.bean(1, IFileStoreSettings.class).getHoldOffReapUntilTime() > System.currentTimeMillis() + 50000);
        // Ending with a zero-second hold-off leaves node 1's reaps unblocked for later tests.
        s_fileStore.holdOffReapForNSeconds(host, 0);
    }

    @Test
    public void injectedFolderIsAnnouncedAndPropagated() throws Exception {
        Path folder = Paths.get(s_fileStore.getFolderForInjection("injected-folder", "extracts"));
        // The injection path lies under node 0's root, and the test creates the directory itself.
        assertTrue(folder.startsWith(s_cluster.root(0)));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("i.txt"), "injected");

        // finishInjection announces the folder so that propagate can carry it to node 1.
        s_fileStore.finishInjection("injected-folder", "extracts");
        s_cluster.propagate();

        assertTrue(s_cluster.hasFolder(1, "extracts", "injected-folder"));
    }

    @Test
    public void cloneMakesANewFolderWithTheListedFiles() throws Exception {
        Path source = s_cluster.writeFolder(0, "extracts", "clone-source", "keep.txt", "keep");
        Files.writeString(source.resolve("skip.txt"), "skip");

        // Only keep.txt is named, so skip.txt must not appear in the clone.
        String clone = s_fileStore.cloneFolder("clone-source", "extracts", List.of("keep.txt"), "clone-copy");

        // The returned path is the clone's final folder path on node 0, where the source lives.
        assertEquals(s_cluster.bean(0, FileStorePath.class).getFinalFolderPath(new FolderInfo("extracts", "clone-copy")), clone);
        assertEquals(List.of("keep.txt"), List.of(new File(clone).list()));
    }

    @Test
    public void timestampReadinessAndReadableHosts() throws Exception {
        long before = System.currentTimeMillis();
        long timestamp = s_fileStore.getFileStoreTimestamp();
        // The timestamp must fall between readings taken before and after the call.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        assertTrue(s_fileStore.isReady());
        // Readable hosts are listed as host:port, node 0 first.
        assertEquals(List.of(TestCluster.host(0) + ":" + s_cluster.port(0), TestCluster.host(1) + ":" + s_cluster.port(1)),
                s_fileStore.getReadableHosts().stream().map(Object::toString).collect(Collectors.toList()));
    }
}
