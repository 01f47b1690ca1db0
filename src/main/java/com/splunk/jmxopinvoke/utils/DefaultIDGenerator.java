/*
 * Returns the current epoch time in milliseconds as a decimal string.
 */
package com.splunk.jmxopinvoke.utils;

/**
 * DefaultIDGenerator
 * 
 */
public class DefaultIDGenerator implements IDGenerator {
	@Override
	public String generate() {
		return String.valueOf(System.currentTimeMillis());
	}
}
