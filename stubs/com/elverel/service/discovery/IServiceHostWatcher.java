// Stand-in for the maker's service discovery library: told the current hosts of the cluster.
package com.elverel.service.discovery;

import java.util.List;

@FunctionalInterface
public interface IServiceHostWatcher {
    void hostsChanged(List<String> hosts);
}
