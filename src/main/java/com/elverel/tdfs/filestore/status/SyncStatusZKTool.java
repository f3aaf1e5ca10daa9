package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.ACL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for handling the metadata associated with
 * a sync operation as stored within ZooKeeper.
 */
@Component
public class SyncStatusZKTool {

    private static final Logger S_LOGGER = Logger.getLogger(SyncStatusZKTool.class);

    /**
     * Colons separate fields and equals signs separate keys from values, because deserialize
     * splits on exactly these characters. A value containing either one would corrupt the parse.
     * Example output: TIMESTAMP=1700:TOTALFOLDERS=10:FOLDERSSYNCED=8:FOLDERSFAILED=2.
     */
    protected static final String S_FORMAT = SyncStatusKey.TIMESTAMP.toString() +
                                                "=%s:" +
                                                SyncStatusKey.TOTALFOLDERS.toString() +
                                                "=%d:" +
                                                SyncStatusKey.FOLDERSSYNCED.toString() +
                                                "=%d:" +
                                                SyncStatusKey.FOLDERSFAILED.toString() +
                                                "=%d";

    private final FileStoreSettings m_fileStoreSettings;

    /**
     * Constructs this class using a provided
     * {@link com.elverel.tdfs.common.FileStoreSettings}.
     */
    @Autowired
    public SyncStatusZKTool(final FileStoreSettings fileStoreSettings) {
        m_fileStoreSettings = fileStoreSettings;
    }

    /**
     * Retrieves the current {@link GlobalSyncStatus} from ZooKeeper, deserializes it, and
     * returns the result. If no entry for the file store exists within ZooKeeper then
     * a {@link GlobalSyncStatus} containing default values is returned.
     */
    public GlobalSyncStatus read(final CuratorFramework client) throws Exception {
        final GlobalSyncStatus syncStatus;

        if (checkExists(client)) {
            // The bytes are decoded with the platform default charset, matching the getBytes call
            // in write. The two must change together.
            byte[] data = client.getData().forPath(getPath());
            syncStatus = deserialize(new String(data));
        } else {
            // All -1 marks that no status has been written for this host yet.
            syncStatus = new GlobalSyncStatus(-1, -1, -1, -1);
        }

        return syncStatus;
    }

    /**
     * This method is responsible for updating the {@link GlobalSyncStatus} associated with this
     * File Store within ZooKeeper. If the node already exists, its data is updated and the
     * provided ACL rules are applied to it; otherwise the node is created with those rules,
     * including any missing parents.
     */
    public void write(final GlobalSyncStatus globalSyncStatus, final CuratorFramework client, final List<ACL> acls) throws Exception {
        String serializedTimeStamp = serialize(globalSyncStatus);
        String path = getPath();

        // The existence check and the later write are separate calls. If another client creates or
        // deletes the node in between, the ZooKeeper exception propagates to the caller.
        if (checkExists(client)) {

            client.setData().forPath(path, serializedTimeStamp.getBytes());
            client.setACL().withACL(acls).forPath(path);

        } else {
            client.create()
                  .creatingParentsIfNeeded()
                  .withMode(CreateMode.PERSISTENT)
                  .withACL(acls)
                  .forPath(getPath(), serializedTimeStamp.getBytes());
        }

        // The guard skips building the message when debug logging is off.
        if (S_LOGGER.isDebugEnabled()) {
            S_LOGGER.debug(String.format("Wrote sync status: %s", globalSyncStatus.toString()));
        }
    }

    /**
     * Deletes this file store specific path from ZooKeeper.
     */
    public void delete(final CuratorFramework client) throws Exception {
        try {
            // A missing node is ignored, so deleting twice is harmless.
            client.delete().forPath(getPath());
        } catch (KeeperException.NoNodeException e) {
            // NO-OP.
        }
    }

    /**
     * Returns true if this file store specific path exists within ZooKeeper.
     */
    public boolean checkExists(final CuratorFramework client) throws Exception {
        // Curator returns a null Stat when the node is absent.
        return client.checkExists().forPath(getPath()) != null;
    }

    /**
     * Serializes the provided {@link GlobalSyncStatus} into a String that can be
     * stored within ZooKeeper.
     */
    protected String serialize(final GlobalSyncStatus globalSyncStatus) {
        return String.format(S_FORMAT,
                             globalSyncStatus.getSyncTimestamp(),
                             globalSyncStatus.getTotalFolders(),
                             globalSyncStatus.getFoldersSynced(),
                             globalSyncStatus.getFoldersFailed());
    }

    /**
     * De-serializes a String that came from ZooKeeper into a {@link GlobalSyncStatus}.
     */
    protected GlobalSyncStatus deserialize(final String serializedSyncStatus) {
        // Any field absent from the stored string stays -1, the same default read returns when the
        // node is missing. Field order does not matter.
        long syncTimeStamp = -1;
        int foldersSynced = -1;
        int totalFolders = -1;
        int foldersFailed = -1;

        String[] fields = serializedSyncStatus.split(":");
        for (String field: fields) {
            String[] keyvalue = field.split("=");
            // An unknown key makes valueOf throw IllegalArgumentException before the switch runs.
            // A field with no equals sign fails on keyvalue[1].
            switch(SyncStatusKey.valueOf(keyvalue[0])) {
                case TIMESTAMP:
                    syncTimeStamp = Long.parseLong(keyvalue[1]);
                    break;
                case TOTALFOLDERS:
                    totalFolders = Integer.parseInt(keyvalue[1]);
                    break;
                case FOLDERSSYNCED:
                    foldersSynced = Integer.parseInt(keyvalue[1]);
                    break;
                case FOLDERSFAILED:
                    foldersFailed = Integer.parseInt(keyvalue[1]);
                    break;
                default:
                    throw new IllegalStateException("Unrecognized data encountered");
            }
        }

        return new GlobalSyncStatus(syncTimeStamp, totalFolders, foldersSynced, foldersFailed);
    }

    /**
     * Returns the full path to where this File Store's sync status is stored.
     */
    protected String getPath() {
        // The node is keyed by host name, so each file store host keeps its own status.
        String host = m_fileStoreSettings.getFileStoreHostName();
        return ZkFolderPath.getSyncStatusPathForHost(host);
    }

    /**
     * Enum providing keys to use when serializing/de-serializing a {@link GlobalSyncStatus}.
     */
    public enum SyncStatusKey { TIMESTAMP, TOTALFOLDERS, FOLDERSSYNCED, FOLDERSFAILED }
}
