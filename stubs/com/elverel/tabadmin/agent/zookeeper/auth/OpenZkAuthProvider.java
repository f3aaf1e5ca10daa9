// Stand-in for the maker's ZooKeeper authentication: open ACLs and a fixed digest identity, for
// a ZooKeeper that does not enforce access control.
package com.elverel.tabadmin.agent.zookeeper.auth;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.DefaultACLProvider;

public class OpenZkAuthProvider implements IZkAuthProvider {
    private final ACLProvider m_aclProvider = new DefaultACLProvider();

    @Override
    public ACLProvider getAclProvider() {
        return m_aclProvider;
    }

    @Override
    public String getScheme() {
        return "digest";
    }

    @Override
    public byte[] getAuthBytes() {
        return "tdfs:tdfs".getBytes(StandardCharsets.UTF_8);
    }
}
