// Stand-in for the maker's ZooKeeper client certificates: puts the key and trust stores of a
// TLS connection on the Curator builder's client configuration.
package com.elverel.tabadmin.agent.zookeeper.auth;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.zookeeper.client.ZKClientConfig;

public class ZooKeeperClientCertificates {
    private final String m_keystorePath;
    private final String m_keystorePassword;
    private final String m_truststorePath;
    private final String m_truststorePassword;

    public ZooKeeperClientCertificates(String keystorePath, String keystorePassword,
                                       String truststorePath, String truststorePassword) {
        m_keystorePath = keystorePath;
        m_keystorePassword = keystorePassword;
        m_truststorePath = truststorePath;
        m_truststorePassword = truststorePassword;
    }

    public void apply(CuratorFrameworkFactory.Builder builder) {
        ZKClientConfig config = new ZKClientConfig();
        config.setProperty(ZKClientConfig.SECURE_CLIENT, "true");
        config.setProperty(ZKClientConfig.ZOOKEEPER_CLIENT_CNXN_SOCKET, "org.apache.zookeeper.ClientCnxnSocketNetty");
        config.setProperty("zookeeper.ssl.keyStore.location", m_keystorePath);
        config.setProperty("zookeeper.ssl.keyStore.password", m_keystorePassword);
        config.setProperty("zookeeper.ssl.trustStore.location", m_truststorePath);
        config.setProperty("zookeeper.ssl.trustStore.password", m_truststorePassword);
        builder.zkClientConfig(config);
    }
}
