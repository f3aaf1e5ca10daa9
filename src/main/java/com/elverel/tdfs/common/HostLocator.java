package com.elverel.tdfs.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Locates FileStore hosts. Standalone mode builds a one-host list from settings and the state file
 * on disk. HA2 mode reads the children of the ZooKeeper hosts node and keeps them current through
 * a PathChildrenCache that is rebuilt every 30 minutes.
 */
@Component
public class HostLocator {
  private static Logger s_logger = LoggerFactory.getLogger(HostLocator.class);
  private ScheduledExecutorService m_executor;
  private List<FileStoreHostInfo> m_hostList = null;
  private List<FileStoreHostInfo> m_readWriteHostList = null;
  /**
   * Keyed by host name exactly as stored. Lookups use the configured host name as is, so they are
   * case-sensitive, unlike the ordering match in resetHostList. Replaced whole, never changed in
   * place, so readers need no lock.
   */
  private volatile Map<String, FileStoreHostInfo> m_hostMap = new HashMap<String, FileStoreHostInfo>();
  private PathChildrenCache m_cache = null;
  private ZkConnection m_zkConnection;
  private boolean m_staticConfigModeInitialized;

  private final Object m_hostsLock = new Object();
  private final IFileStoreSettings m_fileStoreSettings;
  private final IZkConnectionProvider m_zkConnectionProvider;
  private final ZkFolderPath m_zkFolderPath;
  private ScheduledFuture<?> m_hostwatcherThreadFuture;
  public static final String STATE_FILE_NAME="fs-node-state";

  /**
   * Latches: once the hosts node has been seen, ZooKeeper is not queried again.
   */
  private boolean m_isReady;

  @Autowired
  public HostLocator(
    final IFileStoreSettings fileStoreSettings,
    final IZkConnectionProvider zkConnectionProvider,
    final ZkFolderPath zkFolderPath
  ) {
    m_fileStoreSettings = fileStoreSettings;
    m_zkConnectionProvider = zkConnectionProvider;
    m_zkFolderPath = zkFolderPath;
    if (!fileStoreSettings.isHa2FileStoreEnabled()) {
      s_logger.info("HA2 Filestore is disabled by flag, skipping initialization of host locator zookeeper connection.");
      return;
    }
  }

  private static final String CREATE_ZK_CLIENT_CERTS_ERROR = "Unable to create ZooKeeperClientCertificates instance";

  /**
   * Checks for the existence of the Host node in ZooKeeper.
   * If in standalone, this is always true.
   */
  public boolean isReady() {
    // Checked before the HA2 flag, so standalone mode is ready even with HA2 disabled.
    if (m_fileStoreSettings.isStandaloneMode()) {
      return true;
    }
    if (!m_fileStoreSettings.isHa2FileStoreEnabled()) {
      return false;
    }
    if (!m_isReady) {
      ZooKeeperClientCertificates zkCerts = HostLocator.getZkClientCertificates(m_fileStoreSettings);
      // A short-lived connection is opened per check and closed by try-with-resources.
      try (final ZkConnection zkConnection = m_zkConnectionProvider.getConnection(zkCerts)) {
        m_isReady = zkConnection.getClient().checkExists().forPath(m_zkFolderPath.getHostsNodeZK()) != null;
      } catch (Exception e) {
        // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
        // RuntimeException.
        throw Throwables.propagate(e);
      }
    }
    return m_isReady;
  }

  /**
   * This method initializes the host locator on any tdfs server.
   */
  public void initialize() {
    // handle standalone mode
    if (m_fileStoreSettings.isStandaloneMode()) {
      // Standalone setup runs once; later calls do not reread the node state from disk.
      if (!m_staticConfigModeInitialized) {
        initializeStaticConfigMode();
      }
      return;
    }
    // HA2 mode
    if (m_cache != null) {
      // Already initialized; just refresh the host list.
      resetHostList();
      return;
    }

    // The future is checked under the lock, so concurrent callers schedule at most one watcher
    // task.
    synchronized (m_hostsLock) {
      if (m_hostwatcherThreadFuture == null) {
        // Fills the lists synchronously, because the scheduled task runs on another thread and
        // m_cache stays null until it finishes. Until then, getters return these lists.
        resetHostList();
        // Initialize the executor to query the zookeeper.
        if (m_executor == null) {
          initExecutorService();
        }

        // Runs immediately and then every 30 minutes, replacing the connection and cache each
        // time. If a run throws, the executor suppresses every later run.
        m_hostwatcherThreadFuture = m_executor.scheduleAtFixedRate(() -> {
          try {
            // launch this hunk in a separate thread. The PathChildrenCache must
            // operate outside of the curator lifecycle. If we don't have a
            // thread separation, we are prone to a hang if we're starting/closing
            // in a synchronous pattern.
            s_logger.info("Starting a new HostLocator.");
            // The previous watcher connection is closed before it is replaced, so only one stays
            // open.
            if (m_zkConnection != null) {
              m_zkConnection.close();
            }
            ZooKeeperClientCertificates zkCerts = HostLocator
                    .getZkClientCertificates(m_fileStoreSettings);
            m_zkConnection = m_zkConnectionProvider.getConnection(zkCerts);
            PathChildrenCache cache = new PathChildrenCache(m_zkConnection.getClient(),
              m_zkFolderPath.getHostsNodeZK(), true);
            cache.getListenable().addListener((client, event) -> {
              switch (event.getType()) {
                case CHILD_ADDED:
                case CHILD_UPDATED:
                case CHILD_REMOVED:
                case CONNECTION_RECONNECTED:
                  s_logger.info("received event from zookeeper, reset the host list,"
                                + "eventtype:{}", event.getType());
                  try {
                    // Errors are caught and logged so the listener keeps handling later events.
                    resetHostList();
                  } catch (Exception e) {
                    s_logger.error("Failed to acquire host list from zookeeper", e);
                  }
                  break;
                case CONNECTION_LOST:
                case CONNECTION_SUSPENDED:
                  s_logger.info("lost the connection to zookeeper,"
                                + " set all hosts to readonly,eventtype:{}", event.getType());
                  // While disconnected, no host is offered for writes until a reconnect triggers a
                  // refresh.
                  setHostListToReadOnly();
                  break;
                default:
                  // Other events are ignored.
                  break;
              }
            });
            //Update the state for the first time.
            resetHostList();
            //throws IllegalState exception if it is already started.
            cache.start();
            // The old cache is closed only after the new one has started, so m_cache is never left
            // without a running cache.
            if (m_cache != null) {
              m_cache.close();
            }
            m_cache = cache;
            s_logger.info("Started HostLocator.");
          } catch (Exception ex) {
            s_logger.error("Error in starting host locator.", ex);
            throw Throwables.propagate(ex);
          }
        }, 0, 30, TimeUnit.MINUTES);
      }
    }
  }

  /**
   * Sets whole list of hosts to ReadOnly and updates internal structs.
   */
  private void setHostListToReadOnly() {
    // Mutates the shared FileStoreHostInfo objects, so entries in m_hostMap also report ReadOnly.
    synchronized (m_hostsLock) {
      // A new empty list, so callers still iterating the old one are not disturbed.
      if (m_readWriteHostList != null) {
        m_readWriteHostList = new ArrayList<>();
      }

      if (m_hostList != null) {
        for (FileStoreHostInfo hostInfo : m_hostList) {
          hostInfo.setNodeState(NodeState.ReadOnly);
        }
      }
    }
    s_logger.info("Reset all hosts to readonly state.");
  }

  /**
   * Resets the host's list.
   */
  public void resetHostList() {
    // In standalone mode the list is fixed by initializeStaticConfigMode.
    if (m_fileStoreSettings.isStandaloneMode()) {
      return;
    }
    s_logger.info("Start update host states.");
    ZooKeeperClientCertificates zkCerts = HostLocator
            .getZkClientCertificates(m_fileStoreSettings);
    try (final ZkConnection zkConnection = m_zkConnectionProvider.getConnection(zkCerts)) {
      CuratorFramework client = zkConnection.getClient();
      // A missing hosts node throws here and is rethrown wrapped.
      List<String> hostNames = client.getChildren().forPath(m_zkFolderPath.getHostsNodeZK());
      // An empty or null child list leaves the previous lists and map unchanged.
      if (hostNames != null && hostNames.size() > 0) {
        List<FileStoreHostInfo> hosts = new ArrayList<FileStoreHostInfo>(hostNames.size());
        List<FileStoreHostInfo> readWriteHosts = new ArrayList<FileStoreHostInfo>(hostNames.size());
        for (int i = 0; i < hostNames.size(); i++) {
          s_logger.info("Update host state, host:{}", hostNames.get(i));
          //TODO - Replace this with Curator Persistant Cache.
          //This is important to do for us. As the children nodes here are the actual number of nodes.
          String hostPath = String.format("%s/%s", m_zkFolderPath.getHostsNodeZK(), hostNames.get(i));
          byte[] serializedFltHostInfoData = client.getData().forPath(hostPath);
          FileStoreHostInfo fInfo = FileStoreHostInfo.fromByteArray(serializedFltHostInfoData);
          if (fInfo == null) {
            //Host doesn't have host info, should not access this host, continue getting other hosts.
            s_logger.info("Host state is empty, host:{}", hostNames.get(i));
            continue;
          }
          // The local host goes to the front of both lists (case-insensitive match). For example,
          // children [a, b, me] with local host "me" give [me, a, b].
          if (!Strings.isNullOrEmpty(m_fileStoreSettings.getFileStoreHostName())
              && (fInfo.getHostName()).equalsIgnoreCase(m_fileStoreSettings.getFileStoreHostName())) {
            hosts.add(0, fInfo);
            if (fInfo.getNodeState() == NodeState.ReadWrite) {
              readWriteHosts.add(0, fInfo);
            }
          } else {
            hosts.add(fInfo);
            if (fInfo.getNodeState() == NodeState.ReadWrite) {
              readWriteHosts.add(fInfo);
            }
          }
        }
        // Lists are built outside the lock and swapped in whole, so readers never see a partial
        // list.
        synchronized (m_hostsLock) {
          m_hostList = hosts;
          m_readWriteHostList = readWriteHosts;
          computeHostMap();
        }
        s_logger.info("Finished update hosts' states. "
          + "Hosts: ({}), readWriteHosts: ({})",
          String.join(",", hosts.stream().map(x -> x.getHostName()).collect(Collectors.toList())),
          String.join(",", readWriteHosts.stream().map(x -> x.getHostName()).collect(Collectors.toList())));
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  private void initializeStaticConfigMode() {
    FileStoreHostInfo fsHostInfo = new FileStoreHostInfo();
    fsHostInfo.setHostName(m_fileStoreSettings.getFileStoreHostName());
    fsHostInfo.setPort(m_fileStoreSettings.getFileStorePort());
    fsHostInfo.setUpdatedTimestamp(System.currentTimeMillis());
    NodeState nodeStateFromDisk = readNodeStateFromDisk();
    // A missing or unparsable state file defaults to ReadWrite.
    fsHostInfo.setNodeState(nodeStateFromDisk == null ? NodeState.ReadWrite : nodeStateFromDisk);

    ArrayList<FileStoreHostInfo> hostList = new ArrayList<>(1);
    ArrayList<FileStoreHostInfo> readWriteHostList = new ArrayList<>(1);
    hostList.add(fsHostInfo);
    if (fsHostInfo.getNodeState() == NodeState.ReadWrite) {
      readWriteHostList.add(fsHostInfo);
    }
    synchronized (m_hostsLock) {
      m_hostList = hostList;
      m_readWriteHostList = readWriteHostList;
      computeHostMap();
    }
    m_staticConfigModeInitialized = true;

    s_logger.debug("HostLocator::initializeStaticConfigMode");
  }

  /**
   * Returns null when the state file is missing or its content is not exactly an enum constant
   * name. valueOf is case-sensitive, so extra whitespace or a trailing newline also gives null.
   * Other read errors are rethrown.
   */
  public NodeState readNodeStateFromDisk() {
    NodeState savedNodeState = null;
    String fileStoreRoot = m_fileStoreSettings.getFileStoreRoot();
    try {
      final String nodeStateString = FileUtils.readFileToString(
        FileUtils.getFile(fileStoreRoot, STATE_FILE_NAME), "UTF-8");
      try {
        savedNodeState = NodeState.valueOf(nodeStateString);
        } catch (IllegalArgumentException ie) {
            s_logger.warn("Failed to parse fs-node-state in " + fileStoreRoot, ie);
        }
      } catch(FileNotFoundException fne) {
        // A missing file is expected; log it as debug.
        s_logger.debug(STATE_FILE_NAME + " not found in " + fileStoreRoot +
          ". This is expected if the FileStore node is new.", fne);
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
      return savedNodeState;
  }

  /**
   * Callers hold m_hostsLock. The map is rebuilt from the host list, so removed hosts leave it; an
   * empty list leaves the map as it is.
   */
  private void computeHostMap() {
    if (m_hostList == null || m_hostList.size() <= 0) {
      return;
    }
    Map<String, FileStoreHostInfo> hostMap = new HashMap<String, FileStoreHostInfo>();
    for (FileStoreHostInfo fltFInfo : m_hostList) {
      hostMap.put(fltFInfo.getHostName(), fltFInfo);
    }
    m_hostMap = hostMap;
  }

  /**
   * @return All available FileStore hosts.
   */
  public List<FileStoreHostInfo> getHostList() {
    // May return null if no host list has been built yet.
    if (m_cache == null) {
      initialize();
    }
    return m_hostList;
  }

  /**
   * @return list of all those host which are in ReadWrite mode.
   */
  public List<FileStoreHostInfo> getReadWriteHostList() {
    if (m_cache == null) {
      initialize();
    }
    // Never null; an empty list stands for "not yet known".
    return m_readWriteHostList == null ? Collections.emptyList() : m_readWriteHostList;
  }

  /**
   * @return information for the currently connected filestore.
   */
  public FileStoreHostInfo getCurrentHostInfo() {
    if (m_cache == null) {
      initialize();
    }
    // Null when the configured host name has no entry.
    return m_hostMap.get(m_fileStoreSettings.getFileStoreHostName());
  }

  public boolean isHostReadOnly() {
    return getNodeState() != NodeState.ReadWrite;
  }

  public NodeState getNodeState() {
    if (m_cache == null) {
      initialize();
    }
    FileStoreHostInfo thisNodeInfo = m_hostMap.get(m_fileStoreSettings.getFileStoreHostName());
    if (thisNodeInfo != null) {
      return thisNodeInfo.getNodeState();
    }
    // Thrown when the local host is not registered, so isHostReadOnly throws rather than returning
    // true.
    throw new RuntimeException("Node does not have an initialized filestore");
  }

  /**
   * The executor stops first so no new run can recreate the cache after it has been closed.
   */
  @PreDestroy
  public void stop() throws Exception {
    if (m_executor != null && !m_executor.isShutdown()) {
      m_executor.shutdown();
    }
    if (m_cache != null) {
      synchronized (m_hostsLock) {
        if (m_cache != null) {
          m_cache.close();
          m_cache = null;
        }
      }
    }
    // Close the ZooKeeper connection opened by the watcher thread.
    if (m_zkConnection != null) {
      m_zkConnection.close();
    }
  }

  @VisibleForTesting
  public void initExecutorService() {
    try {
      if (!m_fileStoreSettings.isStandaloneMode()) {
        ZooKeeperClientCertificates zkCerts = HostLocator
                .getZkClientCertificates(m_fileStoreSettings);
        try (ZkConnection connection = m_zkConnectionProvider.getConnection(zkCerts)) {
          // A single daemon thread refreshes the host cache.
          m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                  .setNameFormat("FilestoreHostLocatorThread").setDaemon(true).build());
        }
        s_logger.info("Created host locator executor.");
      }
    } catch (Exception ex) {
      s_logger.error("Error in creating host locator", ex);
      throw Throwables.propagate(ex);
    }
  }

  /**
   * Attempts to retrieve ZooKeeper client cert information
   * from settings. If no parse-able config found, returns null;
   */
  public static ZooKeeperClientCertificates getZkClientCertificates(final IFileStoreSettings settings) {
    // Returns null when the mTLS flag is off or a store path is empty. It also returns null when
    // the keystore file does not exist, and that check runs after construction. Passwords are not
    // checked and may be empty.
    ZooKeeperClientCertificates zkCerts = null;
    if (settings.getFeatureZkMTLS()) {
      s_logger.info("Trying to create ZookeeperClientCertificates");
      try {
        final String keystoreFilepath = settings.getZooKeeperClientKeystoreFilepath();
        final String keystorePassword = settings.getZooKeeperClientKeystorePassword();
        final String truststoreFilepath = settings.getZooKeeperTruststoreFilepath();
        final String truststorePassword = settings.getZooKeeperTruststorePassword();
        final boolean validArgs =
            !Strings.isNullOrEmpty(keystoreFilepath) &&
            !Strings.isNullOrEmpty(truststoreFilepath);
        if (validArgs) {
            zkCerts = new ZooKeeperClientCertificates(
                    keystoreFilepath, keystorePassword, truststoreFilepath, truststorePassword);
        } else {
          s_logger.error(CREATE_ZK_CLIENT_CERTS_ERROR +
                  ": missing or invalid keystore or truststore filepath");
        }
        if (!Files.exists(Paths.get(keystoreFilepath))) {
            s_logger.error("Keystore path does not exist: {}", keystoreFilepath);
            // Without a valid keystore path mTLS cannot authenticate, so no certificates are returned.
            return null;
        }


      } catch (IllegalStateException e) {
          s_logger.error(CREATE_ZK_CLIENT_CERTS_ERROR, e);
      }
    }
    return zkCerts;
  }
}
