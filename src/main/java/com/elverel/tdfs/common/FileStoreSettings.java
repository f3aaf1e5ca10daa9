/*
 * Serves a node's or client's settings by asking IAppConfig again on every getter call, with
 * nothing cached here. String values are trimmed and fall back to a default when missing or blank,
 * numbers and flags are parsed from that text, and lists are split on commas. The node state and
 * the reap hold-off time are set at run time instead. They live in volatile fields, so one
 * thread's change is seen by others, and the node state stays null until setNodeState is called.
 */
package com.elverel.tdfs.common;

import com.elverel.core.config.IAppConfig;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings of a filestore node or client, read from its application configuration. Missing
 * tunables take the defaults below; the node state and the reap hold-off are kept in memory.
 */
public class FileStoreSettings implements IFileStoreSettings {
    private final IAppConfig m_app;
    private volatile NodeState m_nodeState;
    private volatile long m_holdOffReapUntilTime;

    public FileStoreSettings(IAppConfig app) {
        m_app = app;
    }

    private String string(String key, String defaultValue) {
        String value = m_app.getString(key);
        // A null or whitespace-only value counts as missing; anything else is trimmed, so " 9200 "
        // reads as "9200".
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private long number(String key, long defaultValue) {
        // The default is turned into text and parsed back, so both paths share one parse; a
        // configured value that is not a whole number throws NumberFormatException on every call.
        return Long.parseLong(string(key, Long.toString(defaultValue)));
    }

    private boolean flag(String key, boolean defaultValue) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read
        // as false.
        return Boolean.parseBoolean(string(key, Boolean.toString(defaultValue)));
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        // Empty entries are dropped: "h1, ,h2," gives [h1, h2], and a missing key gives an empty
        // list.
        for (String value : string(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    @Override
    public boolean isStandaloneMode() {
        return flag("standalone", false);
    }

    @Override
    public boolean isHa2FileStoreEnabled() {
        return flag("ha2.filestore.enabled", false);
    }

    @Override
    public String getFileStoreHostName() {
        return string("filestore.hostname", "localhost");
    }

    @Override
    public int getFileStorePort() {
        // Settings returned as int are cast from long, so a value beyond the int range wraps
        // around instead of failing.
        return (int) number("filestore.port", 9100);
    }

    @Override
    public int getFileStoreStatusPort() {
        return (int) number("filestore.status.port", 9190);
    }

    @Override
    public String getFileStoreRoot() {
        // Only one trailing separator is cut: "/data/tdfs/" becomes "/data/tdfs".
        return StringUtils.removeEnd(string("filestore.root", "tdfs-data"), File.separator);
    }

    @Override
    public List<String> getFileTypes() {
        return list("filestore.fileTypes");
    }

    @Override
    public List<String> getAllHosts() {
        return list("worker.hosts");
    }

    @Override
    public NodeState getNodeState() {
        return m_nodeState;
    }

    @Override
    public void setNodeState(NodeState nodeState) {
        m_nodeState = nodeState;
    }

    @Override
    public long getHoldOffReapUntilTime() {
        return m_holdOffReapUntilTime;
    }

    @Override
    public void setHoldOffReapUntilTime(long holdOffReapUntilTime) {
        m_holdOffReapUntilTime = holdOffReapUntilTime;
    }

    @Override
    public String getZookeeperConnectionString() {
        return string("zookeeper.connect", "localhost:2181");
    }

    @Override
    public int getZookeeperSessionTimeout() {
        return (int) number("zookeeper.sessionTimeoutMs", 30000);
    }

    @Override
    public int getZookeeperConnectionTimeout() {
        return (int) number("zookeeper.connectionTimeoutMs", 15000);
    }

    @Override
    public int getZookeeperOperationRetryLimit() {
        return (int) number("zookeeper.retryLimit", 3);
    }

    @Override
    public int getZookeeperOperationRetryDelay() {
        return (int) number("zookeeper.retryDelayMs", 1000);
    }

    @Override
    public boolean getFeatureZkMTLS() {
        return flag("zookeeper.mtls.enabled", false);
    }

    @Override
    public String getZooKeeperClientKeystoreFilepath() {
        return string("zookeeper.keystore.path", "");
    }

    @Override
    public String getZooKeeperClientKeystorePassword() {
        return string("zookeeper.keystore.password", "");
    }

    @Override
    public String getZooKeeperTruststoreFilepath() {
        return string("zookeeper.truststore.path", "");
    }

    @Override
    public String getZooKeeperTruststorePassword() {
        return string("zookeeper.truststore.password", "");
    }

    @Override
    public long getClientTimeoutInMilliSec() {
        // The default of 60000 ms is one minute; FileStoreClientPool uses this value as the socket
        // timeout.
        return number("client.timeoutMs", 60000);
    }

    @Override
    public long getDownloadChunkSizeInBytes() {
        // The default is 1048576 bytes, or 1 MiB; FileDownloader and FileStoreServiceProvider cast
        // it to int for each chunk.
        return number("download.chunkSizeBytes", 1048576);
    }

    @Override
    public long getFileTransferReportIntervalMilliSeconds() {
        return number("transfer.reportIntervalMs", 5000);
    }

    @Override
    public long getFolderReapHoldoffIntervalMilliSeconds() {
        // The default of 3600000 ms is one hour, the same default as the failed-transfer and
        // empty-folder hold-offs below.
        return number("holdoff.folderReapMs", 3600000);
    }

    @Override
    public long getInUseFolderReapHoldoffIntervalMilliSeconds() {
        // The default of 600000 ms is ten minutes.
        return number("holdoff.inUseFolderReapMs", 600000);
    }

    @Override
    public long getAllFileHoldOffIntervalMilliSeconds() {
        return number("holdoff.allFileMs", 60000);
    }

    @Override
    public long getSomeFileHoldOffIntervalMilliSeconds() {
        return number("holdoff.someFileMs", 60000);
    }

    @Override
    public long getFailedTransfersHoldOffIntervalMilliSeconds() {
        return number("holdoff.failedTransfersMs", 3600000);
    }

    @Override
    public long getEmptyFoldersHoldOffIntervalMilliSeconds() {
        return number("holdoff.emptyFoldersMs", 3600000);
    }

    @Override
    public long getOrphanHostRegistrationReapIntervalMilliSeconds() {
        // The default of 300000 ms is five minutes.
        return number("holdoff.orphanHostRegistrationMs", 300000);
    }

    @Override
    public boolean isEmptyFoldersReaperEnabled() {
        return flag("emptyFoldersReaper.enabled", false);
    }

    @Override
    public boolean isFileHandleCacheEnabled() {
        return flag("fileHandleCache.enabled", true);
    }

    @Override
    public int getMaxTotalHandles() {
        return (int) number("fileHandleCache.maxTotal", 1000);
    }

    @Override
    public int getMaxIdleHandlesPerFile() {
        return (int) number("fileHandleCache.maxIdlePerFile", 4);
    }

    @Override
    public long getMaxWaitOnBorrowInMilliSec() {
        return number("fileHandleCache.maxWaitMs", 1000);
    }

    @Override
    public long getMinEvictableIdleTimeMilliSec() {
        return number("fileHandleCache.minEvictableIdleMs", 300000);
    }
}
