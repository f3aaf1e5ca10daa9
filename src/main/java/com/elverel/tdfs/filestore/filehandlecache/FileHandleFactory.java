package com.elverel.tdfs.filestore.filehandlecache;

import com.google.common.base.Preconditions;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.Function;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Default Pooled object factory class to create pools keyed on the file.
 */
public class FileHandleFactory implements KeyedPooledObjectFactory<String, RandomAccessFile>  {
  static final Logger S_LOGGER = LoggerFactory.getLogger(FileHandleFactory.class);

  /**
   * This runs in makeObject and must report failures as unchecked exceptions.
   */
  private final Function<String, RandomAccessFile> m_handleCreator;
  private final String m_name;
  /**
   * Constructor
   * @param name name of the pool, used in logging
   * @param handleCreator handle creator function
   */
  public FileHandleFactory(String name, Function<String, RandomAccessFile> handleCreator) {
    this.m_name = name;
    this.m_handleCreator = handleCreator;
  }
  
  /**
   * Creates a pooled object from passed file key
   * @param filePath file to open
   * @return Pooled random access file
   */
  @StructuredLogging(value = "fileHandleCache.FileHandleFactory.makeObject", logLevel = Level.DEBUG,
      autoBegin = false)
  @Override
  public PooledObject<RandomAccessFile> makeObject(String filePath) throws Exception {
    Preconditions.checkArgument(filePath != null, "filePath is null");
    StructuredLogger.addData("name", m_name, "file", filePath);
    
    // Exceptions from the creator propagate out of makeObject to the pool's caller.
    RandomAccessFile handle = this.m_handleCreator.apply(filePath);
    return new DefaultPooledObject<RandomAccessFile>(handle);
  }

  /**
   * Method to destroy the given pooled object in given key file
   *
   * @param filePath String containing file path.
   * @param pooledObject Apache pool object that needs to be destroyed.
   */
  @StructuredLogging(value = "fileHandleCache.FileHandleFactory.destroyObject", logLevel = Level.DEBUG,
      autoBegin = false)
  @Override
  public void destroyObject(String filePath, PooledObject<RandomAccessFile> pooledObject) throws Exception {
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(pooledObject != null, "pooledObject is null");
    StructuredLogger.addData("name", m_name, "file", filePath);
    
    // Closing here releases the underlying file descriptor when the pool destroys a handle, for
    // example on eviction or close. An IOException is rethrown unchecked.
    RandomAccessFile handle = pooledObject.getObject();
    if (handle != null) {
      try {
        handle.close();
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Method to validate the given pooled object. Validates
   * that the file handle is still open.
   *
   * @param filePath String containing file path.
   * @param pooledObject Apache pool object.
   * @return True if the pooledObject is valid, otherwise false.
   */
  @Override
  public boolean validateObject(String filePath, PooledObject<RandomAccessFile> pooledObject) {
    Preconditions.checkArgument(filePath != null, "filePath is null");
    Preconditions.checkArgument(pooledObject != null, "pooledObject is null");
    
    try {
      RandomAccessFile handle = pooledObject.getObject();
      if (handle == null) {
        return false;
      }
      // Checking that the RandomAccessFile object we have is actually open.
      return handle.getChannel() != null && handle.getChannel().isOpen();
    } catch (Exception e) {
      S_LOGGER.warn("{} File handle validation from pool failed with exception, file={}", m_name, filePath, e);
      return false;
    }
  }
    
  /**
   * Nothing is reset between borrowers, including the file position. Callers must seek before
   * reading or writing.
   */
  @Override
  public void activateObject(String filePath, PooledObject<RandomAccessFile> pooledObject) throws Exception {
    // no op
  }

  @Override
  public void passivateObject(String filePath, PooledObject<RandomAccessFile> pooledObject) throws Exception {
    // no op
  }
}
