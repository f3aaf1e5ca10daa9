/*
 * Maps FolderInfo and FileInfo values to paths under the configured root and deletes folders
 * there. A folder path is built from the file type and two hex levels taken from the folder id's
 * hash, giving 256 by 256 bucket directories per type. The transferring path is the final path
 * with a suffix, and file paths add the file name to either. Deletes throw FileNotFoundException
 * when the folder is missing.
 */
package com.elverel.tdfs.common;

import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Layout of the folders on disk: {@code <root>/<fileType>/<a>/<b>/<folderId>}, where a and b are
 * taken from the hash of the folder id. A folder being received is the sibling
 * {@code <folderId>_TDFSTRNSFR}.
 */
@Component
public class FileStorePath {
    /** The types of the folder lists that the jobs read. */
    public static final List<String> INTERNAL_FILETYPES = Collections.unmodifiableList(Arrays.asList(
            "ToReconcileWithExternalSource", "ToFetchFolderIds", "ToDeleteFolderIds"));

    public static final String TRANSFERRING_SUFFIX = "_TDFSTRNSFR";

    private final IFileStoreSettings m_fileStoreSettings;

    @Autowired
    public FileStorePath(IFileStoreSettings fileStoreSettings) {
        m_fileStoreSettings = fileStoreSettings;
    }

    public Path getFileTypeRootPath(String fileType) {
        return Paths.get(m_fileStoreSettings.getFileStoreRoot(), fileType);
    }

    public String getFinalFolderPath(FolderInfo folderInfo) {
        // Every path and delete method here goes through these two checks before any path is
        // built.
        Validator.validateFileType(folderInfo.getFileType());
        Validator.validateFolderId(folderInfo.getFolderId());
        // For example, "ab".hashCode() is 3105, hex 0c21, which gives <root>/<type>/0c/21/ab. The
        // unsigned shift and the masks keep both levels between 00 and ff, even for negative
        // hashes.
        int hash = folderInfo.getFolderId().hashCode();
        return getFileTypeRootPath(folderInfo.getFileType())
                .resolve(String.format("%02x", (hash >>> 8) & 0xff))
                .resolve(String.format("%02x", hash & 0xff))
                .resolve(folderInfo.getFolderId())
                .toString();
    }

    public String getTransferringFolderPath(FolderInfo folderInfo) {
        // Appending the suffix keeps the transferring folder in the same parent directory as the
        // final folder.
        return getFinalFolderPath(folderInfo) + TRANSFERRING_SUFFIX;
    }

    public String getFinalFilePath(FileInfo fileInfo) {
        return Paths.get(getFinalFolderPath(fileInfo.getFolderInfo()), fileInfo.getFileName()).toString();
    }

    public String getTransferringFilePath(FileInfo fileInfo) {
        return Paths.get(getTransferringFolderPath(fileInfo.getFolderInfo()), fileInfo.getFileName()).toString();
    }

    public void deleteFolder(FolderInfo folderInfo) throws IOException {
        delete(new File(getFinalFolderPath(folderInfo)));
    }

    public void deleteTransferringFolder(FolderInfo folderInfo) throws IOException {
        delete(new File(getTransferringFolderPath(folderInfo)));
    }

    /**
     * Deletes the folder, then its parents that are left empty, up to the type root.
     */
    public void deleteFolderUptoRoot(FolderInfo folderInfo) throws IOException {
        File folder = new File(getFinalFolderPath(folderInfo));
        delete(folder);
        File typeRoot = getFileTypeRootPath(folderInfo.getFileType()).toFile();
        // Stops at the type root, at a parent that still has entries, at one that cannot be
        // listed, or at a failed delete. Deleting <root>/<type>/0c/21/ab removes 21, then 0c, each
        // only if it is left empty.
        for (File parent = folder.getParentFile(); parent != null && !parent.equals(typeRoot); parent = parent.getParentFile()) {
            String[] children = parent.list();
            if (children == null || children.length > 0 || !parent.delete()) {
                break;
            }
        }
    }

    private static void delete(File folder) throws IOException {
        if (!folder.exists()) {
            throw new FileNotFoundException("Folder not found: " + folder);
        }
        FileUtils.forceDelete(folder);
    }
}
