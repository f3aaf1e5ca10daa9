package com.elverel.tdfs.common;

import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

/**
 * Opens ZooKeeper connections. Each call returns a new connection that the caller closes.
 */
public interface IZkConnectionProvider {
    ZkConnection getConnection(ZooKeeperClientCertificates certs);

    ZkConnection getConnection();
}
