/*
 * Sends queued folder-transfer lists to every other read-write host, first for the internal file
 * types and then for the configured ones. For each type with pending folders it opens a client per
 * peer and calls youShouldGetTheseFolders; the type's queue is then cleared through
 * processFolderPropagationDone whether or not the peers were reached. The job's own debug and info
 * messages appear only on runs that start more than 30 minutes after the last reporting run, and
 * each such run also logs how many runs came in between.
 */
package com.elverel.tdfs.filestore.jobs;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.FileStoreServiceProvider;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderTransferInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ScheduledFoldersPropagator")
public class ScheduledFoldersPropagator {

  private static final Logger S_LOGGER = LoggerFactory.getLogger(ScheduledFoldersPropagator.class);

  private final IFileStoreSettings m_fileStoreSettings;
  private final HostLocator m_hostLocator;
  private final PropagationDataManager m_propagationDataManager;
  /**
   * Starts at 0, so the first call always counts as a reporting run.
   */
  private long m_lastRanAt;
  /**
   * Example: with one run per minute, a report at minute 0 is followed by the next at minute 31,
   * which logs 31 (the minute-0 run and minutes 1 to 30); the first report logs 0.
   */
  private int m_runCountBetweenReports;
  /**
   * Gates only logDebug and logInfo; the warnings in the catch blocks are always written.
   */
  private boolean m_reportLogs = true;

  @Autowired
  public ScheduledFoldersPropagator(IFileStoreSettings fileStoreSettings,
								  HostLocator hostLocator,
								  PropagationDataManager propagationDataManager) {
    m_fileStoreSettings = fileStoreSettings;
    m_hostLocator = hostLocator;
    m_propagationDataManager = propagationDataManager;
  }

  private void logDebug(String message, Throwable t) {
    if (m_reportLogs) {
      S_LOGGER.debug(message, t);
    }
  }

  private void logInfo(String message, Throwable t) {
    if (m_reportLogs) {
      S_LOGGER.info(message, t);
    }
  }

  public void periodicFileInfoPropagate() {
    // The test is strict, so a call exactly 30 minutes after the last report does not report.
    if (System.currentTimeMillis() - m_lastRanAt > 30 /* min */ * 60 * 1000) {
      m_lastRanAt = System.currentTimeMillis();
      m_reportLogs = true;
      logInfo("Ran ScheduledFoldersPropagator job "
              + m_runCountBetweenReports
              + " times between now and last report.",
          null
      );
      m_runCountBetweenReports = 0;
    } else {
      m_reportLogs = false;
    }
    logDebug("ScheduledFoldersPropagator job started.", null);
    try {
      // Per-host failures are caught further down, but an exception from reading the queue,
      // listing hosts or clearing the queue ends the whole pass, including the configured types
      // after it.
      for (String fileType : FileStorePath.INTERNAL_FILETYPES) {
        propagateFolders(fileType);
      }

      for (String fileType: m_propagationDataManager.getFileTypes()) {
        propagateFolders(fileType);
      }
    } catch (Throwable ex) {
      S_LOGGER.warn("Encountered a problem running the ScheduledFoldersPropagator job.", ex);
    }
    m_runCountBetweenReports++;
    logDebug("ScheduledFoldersPropagator job  finished.", null);
  }

	private void propagateFolders(String fileType) throws Exception {
		List<FolderTransferInfo> foldersToPropagate = m_propagationDataManager.getFoldersToPropagate(fileType);

		if (foldersToPropagate != null && foldersToPropagate.size() > 0) {
			try {
				// Notify every read-write host in the cluster except this one
				List<FileStoreHostInfo> readWriteHostList = m_hostLocator.getReadWriteHostList();
				for (FileStoreHostInfo hostState : readWriteHostList) {
					// This host is recognised by a case-insensitive name match against the
					// configured host name and is left out.
					if (hostState.getHostName().equalsIgnoreCase(m_fileStoreSettings.getFileStoreHostName())) {
						continue;
					}
					propagateFoldersForHost(foldersToPropagate, hostState.getFileStoreNodeInfo());
				}
			} finally {
				// Delete folders to propagate irrespective of if the propagation succeeded
				// or failed in order to stop seeing them in future
				m_propagationDataManager.processFolderPropagationDone(fileType);
			}
		}
	}

	private void propagateFoldersForHost(List<FolderTransferInfo> folderList, FileStoreNodeInfo hostInfo) {
		// try-with-resources closes the client even when the call fails; the failure is logged
		// without its exception, and the folders are not queued again because the finally block in
		// propagateFolders clears them.
		try (FileStoreServiceProvider fsProvider = new FileStoreServiceProvider(hostInfo)) {
			fsProvider.youShouldGetTheseFolders(folderList);
		} catch (Exception e) {
			// Not re-queuing this
			S_LOGGER.warn("Failed to notify host '" +
					hostInfo.getFileStoreHostName() + "' for " + folderList.size() + " folders that it may need.");
		}
	}
}
