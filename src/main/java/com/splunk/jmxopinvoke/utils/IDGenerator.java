/*
 * Contract for producing string identifiers, one per call to generate.
 */
package com.splunk.jmxopinvoke.utils;

/**
 * IDGenerator
 * 
 */
public interface IDGenerator {
	public String generate();
}
