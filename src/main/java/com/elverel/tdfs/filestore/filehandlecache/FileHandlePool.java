package com.elverel.tdfs.filestore.filehandlecache;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.utils.logging.StructuredLogger;
import com.elverel.utils.logging.StructuredLogging;

import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * This class introduces borrowHandle() and returnHandle() operations. A client can perform one or more read
 * operations and then return the file handle. The same handle can be obtained for another borrowHandle() call
 * to a file.
 */
public class FileHandlePool implements AutoCloseable {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileHandlePool.class);

    // the time to wait on a file handle during borrow
    private static final int S_BORROW_WAIT_TIME_MS = 1000;

    private final GenericKeyedObjectPool<String, RandomAccessFile> m_internalPool;
    private final String m_name;

    public FileHandlePool(final String name,
                          final IFileStoreSettings fileStoreSettings,
                          KeyedPooledObjectFactory<String, RandomAccessFile> handleFactory)
    {
        m_name = name;

        Preconditions.checkArgument(fileStoreSettings != null, "fileStoreSettings is null");
        m_internalPool = new GenericKeyedObjectPool<>(handleFactory);
        m_internalPool.setMaxTotal(fileStoreSettings.getMaxTotalHandles());
        m_internalPool.setMaxIdlePerKey(fileStoreSettings.getMaxIdleHandlesPerFile());
        // A negative minimum means no idle handles are opened ahead of demand for any file.
        m_internalPool.setMinIdlePerKey(-1); // disabled
        // A negative per-file limit removes the per-file cap, so only the total across all files
        // bounds open handles.
        m_internalPool.setMaxTotalPerKey(-1); // unlimited for one key
        // The most recently returned handle is reused first, so older idle handles stay unused and
        // become evictable.
        m_internalPool.setLifo(true);
        m_internalPool.setBlockWhenExhausted(true);     // make borrow calls wait
        // Once this wait runs out, borrowObject throws NoSuchElementException, which borrowHandle
        // reports as an exhausted pool.
        m_internalPool.setMaxWaitMillis(fileStoreSettings.getMaxWaitOnBorrowInMilliSec());
        m_internalPool.setTestOnReturn(true);           // always test on return or borrow
        m_internalPool.setTestOnBorrow(true);
        m_internalPool.setNumTestsPerEvictionRun(-1);   // always test all handles during eviction
        // No background evictor runs by default, so handles idle this long are closed only when
        // evict() is called.
        m_internalPool.setMinEvictableIdleTimeMillis(fileStoreSettings.getMinEvictableIdleTimeMilliSec());
    }

    /**
     * The method borrows a file handle from the pool and returns it.
     *
     * @param filePath the absolute path to the file
     * @return Valid RandomAccessFile handle
     */
    @StructuredLogging(value = "fileHandleCache.fileHandlePool.borrowHandle", logLevel = Level.DEBUG, autoBegin = false)
    public RandomAccessFile borrowHandle(final String filePath) {
        StructuredLogger.addData("name", m_name, "file", filePath);

        try {
            return m_internalPool.borrowObject(filePath);
        } catch (final NoSuchElementException e) {
            // if the requested handle was not available throw exception
            throw new RuntimeException("the pool is exhaused", e);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * It returns a file handle back to the pool. The pool may choose not to hold on to it and simply close it
     * @param filePath the absolute path to opened file
     * @param handle the opened file handle to be returned
     */
    @StructuredLogging(value = "fileHandleCache.fileHandlePool.returnHandle", logLevel = Level.DEBUG, autoBegin = false)
    public void returnHandle(final String filePath, final RandomAccessFile handle) {
        StructuredLogger.addData("name", m_name, "file", filePath);

        try {
            // The handle is validated on return and destroyed if invalid; returning one not
            // borrowed under this path fails and is rethrown.
            m_internalPool.returnObject(filePath, handle);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * It explicitly evicts file handles from the pool.
     */
    @StructuredLogging(value = "fileHandleCache.fileHandlePool.evict", logLevel = Level.DEBUG, autoBegin = false)
    public void evict() {
        StructuredLogger.addData("name", m_name);

        try {
            m_internalPool.evict();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * It closes the idle file handles in the pool associated to the file path.
     * @param filePath the absolute path to the file
     */
    @StructuredLogging(value = "fileHandleCache.fileHandlePool.evictFileHandles", logLevel = Level.DEBUG, autoBegin = false)
    public void evictFileHandles(final String filePath) {
        StructuredLogger.addData("name", m_name, "file", filePath);

        // Only idle handles for this path are closed; handles currently borrowed stay open until
        // returned.
        m_internalPool.clear(filePath);
    }

    /**
     * Check whether the pool contains open file handles associated to the input file path
     * @param filePath the absolute path to the file
     * @return true if there are not outstanding handles to the file
     */
    public boolean isEmpty(final String filePath) {
        final int active = m_internalPool.getNumActive(filePath);
        final int idle = m_internalPool.getNumIdle(filePath);
        if (active < 0 || idle < 0) {
            S_LOGGER.error("the pool is in a wrong state, file={} active={} idle={}",
                    filePath, active, idle);
        }
        final int outstanding = active + idle;
        // True only when nothing is borrowed or idle for the path, e.g. active=0 and idle=0.
        return outstanding <= 0;
    }

    public String getStatistics() {
        // With name "r" this gives e.g. "rFiles=3 rActive=1 rIdle=2", where Files counts paths
        // with pooled handles.
        return String.format("%sFiles=%d %sActive=%d %sIdle=%d",
            m_name, m_internalPool.listAllObjects().size(), m_name, m_internalPool.getNumActive(),
                    m_name, m_internalPool.getNumIdle());
    }

    @Override
    @StructuredLogging(value = "fileHandleCache.fileHandlePool.close", logLevel = Level.DEBUG)
    public void close() {
        StructuredLogger.addData("name", m_name);

        m_internalPool.close();    // closes open files
    }
}
