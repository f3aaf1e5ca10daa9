package com.elverel.tdfs.common;

import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interaction with Curator ZooKeeper client against our ZooKeeper installation
 */
public class ZkConnection implements AutoCloseable {

  private static Logger s_logger = LoggerFactory.getLogger(ZkConnection.class);

  private CuratorFramework m_client = null;
  private IFileStoreSettings m_fileStoreSettings;
  private IZkAuthProvider m_auth;

  public ZkConnection(final IFileStoreSettings fileStoreSettings, final IZkAuthProvider auth) {
    this(fileStoreSettings, auth, null);
  }

  /**
   * The client is built and started here; the caller owns the connection and must close it.
   * RetryNTimes retries up to the limit with a fixed sleep in milliseconds.
   */
  public ZkConnection(final IFileStoreSettings fileStoreSettings, final IZkAuthProvider auth, final ZooKeeperClientCertificates certs) {
    m_fileStoreSettings = fileStoreSettings;
    m_auth = auth;

    RetryPolicy retryPolicy =
        new RetryNTimes(
            m_fileStoreSettings.getZookeeperOperationRetryLimit(),
            m_fileStoreSettings.getZookeeperOperationRetryDelay());
    final CuratorFrameworkFactory.Builder builder =
        CuratorFrameworkFactory.builder()
          .connectString(m_fileStoreSettings.getZookeeperConnectionString())
          .sessionTimeoutMs(m_fileStoreSettings.getZookeeperSessionTimeout())
          .connectionTimeoutMs(m_fileStoreSettings.getZookeeperConnectionTimeout())
          .retryPolicy(retryPolicy)
          .aclProvider(auth.getAclProvider())
          // authentication credentials for this connection
          .authorization(auth.getScheme(), auth.getAuthBytes());

    // Null certs leave the builder without client certificate settings.
    if (certs != null) {
      certs.apply(builder);
    }

    m_client = builder.build();

    m_client.start();
  }

  /**
   * Polls every 500 ms with no timeout until the client reports STARTED. An interrupt surfaces as
   * InterruptedException.
   */
  public CuratorFramework getClient() throws InterruptedException {
    // Wait until the client has started.
    while (m_client.getState() != CuratorFrameworkState.STARTED) {
      Thread.sleep(500);
    }
    return m_client;
  }

  public IZkAuthProvider getAuthProvider() {
    return m_auth;
  }

  /**
   * The existence check and delete can race; a NoNodeException from concurrent removal is treated
   * as success. Children are deleted too.
   */
  public void deleteIfExists(final String path) throws Exception {
    try {
      if (m_client.checkExists().forPath(path) != null) {
        m_client.delete().deletingChildrenIfNeeded().forPath(path);
      }
    } catch (KeeperException.NoNodeException e) {
      // Node already deleted, nothing to do
    }
  }

  /**
   * A concurrent create surfaces as NodeExistsException and is treated as success. Missing parents
   * are created as persistent nodes.
   */
  public void createIfNotExists(final String path) throws Exception {
    try {
      if (m_client.checkExists().forPath(path) == null) {
        m_client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path);
      }
    } catch (KeeperException.NodeExistsException e) {
      // Node already Exists, nothing to do
    }
  }

  /**
   * Replaces the node's ACL with the provider's default ACL.
   */
  public void setACLsIfExists(final String path) throws Exception {
    try {
      if (m_client.checkExists().forPath(path) != null) {
        m_client.setACL().withACL(m_auth.getAclProvider().getDefaultAcl()).forPath(path);
      }
    } catch (KeeperException.NoNodeException e) {
      // Node is no longer present, nothing to do
    }
  }

  /**
   * Returns null for a missing node; other errors propagate.
   */
  public byte[] getData(final String path) throws Exception {
    try {
      return m_client.getData().forPath(path);
    } catch (KeeperException.NoNodeException e) {
      // No node, no data. It's OK if nothing is there.
    }
    return null;
  }

  /**
   * Never creates the node. A missing path is ignored unless throwIfPathDoesNotExist is true.
   */
  public void setData(final String path, final byte[] data, final boolean throwIfPathDoesNotExist) throws Exception {
    try {
      m_client.setData().forPath(path, data);
    } catch (KeeperException.NoNodeException ne) {
      if (throwIfPathDoesNotExist) {
        throw ne;
      }
    }
  }

  /**
   * Returns null, not an empty list, for a missing node.
   */
  public List<String> getChildren(final String path) throws Exception {
    try {
      return m_client.getChildren().forPath(path);
    } catch (KeeperException.NoNodeException e) {
      // No node, no data. It's OK if nothing is there.
    }
    return null;
  }

  /**
   * Gives you a ZNode stat corresponding to a path.
   * @param path
   * @return zNodestat if path exists, null otherwise.
   */
  public Stat getStatForPath(final String path) throws Exception {
    // Returns null on any failure, not only a missing path, so null does not prove the node is
    // absent.
    Stat stat = null;
    try {
      stat = m_client.checkExists().forPath(path);
    } catch (KeeperException.NoNodeException e) {
      if (s_logger.isDebugEnabled()) {
        s_logger.debug(String.format("No node found for path: %s", path), e);
      }
    } catch (Exception e) {
      // These exceptions probably come from the connection. We don't really know what's wrong, and we should act
      // conservatively.
      s_logger.warn("Encountered a problem querying zookeeper for stats", e);
    }
    return stat;
  }

  @Override
  public void close() throws Exception {
    if (m_client != null) {
      m_client.close();
    }
  }

}
