package com.elverel.tdfs.filestore.filehandlecache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache for file handles. When a file is read or written, this class
 * is responsible to open a RandomAccessFile, which is then cached for use by subsequent operations. When the
 * handles of a folder are evicted, the file handles of the files in that folder are closed and evicted.
 */
@Component
public final class FileHandleCache {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(FileHandleCache.class);
  // whether the cache is enabled.
  private final boolean m_cacheEnabled;
  
  private final IFileStoreSettings m_settings;
  // pool for writing files
  private final FileHandlePool m_writeFileHandlePool;
  // pool for reading files
  private final FileHandlePool m_readFileHandlePool;
  // a map with folder as key and fileset as value. Every file in the fileset start with the same folder
  // eg: datasource1/datasource2 -> [datasource1/datasource2/object1, datasource1/datasource2/object2,...] 
  private final Map<String, Set<String>> m_folderToFilesMap = new ConcurrentHashMap<>();
  /**
   * Constructor
   */
  @Autowired
  public FileHandleCache(IFileStoreSettings settings) {
    this.m_settings = settings;

    // The flag is read once here, so changing the setting later has no effect on this instance.
    m_cacheEnabled = settings.isFileHandleCacheEnabled();
    // Reads and writes use separate pools, so a read-only handle from the read pool is never
    // handed to a writer. Each factory opens handles in its own mode.
    m_writeFileHandlePool = new FileHandlePool("Write", m_settings, new FileHandleFactory("Write", 
        (filePath)->createWriteFileHandle(filePath)));

    m_readFileHandlePool = new FileHandlePool("Read", m_settings, new FileHandleFactory("Read", 
        (filePath)->createReadFileHandle(filePath)));
  }

  /**
   * PreDestroy callback to close the handle pools
   */
  @PreDestroy
  public void preDestroy() {
    close();
  }
  
  /**
   * This method borrows a RandomAccessFile handle for write operations from the given handle pool.
   * A new handle is created if there are no handles available in the pool. The handle is returned
   * when its no longer used via returnFileHandleForWrite method.
   * 
   * @param folderInfo The folder that the file belongs to.
   * @param filePath file to write to.
   * @return RandomAccessFile file handle to write file.
   */
  public RandomAccessFile borrowFileHandleForWrite(FolderInfo folderInfo, String filePath) {
    Preconditions.checkArgument(folderInfo != null, "folderInfo is null");
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(!filePath.isEmpty(), "filePath is empty");
    
    if (m_cacheEnabled) {
      // The handle is borrowed before the file is recorded, so a borrow that throws leaves no
      // folder entry.
      RandomAccessFile result = m_writeFileHandlePool.borrowHandle(filePath);
      // This records the file under the folder's string form so evictFileHandlesForFolder can find
      // it. Borrow and eviction must both build the key from folderInfo.toString().
      addFileInFolder(folderInfo.toString(), filePath);
      return result;
    } else {
      // With the cache disabled, each call opens a new handle, and the matching return method
      // closes it.
      return createWriteFileHandle(filePath);
    }
  }
  
  /**
   * This method borrows a RandomAccessFile handle for read operations from the given handle pool.
   * A new handle is created if there are no handles available in the pool. The handle is returned
   * when its no longer used via returnFileHandleForRead method.
   * @param folderInfo The folder that the file belongs to.
   * @param filePath file to read from.
   * @return RandomAccessFile file handle to read file.
   */
  public RandomAccessFile borrowFileHandleForRead(FolderInfo folderInfo, String filePath) throws IOException {
    Preconditions.checkArgument(folderInfo != null, "folderInfo is null");
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(!filePath.isEmpty(), "filePath is empty");
    
    if (m_cacheEnabled) {
      RandomAccessFile result = m_readFileHandlePool.borrowHandle(filePath);
      addFileInFolder(folderInfo.toString(), filePath);
      return result;
    } else {
      return createReadFileHandle(filePath);
    }
  }
 
  /**
   * This method returns the file handle for write operations (borrowed from the write pool) to the appropriate pool.
   * @param filePath file this handle was created for
   * @param handle file handle associated with the query
   */
  public void returnFileHandleForWrite(String filePath, RandomAccessFile  handle) {
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(!filePath.isEmpty(), "filePath is empty");
    Preconditions.checkArgument(handle != null, "handle is null");
    
    if (m_cacheEnabled) {
      m_writeFileHandlePool.returnHandle(filePath, handle);
    } else {
      // A handle that is not pooled is closed here. It must be returned through the method
      // matching how it was borrowed, or it lands in the other pool.
      closeFileHandle(filePath, handle);
    }
  }
  
  /**
   * This method returns the file handle for read operations (borrowed from the Read pool) to the appropriate pool.
   * @param filePath file this handle was created for
   * @param handle file handle associated with the query
   */
  public void returnFileHandleForRead(String filePath, RandomAccessFile  handle) {
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(!filePath.isEmpty(), "filePath is empty");
    Preconditions.checkArgument(handle != null, "handle is null");
    
    if (m_cacheEnabled) {
      m_readFileHandlePool.returnHandle(filePath, handle);
    } else {
      closeFileHandle(filePath, handle);
    }
  }

  /**
   * Evicts all handles for the given folder.
   * 
   * @param folderInfo folder
   */
  public void evictFileHandlesForFolder(FolderInfo folderInfo) {
    Preconditions.checkArgument(folderInfo != null, "folderInfo is null");
    
    if (m_cacheEnabled) {
      // This works on a copy, so the map lock is not held while handles are closed. The folder
      // entry stays until cleanupFolderMap finds it empty.
      Set<String> filesInFolder = getFilesInFolder(folderInfo.toString());
      
      if (filesInFolder != null) {
        for (String filePath: filesInFolder) {
          // Both pools are evicted because the folder map does not record which pool a file was
          // borrowed from.
          m_writeFileHandlePool.evictFileHandles(filePath);
          m_readFileHandlePool.evictFileHandles(filePath);
        }
      }
    } 
  }
  
  /**
   * Method to execute steps done periodically such as logging, evicting expired handles
   */
  public void periodicEviction() {
    if (m_cacheEnabled) {
      // Expired handles are evicted first, so cleanupFolderMap sees the emptied pools and can drop
      // their folders in the same pass. The statistics that follow reflect both steps.
      evictExpiredHandles();
      
      // cleanup the folder map
      cleanupFolderMap();
      
      logStatistics();
    }
  }
  
  /**
   * Method to log stats
   */
  @VisibleForTesting
  public String logStatistics() {
    String stats = String.format("event=logStatistics folders=%d %s %s", m_folderToFilesMap.size(), 
                                  m_readFileHandlePool.getStatistics(), m_writeFileHandlePool.getStatistics());
    S_LOGGER.info(stats);
    return stats;
  }

  /**
   * Clears all file handles in the cache
   */
  private void close() {
    m_readFileHandlePool.close();
    m_writeFileHandlePool.close();
  }

  /**
   * Evict file handles of expired objects from pool
   */
  private void evictExpiredHandles() {
    m_readFileHandlePool.evict();
    m_writeFileHandlePool.evict();
  }
  
  /**
   * Method to cleanup folder map based on whether file handles are present corresponding to any file
   * in that folder.
   */
  private void cleanupFolderMap() {
    // deep copy
    HashMap<String, Set<String>> copiedMap = deepCopiedFolderMap();
    boolean isEmpty;
    // This iterates a copy, so concurrent addFileInFolder calls do not disturb the loop. Removal
    // goes against the live map, and only while the folder's files are those of the copy.
    for(Map.Entry<String, Set<String>> entry: copiedMap.entrySet()) {
      // check whether file handles are present for any file in that folder
      isEmpty = true;
      for (String filePath:entry.getValue()) {
        // A folder is kept while any of its files has a handle in either pool.
        if (!m_writeFileHandlePool.isEmpty(filePath) || !m_readFileHandlePool.isEmpty(filePath)) {
          isEmpty = false;
          break;
        }
      }
      // remove if empty
      if (isEmpty) {
        S_LOGGER.debug("cleanupFolderMap, remove empty folder, folder={}", entry.getKey());
        synchronized (this) {
          m_folderToFilesMap.remove(entry.getKey(), entry.getValue());
        }
      }
    }
  }
  
  /**
   * Add file to set against folder
   * @param folderKey folder the file belongs to
   * @param filePath file to add
   */
  private synchronized void addFileInFolder(String folderKey, String filePath) {
    // The method is synchronized because the file sets are plain HashSets. Locking makes get, add
    // and put one step across threads, and a duplicate path collapses into the existing entry.
    Set<String> fileSet = m_folderToFilesMap.getOrDefault(folderKey, new HashSet<String>());
    fileSet.add(filePath);
    m_folderToFilesMap.put(folderKey, fileSet);
  }
  
  /**
   * deep copy of the map
   * @return copy of the folder map with copied file sets
   */
  private synchronized HashMap<String, Set<String>> deepCopiedFolderMap() {
    // Each set is copied, so callers can iterate without holding the lock.
    HashMap<String, Set<String>> copiedMap = new HashMap<>();
    for (Map.Entry<String, Set<String>> entry: m_folderToFilesMap.entrySet()) {
      if (entry.getValue() != null) {
        copiedMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
      }
    }
    
    return copiedMap;
  }
  
  /**
   * Method to get files in folder taking lock on folder to file map to prevent concurrent updates
   * @return copy of the files in the folder, empty if the folder is unknown
   */
  private synchronized Set<String> getFilesInFolder(String folder) {
    Set<String> filesInFolder = new HashSet<>();
    Set<String> origSet = m_folderToFilesMap.get(folder);
    if (origSet != null) {
      filesInFolder.addAll(origSet);
    }
    return filesInFolder;
  }
  
  /**
   * create read file handle
   * @param filePath file to open
   * @return read-only file handle
   */
  private static RandomAccessFile createReadFileHandle(String filePath) {
    try {
      // Mode "r" throws FileNotFoundException when the file is missing. It is rethrown unchecked
      // because the creator is a Function, which cannot throw checked exceptions.
      return new RandomAccessFile(filePath, "r");
    } catch (FileNotFoundException ex) {
      S_LOGGER.error("The file to read does not exist, file:{}", filePath, ex);
      throw new RuntimeException(ex); // wrap with another runtime exception to avoid checked excecption
    }
  }
  
  /**
   * create write file handle
   * @param filePath file to open
   * @return read-write file handle
   */
  private static RandomAccessFile createWriteFileHandle(String filePath) {
    try {
      File f = new File(filePath);
      // Create directory if it does not exist.
      if (!f.getParentFile().exists()) {
        FileUtils.forceMkdir(f.getParentFile());
      }
      // Mode "rw" creates the file if it is absent and keeps any existing content.
      return new RandomAccessFile(filePath, "rw");
    } catch (IOException ex) {
      S_LOGGER.error("Failed to create file handle for file:{}", filePath, ex);
      throw new RuntimeException(ex); // wrap with another runtime exception to avoid checked excecption
    }
  }
  
  /**
   * close file handle
   * @param filePath file the handle was opened for
   * @param handle handle to close
   */
  private static void closeFileHandle(String filePath, RandomAccessFile handle) {
    // A null handle is ignored.
    if (handle != null) {
      try {
        handle.close();
      } catch (IOException ex) {
        S_LOGGER.error("Failed to release file handle: file={}", filePath, ex);
        throw new RuntimeException(ex); //again, wrapping to avoid checked exception
      }
    }
  }
}
