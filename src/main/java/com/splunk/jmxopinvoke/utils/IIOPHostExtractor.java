/*
 * Reduces an iiop JNDI service URL to host:port.
 */
package com.splunk.jmxopinvoke.utils;

/**
 * Extract the host from iiop url
 * Extractor
 *
 */
public class IIOPHostExtractor implements HostExtractor {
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
		
		int jmxServerUrlIdx = 32; // "service:jmx:iiop:///jndi/iiop://".length();
		int jmxServerPortIdx = jmxUrl.lastIndexOf(":");
		int jmxServerPathIdx = jmxUrl.lastIndexOf("/");
		
		String host = HostConverter.convert(jmxUrl.substring(jmxServerUrlIdx, jmxServerPortIdx));
		String port = jmxUrl.substring(jmxServerPortIdx + 1, jmxServerPathIdx);
		
		return host + ":" + port;
	}
}
