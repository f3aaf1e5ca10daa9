package com.elverel.tdfs.filestore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

/**
 * Opens handles to files on disk. Not meant to be instantiated.
 */
public final class FileHandleCache {
  /**
   * Hide the constructor, since this class only has static members.
   */
  private FileHandleCache() {
  }

  /**
   * Opens a new file handle. When the mode allows writing, the parent
   * directory is created first if it is missing.
   *
   * @param filePath The file path to retrieve data from
   * @param randomAccessMode The java.io.RandomAccessFile access mode
   * @return The file handle.
   * @throws FileNotFoundException if the file can't be opened
   */
  public static RandomAccessFile getCachedFileHandle(String filePath, String randomAccessMode)
        throws IOException {
    // Nothing is kept between calls. Each call opens a new handle, and the caller owns it and must
    // close it.
    File f = new File(filePath);
    // Every write mode ("rw", "rws", "rwd") contains "w". In "r" mode a missing parent is left
    // alone, so opening a missing file fails.
    if (randomAccessMode.contains("w")) {
        File parent = f.getParentFile();
        // The parent is null when the path has no directory part.
        if (parent != null && !parent.exists()) {
          FileUtils.forceMkdir(parent);
        }
    }
    return new RandomAccessFile(filePath, randomAccessMode);
  }
}
