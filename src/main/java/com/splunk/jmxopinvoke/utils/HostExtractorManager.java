/*
 * Reduces a JMX service URL to host:port according to its protocol: rmi and iiop URLs go to their
 * own extractors, which read the JNDI address, while other protocols use the host and port parsed
 * by JMXServiceURL.
 */
package com.splunk.jmxopinvoke.utils;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

public abstract class HostExtractorManager {
	public static final String RMI = "rmi";
	public static final String IIOP = "iiop";

	public static final String SEPERATOR = ":";

	public static String extract(String jmxUrl) throws MalformedURLException {
		JMXServiceURL url = new JMXServiceURL(jmxUrl);
		String protocol = url.getProtocol();
		if (protocol.equals(RMI)) {
			return (new RMIHostExtractor()).extract(jmxUrl);
		} else if (protocol.equals(IIOP)) {
			return (new IIOPHostExtractor()).extract(jmxUrl);
		} else {
			String host = HostConverter.convert(url.getHost());
			return host + SEPERATOR + url.getPort();
		}
	}
}
