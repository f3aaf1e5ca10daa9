package com.elverel.tdfs.filestore.settings;

import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;

/**
 * Settings of a filestore node, or of a client of the file store.
 */
public interface IFileStoreSettings {
    /** True when the node runs alone, without ZooKeeper. */
    boolean isStandaloneMode();

    boolean isHa2FileStoreEnabled();

    String getFileStoreHostName();

    int getFileStorePort();

    int getFileStoreStatusPort();

    /** The root of the folders, without a trailing separator. */
    String getFileStoreRoot();

    /** The file types this node stores, besides the internal list types. */
    List<String> getFileTypes();

    /** Every host of the cluster. */
    List<String> getAllHosts();

    NodeState getNodeState();

    void setNodeState(NodeState nodeState);

    long getHoldOffReapUntilTime();

    void setHoldOffReapUntilTime(long holdOffReapUntilTime);

    String getZookeeperConnectionString();

    int getZookeeperSessionTimeout();

    int getZookeeperConnectionTimeout();

    int getZookeeperOperationRetryLimit();

    int getZookeeperOperationRetryDelay();

    boolean getFeatureZkMTLS();

    String getZooKeeperClientKeystoreFilepath();

    String getZooKeeperClientKeystorePassword();

    String getZooKeeperTruststoreFilepath();

    String getZooKeeperTruststorePassword();

    long getClientTimeoutInMilliSec();

    long getDownloadChunkSizeInBytes();

    long getFileTransferReportIntervalMilliSeconds();

    long getFolderReapHoldoffIntervalMilliSeconds();

    long getInUseFolderReapHoldoffIntervalMilliSeconds();

    long getAllFileHoldOffIntervalMilliSeconds();

    long getSomeFileHoldOffIntervalMilliSeconds();

    long getFailedTransfersHoldOffIntervalMilliSeconds();

    long getEmptyFoldersHoldOffIntervalMilliSeconds();

    long getOrphanHostRegistrationReapIntervalMilliSeconds();

    boolean isEmptyFoldersReaperEnabled();

    boolean isFileHandleCacheEnabled();

    int getMaxTotalHandles();

    int getMaxIdleHandlesPerFile();

    long getMaxWaitOnBorrowInMilliSec();

    long getMinEvictableIdleTimeMilliSec();
}
