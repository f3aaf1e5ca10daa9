/*
 * Builds every ZooKeeper path of the file store by plain string concatenation under one fixed
 * root, and the class holds no state. Per-host transfer paths put the host before the file type.
 * Per-folder paths go file type, then folder id, then host, so the two trees nest in a different
 * order.
 */
package com.elverel.tdfs.common;

import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import org.springframework.stereotype.Component;

/**
 * The ZooKeeper paths of the file store, all under /tdfs.
 */
@Component
public class ZkFolderPath {
    private static final String ROOT = "/tdfs";
    private static final String HOSTS = ROOT + "/hosts";
    private static final String TO_TRANSFER_PER_HOST = ROOT + "/toTransferPerHost";
    private static final String TO_TRANSFER_PER_FOLDER = ROOT + "/toTransferPerFolder";
    private static final String TRANSFERRING = ROOT + "/transferring";
    private static final String STATUS = ROOT + "/status";
    private static final String SYNC_STATUS = ROOT + "/syncStatus";

    public static String getFileStoreRootZK() {
        return ROOT;
    }

    public static String getHostsNodeZK() {
        return HOSTS;
    }

    public static String getToTransferPerHostRootZK() {
        return TO_TRANSFER_PER_HOST;
    }

    public static String getToTransferPerFolderRootZK() {
        return TO_TRANSFER_PER_FOLDER;
    }

    public static String getTransferringRootZK() {
        return TRANSFERRING;
    }

    public static String getStatusRootZK() {
        return STATUS;
    }

    public static String getSyncStatusRootZK() {
        return SYNC_STATUS;
    }

    /**
     * Inputs are not checked: a name containing a slash adds path levels, and a null name yields
     * the text null.
     */
    public static String getRegistrationPathForHost(String hostName) {
        return HOSTS + "/" + hostName;
    }

    public static String getSyncStatusPathForHost(String hostName) {
        return SYNC_STATUS + "/" + hostName;
    }

    /**
     * For host h1 and type extracts this gives /tdfs/transferring/h1/extracts.
     */
    public static String getTransferringPathForHost(String hostName, String fileType) {
        return TRANSFERRING + "/" + hostName + "/" + fileType;
    }

    public static String getToTransferPathForHost(String hostName, String fileType) {
        return TO_TRANSFER_PER_HOST + "/" + hostName + "/" + fileType;
    }

    public static String getToTransferPerFolderPerFileTypeRoot(String fileType) {
        return TO_TRANSFER_PER_FOLDER + "/" + fileType;
    }

    /**
     * For file type extracts and folder id abc this gives /tdfs/toTransferPerFolder/extracts/abc.
     */
    public static String getToTransferPathForFolder(FolderInfo folderInfo) {
        return getToTransferPerFolderPerFileTypeRoot(folderInfo.getFileType()) + "/" + folderInfo.getFolderId();
    }

    /**
     * Adding host h1 to that example gives /tdfs/toTransferPerFolder/extracts/abc/h1, so each host
     * is one child under the folder node.
     */
    public static String getToTransferPerFolderPath(FolderInfo folderInfo, FileStoreNodeInfo host) {
        return getToTransferPathForFolder(folderInfo) + "/" + host.getFileStoreHostName();
    }
}
