/*
 * Checks how FileStoreStatusServiceHandler turns a node's NodeState and its
 * PropagationDataManager's sync data into the FileStoreNodeState that getStatus reports. The
 * handler helper builds a handler from a test configuration with the given worker.hosts value. It
 * overrides getNodeState to return m_nodeState, so stateFor can store a state and then read what
 * the handler reports for it. The test covers one worker host, then two, and reuses one
 * PropagationDataManager whose sync status and fetched folders change between assertions.
 */
package com.elverel.tdfs.filestore.status;

import static org.junit.Assert.assertEquals;

import com.elverel.tabadmin.agent.zookeeper.auth.OpenZkAuthProvider;
import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.TestCluster;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.ArrayList;

import org.junit.Test;

public class FileStoreStatusServiceHandlerTest {
    /**
     * Shared between the test and the anonymous handler subclass; stateFor overwrites it before
     * each status read, and null is one of the cases tested.
     */
    private NodeState m_nodeState;

    private FileStoreStatusServiceHandler handler(String workerHosts, PropagationDataManager data) throws Exception {
        FileStoreSettings settings = new FileStoreSettings(TestCluster.appConfig("standalone=true", "worker.hosts=" + workerHosts));
        HostLocator locator = new HostLocator(settings, new ZkConnectionProvider(settings, new OpenZkAuthProvider()), new ZkFolderPath());
        // The override makes the handler report whatever state the test last stored, in place of
        // its own getNodeState lookup.
        return new FileStoreStatusServiceHandler(settings, data, locator) {
            @Override
            protected NodeState getNodeState() {
                return m_nodeState;
            }
        };
    }

    private FileStoreNodeState stateFor(FileStoreStatusServiceHandler handler, NodeState nodeState) throws Exception {
        // Must be set before getStatus, because the overridden getNodeState reads the field during
        // that call.
        m_nodeState = nodeState;
        return handler.getStatus().getState();
    }

    @Test
    public void mapsNodeStatesAndSyncProgressToStatusStates() throws Exception {
        PropagationDataManager data = new PropagationDataManager(null);
        FileStoreStatusServiceHandler single = handler("a", data);
        assertEquals(FileStoreNodeState.DECOMMISSIONING_READ_ONLY, stateFor(single, NodeState.DecommissioningReadOnly));
        assertEquals(FileStoreNodeState.DECOMMISSIONED_READ_ONLY, stateFor(single, NodeState.DecommissionedReadOnly));
        assertEquals(FileStoreNodeState.DECOMMISSION_FAILED_READ_ONLY, stateFor(single, NodeState.DecommissionFailedReadOnly));
        // A plain ReadOnly state maps to STATUS_NOT_AVAILABLE, the same result as a null state.
        assertEquals(FileStoreNodeState.STATUS_NOT_AVAILABLE, stateFor(single, NodeState.ReadOnly));
        assertEquals(FileStoreNodeState.STATUS_NOT_AVAILABLE, stateFor(single, null));
        assertEquals(FileStoreNodeState.ACTIVE, stateFor(single, NodeState.ReadWrite));

        // Shares the same data object as the single-host handler, which still has no sync status
        // recorded at this point.
        FileStoreStatusServiceHandler cluster = handler("a,b", data);
        // With two hosts and no recorded sync status, ReadWrite reports ACTIVE_SYNCING, whereas
        // with one host it reports ACTIVE.
        assertEquals(FileStoreNodeState.ACTIVE_SYNCING, stateFor(cluster, NodeState.ReadWrite));
        data.setLatestSyncStatus(new GlobalSyncStatus(1L, 0, 0, 0));
        // Once a sync status is recorded, the two-host handler reports ACTIVE.
        assertEquals(FileStoreNodeState.ACTIVE, stateFor(cluster, NodeState.ReadWrite));
        data.addFolderCurrentlyFetching(new FolderTransferInfo(new FolderInfo("extracts", "f"), new ArrayList<FileStoreNodeInfo>()));
        // A folder still being fetched brings back ACTIVE_SYNCING, even though the recorded sync
        // status is unchanged.
        assertEquals(FileStoreNodeState.ACTIVE_SYNCING, stateFor(cluster, NodeState.ReadWrite));
    }
}
