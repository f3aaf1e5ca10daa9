/*
 * Wraps the file handle cache's periodic eviction in a job entry point that logs a failure instead
 * of passing it to the caller.
 */
package com.elverel.tdfs.filestore.jobs;

import com.elverel.tdfs.filestore.filehandlecache.FileHandleCache;
import com.elverel.utils.logging.StructuredLogging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The job which triggers the evictor
 */
@Service("FileHandleCacheEvictor")
public class FileHandleCacheEvictor {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileHandleCacheEvictor.class);
    private final FileHandleCache m_fileHandleCache;

    @Autowired
    public FileHandleCacheEvictor(FileHandleCache fileHandleCache) {
        m_fileHandleCache = fileHandleCache;
    }

    @StructuredLogging("FileHandleCacheEvictor.run")
    public void run() {
        // Only Exception is caught, so an Error from the eviction still propagates out of run.
        try {
            m_fileHandleCache.periodicEviction();
        }
        catch (Exception ex) {
            S_LOGGER.error("Encountered a problem running the File Handle Cache Evictor .", ex);
        }
    }
}
