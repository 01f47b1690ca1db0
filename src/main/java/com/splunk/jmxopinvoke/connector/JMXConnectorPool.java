package com.splunk.jmxopinvoke.connector;

import javax.management.remote.JMXConnector;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

/**
 * Keyed pool of JMX connectors; every constructor without an explicit config reads pool.properties
 * again through JMXConnectorPoolConfig.
 */
public class JMXConnectorPool
  extends GenericKeyedObjectPool<JMXConnectorParams, JMXConnector> {
	/**
	 * Create a JMXConnectorPool with default KeyedPooledObjectFactory and
	 * GenericKeyedObjectPoolConfig
	 */
	public JMXConnectorPool() {
		// Uses the default connector factory together with the settings from the file.
		super(new JMXConnectorObjectFactory(), new JMXConnectorPoolConfig());
	}

	/**
	 * Create a JMXConnectorPool with given KeyedPooledObjectFactory
	 * @param factory a KeyedPooledObjectFactory
	 */
	public JMXConnectorPool(KeyedPooledObjectFactory<JMXConnectorParams, JMXConnector> factory) {
		super(factory, new JMXConnectorPoolConfig());
	}
	
	/**
	 * Create a JMXConnectorPool with given KeyedPooledObjectFactory and GenericKeyedObjectPoolConfig
	 * @param factory a KeyedPooledObjectFactory
	 * @param config a GenericKeyedObjectPoolConfig
	 */
	public JMXConnectorPool(KeyedPooledObjectFactory<JMXConnectorParams, JMXConnector> factory, JMXConnectorPoolConfig config) {
		super(factory, config);
	}
}
