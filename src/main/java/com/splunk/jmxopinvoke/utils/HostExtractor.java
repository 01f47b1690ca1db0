/*
 * Contract for reducing a JMX service URL to a host:port string.
 */
package com.splunk.jmxopinvoke.utils;

/**
 * HostExtractor
 * 
 */
public interface HostExtractor {
	public String extract(String jmxUrl);
}
