/*
 * Builds ZooKeeper connections from the settings and auth provider that Spring injects once, at
 * construction. The no-argument form only looks up certificates from those same settings and then
 * delegates, so both forms end in one ZkConnection constructor.
 */
package com.elverel.tdfs.common;

import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens ZooKeeper connections with the configured settings and authentication.
 */
@Component
public class ZkConnectionProvider implements IZkConnectionProvider {
    private final IFileStoreSettings m_fileStoreSettings;
    private final IZkAuthProvider m_auth;

    @Autowired
    public ZkConnectionProvider(IFileStoreSettings fileStoreSettings, IZkAuthProvider auth) {
        m_fileStoreSettings = fileStoreSettings;
        m_auth = auth;
    }

    @Override
    public ZkConnection getConnection(ZooKeeperClientCertificates certs) {
        // The certs argument is passed through unchanged, whatever the settings say about client
        // certificates.
        return new ZkConnection(m_fileStoreSettings, m_auth, certs);
    }

    /** Uses the client certificates of the settings, if any. */
    @Override
    public ZkConnection getConnection() {
        return getConnection(HostLocator.getZkClientCertificates(m_fileStoreSettings));
    }
}
