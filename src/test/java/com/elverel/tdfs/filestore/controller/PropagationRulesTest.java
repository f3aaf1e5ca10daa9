/*
 * Exercises PropagationDataManager's lists and FileLocationService's choice of hosts to fetch a
 * folder from, on plain objects without a running cluster. Settings come from a temporary
 * properties file naming this host "me" on port 9100, which the assertions expect to see as this
 * host's entry. The first test follows one folder through the propagate, fetching and fetch lists;
 * the second replaces the ZooKeeper host lookup with a fixed list to check ordering.
 */
package com.elverel.tdfs.filestore.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.auth.OpenZkAuthProvider;
import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The propagation lists and the order in which hosts are asked for a folder.
 */
public class PropagationRulesTest {
    /**
     * Every transfer in this class uses this one folder, so all list entries concern the same key.
     */
    private static final FolderInfo FOLDER = new FolderInfo("extracts", "folder");

    private static FileStoreSettings settings() throws Exception {
        return new FileStoreSettings(TestCluster.appConfig("standalone=true", "filestore.hostname=me", "filestore.port=9100",
                "filestore.root=" + Files.createTempDirectory("tdfs-propagation")));
    }

    private static FileStoreHostInfo host(String name, int port) {
        FileStoreHostInfo host = new FileStoreHostInfo();
        host.setHostName(name);
        host.setPort(port);
        host.setNodeState(NodeState.ReadWrite);
        return host;
    }

    private static FolderTransferInfo transfer(FileStoreNodeInfo... hosts) {
        // The hosts are copied into an ArrayList so the transfer holds a mutable list.
        return new FolderTransferInfo(FOLDER, new ArrayList<>(List.of(hosts)));
    }

    @Test
    public void propagationListsKeepTheFirstEntryAndTrackSourcesAndFetches() throws Exception {
        FileStoreSettings settings = settings();
        PropagationDataManager data = new PropagationDataManager(
                new HostLocator(settings, new ZkConnectionProvider(settings, new OpenZkAuthProvider()), new ZkFolderPath()));
        assertTrue(data.getFileTypes().containsAll(List.of("ToReconcileWithExternalSource", "ToFetchFolderIds", "ToDeleteFolderIds")));

        // A transfer with no hosts; the next assertion shows this host, me:9100, recorded as its
        // source.
        data.addFolderToPropagate(transfer());
        assertEquals(List.of(new FileStoreNodeInfo("me", 9100)), data.getFoldersToPropagate("extracts").get(0).getFromHosts());
        data.processFolderPropagationDone("extracts");
        // Once the type's propagation is done its list reads as null, not empty.
        assertNull(data.getFoldersToPropagate("extracts"));

        data.addFolderCurrentlyFetching(transfer());
        // Marking a folder as being fetched records no holders for it.
        assertNull(data.getHostsWithFolder(FOLDER));
        // Two fetch entries for the same folder: per the assertion below, only the first one's
        // host, first:1, is kept.
        data.addFolderToFetch(transfer(new FileStoreNodeInfo("first", 1)));
        data.addFolderToFetch(transfer(new FileStoreNodeInfo("second", 2)));
        assertEquals(List.of(new FileStoreNodeInfo("first", 1)), data.getHostsWithFolder(FOLDER));

        // Marking the folder fetched clears it from both the to-fetch and the fetching lists of
        // its type.
        data.processFolderEntryFetched(FOLDER);
        assertNull(data.getFoldersToFetch("extracts"));
        assertNull(data.getFoldersFetching("extracts"));
    }

    @Test
    public void knownHoldersComeFirstThenTheOtherHostsButNeverThisOne() throws Exception {
        FileStoreSettings settings = settings();
        // getHostList is overridden so the host list is fixed and ZooKeeper is not queried for it.
        // "ME" is excluded by the assertion below while this host is "me", so the match ignores
        // case.
        HostLocator locator = new HostLocator(settings, new ZkConnectionProvider(settings, new OpenZkAuthProvider()), new ZkFolderPath()) {
            @Override
            public List<FileStoreHostInfo> getHostList() {
                return List.of(host("ME", 1), host("a", 2), host("b", 3));
            }
        };
        PropagationDataManager data = new PropagationDataManager(locator);
        FileLocationService locations = new FileLocationService(new FolderStatusChangeHandler(data), locator, data, settings);

        // With no known holders the order is that of getHostList, this host left out.
        assertEquals(List.of(new FileStoreNodeInfo("a", 2), new FileStoreNodeInfo("b", 3)), locations.getNodesToGetFolderFrom(FOLDER));
        data.addFolderToFetch(transfer(new FileStoreNodeInfo("b", 3)));
        // Once b:3 is a known holder it moves to the front and the remaining host a:2 follows.
        assertEquals(List.of(new FileStoreNodeInfo("b", 3), new FileStoreNodeInfo("a", 2)), locations.getNodesToGetFolderFrom(FOLDER));
    }
}
