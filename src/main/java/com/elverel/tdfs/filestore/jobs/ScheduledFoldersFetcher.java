/*
 * Two scheduled entry points that, unless the host is read-only, ask the reconciliation service to
 * pull scheduled folders for each file type. periodicFilesGet uses the types listed by the
 * propagation data manager and periodicInternalFilesGet uses the fixed internal types; each
 * catches Throwable.
 */
package com.elverel.tdfs.filestore.jobs;

import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.FileReconciliationService;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ScheduledFoldersFetcher")
public class ScheduledFoldersFetcher {

  private static final Logger S_LOGGER = LoggerFactory.getLogger(ScheduledFoldersFetcher.class);

  private final HostLocator m_hostLocator;
  private final FileReconciliationService m_fileReconciliationService;
  private final PropagationDataManager m_propagationDataManager;

  @Autowired
  public ScheduledFoldersFetcher(HostLocator hostLocator,
                                 FileReconciliationService fileReconciliationService,
                                 PropagationDataManager propagationDataManager) {
    m_hostLocator = hostLocator;
    m_fileReconciliationService = fileReconciliationService;
    m_propagationDataManager = propagationDataManager;
  }

  public void periodicFilesGet() {
    S_LOGGER.debug("Scheduled Folders Fetcher job started.");
    try {
      // The read-only state is checked again on every call, so a host that turns writable resumes
      // fetching on the next pass.
      if (m_hostLocator.isHostReadOnly()) {
        S_LOGGER.debug("Scheduled Folders Fetcher job  skipping as the host is in one of the " +
                "readonly states.");
      } else {
        for (String fileType: m_propagationDataManager.getFileTypes()) {
          // Configured type names are trimmed before use; an exception for one type ends this
          // pass, and the types after it wait for the next call.
          m_fileReconciliationService.getScheduledFolders(fileType.trim());
        }
      }
    } catch (Throwable ex) {
      // Catching Throwable keeps errors, Error subclasses included, from leaving the scheduled
      // method.
      S_LOGGER.error("Encountered a problem running the Scheduled Folders Fetcher job.", ex);
    }

    S_LOGGER.debug("Scheduled Folders Fetcher job  finished.");
  }

  public void periodicInternalFilesGet() {
    S_LOGGER.debug("Scheduled Folders Fetcher job for internal folders started.");
    try {
      if (m_hostLocator.isHostReadOnly()) {
        S_LOGGER.debug("Scheduled Folders Fetcher job for internal folders skipping as the host is in one of the " +
                "readonly states.");
      } else {
        // Internal type names are passed as they are, with no trimming.
        for (String fileType: FileStorePath.INTERNAL_FILETYPES) {
          m_fileReconciliationService.getScheduledFolders(fileType);
        }
      }
    } catch (Throwable ex) {
      S_LOGGER.error("Encountered a problem running the ScheduledFolders Fetcher job for internal folders.",
              ex);
    }

    S_LOGGER.debug("Scheduled Folders Fetcher job  for internal folders finished.");
  }
}
