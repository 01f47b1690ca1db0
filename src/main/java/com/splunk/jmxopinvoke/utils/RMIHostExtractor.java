/*
 * Reduces an rmi JNDI service URL to host:port.
 */
package com.splunk.jmxopinvoke.utils;

/**
 * Extract the host from rmi url
 * Extractor
 *
 */
public class RMIHostExtractor implements HostExtractor {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.splunk.jmxopinvoke.utils.HostExtractor#extract(java.lang.String)
	 */
	@Override
	public String extract(String jmxUrl) {
		if (jmxUrl == null) {
			throw new RuntimeException("jmxUrl is null");
		}
		
		int jmxServerUrlIdx = 30; // "service:jmx:rmi:///jndi/rmi://".length();
		int jmxServerPortIdx = jmxUrl.lastIndexOf(":");
		int jmxServerPathIdx = jmxUrl.lastIndexOf("/");
		
		String host = HostConverter.convert(jmxUrl.substring(jmxServerUrlIdx, jmxServerPortIdx));
		String port = jmxUrl.substring(jmxServerPortIdx + 1, jmxServerPathIdx);
		
		return host + ":" + port;
	}
}
