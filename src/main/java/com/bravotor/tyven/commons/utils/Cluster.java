/*
 * Holds the server list that changeCluster gives the client; a new Cluster has no hosts, and the
 * test hands one over to leave the client nowhere to reconnect.
 */
package com.bravotor.tyven.commons.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The hosts (host:port) of the servers. The list is swapped whole, so readers on other threads
 * see either the old hosts or the new ones.
 */
public class Cluster {

	private volatile List<String> hosts = Collections.emptyList();

	public Cluster replaceAll(String[] hosts) {
		// The array is cloned, so later writes to the caller's array leave the hosts unchanged.
		this.hosts = Collections.unmodifiableList(Arrays.asList(hosts.clone()));
		return this;
	}

	public List<String> getHosts() {
		return this.hosts;
	}

	public boolean isEmpty() {
		return this.hosts.isEmpty();
	}
}
