package com.elverel.tdfs.filestore.jobs;

import com.google.common.collect.Lists;
import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.FileStoreSettings;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.controller.HostInfoProvider;
import com.elverel.tdfs.filestore.controller.TimeService;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreNodeInfo;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This job cleans up Zookeeper to ensure that all hosts that have shutdown
 * are fully cleaned out and no longer participate in folder
 * transfers/synchronization.
 */
@Service("ZookeeperCleaner")
public class ZookeeperCleaner {
  private static final String DELETE_MARKER_HOSTNAME = "_toDelete";
  private static final Logger S_LOGGER = Logger.getLogger(ZookeeperCleaner.class);
  private static FileStoreNodeInfo s_deleteMarkerHost = new FileStoreNodeInfo(DELETE_MARKER_HOSTNAME, 80);
  /**
   * ZooKeeper time of the last pulse that reached ZooKeeper. It stays 0 until the first one does.
   */
  private long m_successfulHeartbeatTimestamp;
  private final FileStoreSettings m_fileStoreSettings;
  private final ZkConnectionProvider m_zkConnectionProvider;
  private final TimeService m_timeService;
  private final HostLocator m_hostLocator;
  private final HostInfoProvider m_hostInfoProvider;

  @Autowired
  public ZookeeperCleaner(FileStoreSettings fileStoreSettings, ZkConnectionProvider zkConnectionProvider,
                          TimeService timeService, HostLocator hostLocator, HostInfoProvider hostInfoProvider) {
    m_fileStoreSettings = fileStoreSettings;
    m_zkConnectionProvider = zkConnectionProvider;
    m_timeService = timeService;
    m_hostLocator = hostLocator;
    m_hostInfoProvider = hostInfoProvider;
  }

  /**
   * A basic Zookeeper cleaner that will clean up stale host entries and
   * folder transfer entries from Zookeeper.
   */
  public void run() {
    S_LOGGER.debug("Zookeeper cleaner job started.");

    // The pulse goes first so this host's own registration is fresh when stale hosts are checked,
    // and this run does not reap its own host.
    try (ZkConnection zkConnection = m_zkConnectionProvider.getConnection()) {
      // Make sure that the current host is in the zookeeper.
      sendPulse(zkConnection);

      // The goods: check for orphaned hosts.
      checkForAnyStaleHostRegistrations(zkConnection);

      // Copied so the two extra types are not added to the list held by the settings.
      List<String> fileTypes = Lists.newArrayList(m_fileStoreSettings.getFileTypes());
      fileTypes.add("allValidFolderIds");
      fileTypes.add("someValidFolderIds");

      for (String fileType : fileTypes) {

        List<String> folders = zkConnection.getChildren(ZkFolderPath.getToTransferPerFolderPerFileTypeRoot(fileType));
        // One FolderInfo is reused, and its folderId is overwritten for each folder.
        FolderInfo fInfo = new FolderInfo(fileType, "");

        if (folders != null) {
          for (String folder : folders) {
            fInfo.folderId = folder;
            // get any hosts for which we need to notify ready to transfer
            List<String> hosts = zkConnection.getChildren(
                    ZkFolderPath.getToTransferPathForFolder(
                            fInfo));
            // Removing a folder's entry takes two runs. The first run that finds no hosts adds the
            // delete marker, and a later run that finds only the marker deletes the folder's path.
            // Any host added in between keeps the entry.
            if ((hosts == null) || (hosts.size() == 0)) {
              //if no hosts left then we should write a record that denotes that this folder
              // should be deleted if no source exists.
              String markToDeletePath = ZkFolderPath.getToTransferPerFolderPath(fInfo,
                      s_deleteMarkerHost);
              zkConnection.createIfNotExists(markToDeletePath);
            } else if ((hosts.size() == 1) && StringUtils.equals(hosts.get(0), DELETE_MARKER_HOSTNAME)) {
              //if the only node in the hosts list is the delete marker node, we delete
              // the path because no source exists.
              zkConnection.deleteIfExists(
                      ZkFolderPath.getToTransferPathForFolder(
                              fInfo));
            }
          }
        }
      }
    } catch (Exception ex) {
      S_LOGGER.warn("Encountered a problem running the Zookeeper cleaner.", ex);
    }

    S_LOGGER.debug("Zookeepr cleaner job finished.");
  }

  /**
   * Sends the host info pulse to zookeeper. This ensures that the host is registered.
   */
  private void sendPulse(ZkConnection zkConnection) {
    // Failures are logged, not thrown, so the stale-host check still runs.
    try {
      // first make sure my own path exists
      zkConnection.createIfNotExists(ZkFolderPath.getRegistrationPathForHost(m_fileStoreSettings.getFileStoreHostName()));

      // update zookeeper with the latest current information.
      FileStoreHostInfo pulse = m_hostLocator.getCurrentHostInfo();
      long newPulseTimestamp = m_timeService.getTimeFromZookeeper();

      if (pulse != null) {
        pulse.setUpdatedTimestamp(newPulseTimestamp);
      } else {
        pulse = m_hostInfoProvider.makeInfo(newPulseTimestamp, m_fileStoreSettings.getNodeState());
      }

      m_hostInfoProvider.updateZookeeper(zkConnection.getClient(), pulse);
      // Recorded only after the update succeeded.
      m_successfulHeartbeatTimestamp = newPulseTimestamp;

    } catch (Exception ex) {
      // log a fatal if failing to send a heartbeat pulse for longer than the expected
      // threshold.

      if (m_successfulHeartbeatTimestamp != 0 && System.currentTimeMillis() - m_successfulHeartbeatTimestamp >
              m_fileStoreSettings.getOrphanHostRegistrationReapIntervalMilliSeconds()) {
        // This compares the local clock with the last ZooKeeper time. A failure before the first
        // success only warns.
        S_LOGGER.fatal("Failed to send heartbeat pulse to zookeeper for " +
                (System.currentTimeMillis() - m_successfulHeartbeatTimestamp) / 1000 +
                " seconds. Server may be removed from the cluster.", ex);
      } else {
        S_LOGGER.warn("Failed to send heartbeat pulse to zookeepers", ex);
      }
    }
  }

  /**
   * Deletes stale host registrations and cleans up any associated entries.
   */
  private void checkForAnyStaleHostRegistrations(ZkConnection zkConnection) throws Exception {
    // Read once, so every host is judged against the same instant.
    final long time = m_timeService.getTimeFromZookeeper();

    List<String> registeredHosts = zkConnection.getChildren(ZkFolderPath.getHostsNodeZK());

    if (registeredHosts != null) {
      for (String host : registeredHosts) {
        FileStoreHostInfo registration =
                FileStoreHostInfo.fromByteArray(zkConnection.getData(ZkFolderPath.getRegistrationPathForHost(host)));

        if (registration == null) {
          //In case the data is missing or corrupted, delete from zookeeper as well.
          S_LOGGER.warn("Malformed heartbeat data found for host " + host + ". Deleting it.");
          removeStaleHostRegistration(zkConnection, host);
        } else {
          // The test is strictly greater, so a host exactly at the interval is kept. Example: time
          // 1,000,000, last update 400,000 and interval 500,000 give 600,000, so the host is
          // removed.
          if ((time - registration.getUpdatedTimestamp()) >
                  m_fileStoreSettings.getOrphanHostRegistrationReapIntervalMilliSeconds()) {
            // %tQ prints a timestamp as milliseconds since the epoch.
            S_LOGGER.warn(String.format("Stale heartbeat data found for host %s (%tQ - %tQ > %d). Deleting it.",
                    host,
                    time,
                    registration.getUpdatedTimestamp(),
                    m_fileStoreSettings.getOrphanHostRegistrationReapIntervalMilliSeconds()));
            removeStaleHostRegistration(zkConnection, host);
          }
        }
      }
    }
  }

  /**
   * Cleans up a stale host: removes its transferring and to-transfer entries
   * for each file type, and then its registration.
   */
  private void removeStaleHostRegistration(ZkConnection zkConnection, String hostName) {
    // The registration is deleted last, so if an earlier delete throws it stays and the host is
    // found again next run. The exception is swallowed so one host's failure does not stop the
    // others.
    try {
      // First, ensure that host is not transferring files
      List<String> fileTypes = m_fileStoreSettings.getFileTypes();

      for (String fileType : fileTypes) {
        zkConnection.deleteIfExists(
                ZkFolderPath.getTransferringPathForHost(hostName, fileType));

        // Mark its transfers as ending
        zkConnection.deleteIfExists(
                ZkFolderPath.getToTransferPathForHost(hostName, fileType));

        List<String> foldersToTransfer =
                zkConnection.getChildren(ZkFolderPath.getToTransferPerFolderPerFileTypeRoot(fileType));

        FileStoreNodeInfo nodeInfo = new FileStoreNodeInfo(hostName, 0 /* port isn't used in creating this path */);

        if (foldersToTransfer != null) {
          // Removes this host from the to-transfer list of every folder of this type.
          for (String folderToTransfer : foldersToTransfer) {
            FolderInfo f = new FolderInfo(fileType, folderToTransfer);
            zkConnection.deleteIfExists(
                    ZkFolderPath.getToTransferPerFolderPath(f, nodeInfo));
          }
        }
      }

      // finally remove the node registration.
      zkConnection.deleteIfExists(
              ZkFolderPath.getRegistrationPathForHost(hostName));
    } catch (Exception ex) {
      S_LOGGER.warn("Failed to delete stale registration for host " + hostName);
    }
  }
}
