package com.elverel.tdfs.client;

import java.io.File;

/**
 * Told of each file a download has written.
 */
public interface IFileStoreOperationCallback {
    void onFileWritten(File file);
}
