/*
 * Reads the ZooKeeper server's clock by writing to a fixed node and returning the modification
 * time the server stamps on it. The no-argument method opens a connection from the provider,
 * closes it afterward, and hands its client and default ACL to the two-argument method. That
 * method creates the node if absent, sets its ACL, then writes to it.
 */
package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.common.ZkConnection;
import com.elverel.tdfs.common.ZkConnectionProvider;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.EnsurePath;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * help get relative time from zookeeper
 */
@Component
public class TimeService {

  private final ZkConnectionProvider m_zkConnectionProvider;

  @Autowired
  public TimeService(ZkConnectionProvider zkConnectionProvider) {
    m_zkConnectionProvider = zkConnectionProvider;
  }

  public long getTimeFromZookeeper() throws Exception {
    try (ZkConnection zkConnection = m_zkConnectionProvider.getConnection()) {
      CuratorFramework client = zkConnection.getClient();
      return getTimeFromZookeeper(client, zkConnection.getAuthProvider().getAclProvider().getDefaultAcl());
    }
  }

  public long getTimeFromZookeeper(CuratorFramework client, List<ACL> acls) throws Exception {
    // first create the /tdfs/clock node if it is not yet created.
    EnsurePath path = new EnsurePath("/tdfs/clock");
    path.ensure(client.getZookeeperClient());
    // The ACL is applied on every call, so a node that already existed still ends up with the
    // given ACL before the write.
    client.setACL().withACL(acls).forPath("/tdfs/clock");

    // writing the node updates its modification time on the server
    Stat stat = client.setData().forPath("/tdfs/clock");
    // Mtime is the server's clock in epoch milliseconds, so callers on different hosts share one
    // time source rather than their own clocks.
    return stat.getMtime();
  }
}
