// Stand-in for the maker's ZooKeeper authentication: the ACLs and credentials a connection uses.
package com.elverel.tabadmin.agent.zookeeper.auth;

import org.apache.curator.framework.api.ACLProvider;

public interface IZkAuthProvider {
    ACLProvider getAclProvider();

    String getScheme();

    byte[] getAuthBytes();
}
