/*
 * Pool key holding a URL and its credentials. equals and hashCode use all three fields through
 * null-safe Objects calls. Two jobs on the same server with different credentials therefore get
 * separate connectors, while null credentials on both sides still match.
 */
package com.splunk.jmxopinvoke.connector;

import java.util.Objects;

/**
 * Key of the JMXConnectorPool: the URL and credentials that a connector is opened with. Equal
 * values are the same key, so a connector handed back is lent again to the next run of a job.
 */
public class JMXConnectorParams {
	private final String jmxUrl;
	private final String username;
	private final String password;

	public JMXConnectorParams(String jmxUrl, String username, String password) {
		this.jmxUrl = jmxUrl;
		this.username = username;
		this.password = password;
	}

	public String getJmxUrl() {
		return jmxUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof JMXConnectorParams)) {
			return false;
		}
		JMXConnectorParams other = (JMXConnectorParams) o;
		return Objects.equals(jmxUrl, other.jmxUrl) && Objects.equals(username, other.username)
		    && Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, which a hash-keyed pool needs; e.g. two (url,
		// null, null) keys hash alike.
		return Objects.hash(jmxUrl, username, password);
	}
}
