/*
 * Moves this file store's folders onto other read/write hosts so the node can be retired. For each
 * configured file type it collects the local folder ids and drops any that some remote read/write
 * host already lists. It then asks remote hosts, one at a time, to force-sync each remaining
 * folder. A type with any folder left untransferred throws, which aborts the whole run before the
 * node state changes. When every type succeeds, the node becomes DecommissionedReadOnly, unless
 * the on-disk state has been switched back to ReadWrite, which is treated as a cancel.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.LocalFolderInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class Decommissioner {
   private static Logger s_logger = LoggerFactory.getLogger(Decommissioner.class);

   private final IFileStoreSettings m_fileStoreSettings;
   private final HostLocator m_hostLocator;
   private final FileStoreCrawler m_fileStoreCrawler;
   private final ControllerService m_controllerService;

   @Autowired
   public Decommissioner(final IFileStoreSettings fileStoreSettings,
                         final HostLocator hostLocator,
                         final FileStoreCrawler fileStoreCrawler,
                         final ControllerService controllerService) {
      m_fileStoreSettings = fileStoreSettings;
      m_hostLocator = hostLocator;
      m_fileStoreCrawler = fileStoreCrawler;
      m_controllerService = controllerService;
   }

   /**
    * Types are handled in configured order, and a throw from one type skips the types after it.
    */
   public void decommission() throws Throwable {
      s_logger.info("Started decommissioning host " + m_fileStoreSettings.getFileStoreHostName());

      for (final String fileType: m_fileStoreSettings.getFileTypes()) {
         decommissionType(fileType);
      }

      // The state is checked only after all copying, so a cancel during transfer takes effect at
      // the end and the copies already made stay in place.
      if(NodeState.ReadWrite.equals(m_hostLocator.readNodeStateFromDisk())){
         s_logger.info("Finished decommissioning host but detected a Read/Write state, indicating that " +
               "filestore decommission has been cancelled.  Not changing state.");
      } else {
         m_controllerService.setFileStoreState(NodeState.DecommissionedReadOnly, m_fileStoreSettings);
         s_logger.info("Finished decommissioning host " + m_fileStoreSettings.getFileStoreHostName());
      }
   }

   private void decommissionType(final String fileType) throws Throwable {
      s_logger.info("Started decommissioning for type: " + fileType);
      // The reset runs once per type, before that type's read/write list is read.
      m_hostLocator.resetHostList();

      final List<FileStoreHostInfo> readWriteHosts = m_hostLocator.getReadWriteHostList();
      final List<LocalFolderInfo> localFolders = m_fileStoreCrawler.getAllFolderData(fileType);
      s_logger.info("Local folders found: " + localFolders.size());

      // The map serves as a set, and its values are always 0. Duplicate folder ids from the
      // crawler collapse into one entry.
      final Map<String, Integer> localFolderIds = new HashMap<>();
      for (final LocalFolderInfo folder : localFolders) {
         localFolderIds.put(folder.folderId, 0);
      }

      for (FileStoreHostInfo info: readWriteHosts) {
         // This check runs before the localhost skip, so a list naming this host aborts the type
         // even if that entry would never be contacted.
         checkSameHost(info.getHostName());

         if(isLocalHost(info.getHostName())){
            continue;
         }

         // Find registered folders on this host
         try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(info.getFileStoreNodeInfo())) {
            // Any failure to reach a host or fetch its list is swallowed by the catch below. The
            // host's folders then count as absent, so those folders stay in the set and get
            // copied.
            final List<LocalFolderInfo> foldersFromHost = fssp.getFolderList(fileType);
            s_logger.info("Folders found on host " + info.getHostName() + ": " + foldersFromHost.size());
            for (final LocalFolderInfo folder: foldersFromHost) {
               if (localFolderIds.containsKey(folder.folderId)) {
                  localFolderIds.remove(folder.folderId);
               }
            }
            // Querying stops as soon as every local folder has been seen on some other host.
            if (localFolderIds.isEmpty()) {
               break;
            }
         } catch (Throwable e) {
            continue;
         }
      }
      s_logger.info("Unique local folders found: " + localFolderIds.size());

      int failedCount = 0;
      if (!localFolderIds.isEmpty()) {
         final List<String> uniqueFolderIds = new ArrayList<>(localFolderIds.keySet());
         for (final String folderId: uniqueFolderIds) {
            final List<String> list = new ArrayList<>();
            list.add(folderId);

            boolean transfered = false;
            // Hosts are tried in list order. A nonzero result or an exception moves on to the next
            // host. For example, if A returns 1 and B returns 0, the folder counts as transferred
            // via B.
            for (FileStoreHostInfo info: readWriteHosts) {
               if(isLocalHost(info.getHostName())){
                  continue;
               }

               // Try to copy folder data to this host one at a time
               try (final FileStoreServiceProvider fssp = new FileStoreServiceProvider(info.getFileStoreNodeInfo())) {
                  if (fssp.forceSync(list, fileType) == 0) {
                     transfered = true;
                     break;
                  }
               } catch (Throwable e) {
                  continue;
               }
            }

            if (!transfered) {
               failedCount++;
               s_logger.error("Failed to transfer folder " + folderId);
            }
         }
      }

      if (failedCount > 0) {
         // The map is never shrunk during copying, so its size is the unique-folder total. For
         // example, 2 failures among 5 folders reads "2 out of 5".
         final String msg = "Failed to transfer " + failedCount + " out of " + localFolderIds.size() + " unique folders found.";
         s_logger.error(msg);
         throw new Throwable(msg);
      }

      s_logger.info("Finished decommissioning type: " + fileType);
   }

   private void checkSameHost(final String hostName) throws Throwable {
      // The comparison ignores case, so "HOST1" matches a configured "host1".
      if (hostName.equalsIgnoreCase(m_fileStoreSettings.getFileStoreHostName())) {
         throw new Throwable("Invalid active host list: contains decommissioning host.");
      }
   }

   private boolean isLocalHost(final String hostName) {
      // A "localhost" entry in any letter case is left out of both the replica search and the copy
      // targets.
      if (hostName.equalsIgnoreCase("localhost")) {
         return true;
      }
      return false;
   }
}
