/*
 * Static checks that throw at the first bad argument: NullArgumentException for a null folder info
 * or transfer list, IllegalArgumentException for an empty list or a null or empty file type or
 * folder id; nothing is returned.
 */
package com.elverel.tdfs.common;

import com.google.common.base.Strings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;

import java.util.List;

import org.apache.commons.lang.NullArgumentException;

/**
 * Validations used within TDFS.
 */
public final class Validator {
    /**
     * Private so this static-only class is never instantiated.
     */
    private Validator() {
    }

    public static void validateFolderInfo(final FolderInfo folderInfo) {
        if (folderInfo == null) {
            throw new NullArgumentException("folderInfo");
        }
    }

    public static void validateFolderTransferList(final List<FolderTransferInfo> folderTransferList) {
        if (folderTransferList == null) {
            throw new NullArgumentException("folderTransferList");
        }

        // Null is checked first, so a null list never reaches size(); the list's elements
        // themselves are not inspected.
        if (folderTransferList.size() == 0) {
            throw new IllegalArgumentException("folderTransferList must contain atleast one element.");
        }
    }

    public static void validateFileType(final String fileType) {
        // A blank string such as " " passes, since only null and "" are rejected.
        if (Strings.isNullOrEmpty(fileType)) {
            throw new IllegalArgumentException("FileType cannot be null or empty");
        }
    }

    /**
     * Validate that folderId is neither null nor empty.
     *
     * @param folderId - the folder id
     */
    public static void validateFolderId(final String folderId) {
        if (Strings.isNullOrEmpty(folderId)) {
            throw new IllegalArgumentException("FolderId cannot be null or empty");
        }
    }
}
