package com.splunk.jmxopinvoke.utils;

import java.net.InetAddress;

/**
 * HostConverter
 *
 */
public abstract class HostConverter {
	public static String convert(String host) {
		if(host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")) {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				return "";
			}
		} else {
			return host;
		}
	}
}
