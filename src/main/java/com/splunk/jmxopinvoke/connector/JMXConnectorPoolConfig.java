/*
 * Builds the keyed pool settings from config/pool.properties under the application home. The
 * constructor loads that file, then applies maxTotal, maxTotalPerKey, minIdlePerKey, maxIdlePerKey
 * and testOnReturn one at a time. Any key that is missing or does not parse keeps the commons-pool
 * default, and a missing home or a file that fails to load leaves every default in place.
 */
package com.splunk.jmxopinvoke.connector;

import com.splunk.jmxopinvoke.JMXOpInvokeContext;

import java.io.File;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXConnectorPoolConfig extends GenericKeyedObjectPoolConfig {
	private static Logger LOGGER = LogManager.getLogger(JMXConnectorPoolConfig.class);
	
	/**
	 * File.separator gives config/pool.properties on Unix and config\pool.properties on Windows.
	 */
	private final static String POOL_CONFIG_RELATIVE_PATH = (new StringBuilder()).append("config").append(File.separator).append("pool.properties").toString();
	private final static String MAX_TOTAL_ARG = "maxTotal";
	private final static String MAX_TOTAL_PER_KEY_ARG = "maxTotalPerKey";
	private final static String MIN_IDLE_PER_KEY_ARG = "minIdlePerKey";
	private final static String MAX_IDLE_PER_KEY_ARG = "maxIdlePerKey";
	private final static String TEST_ON_RETURN = "testOnReturn";
	
	private FileBasedConfiguration configuration;
	
	/**
	 * Constructor
	 */
	public JMXConnectorPoolConfig() {
		String jmxOpInvokeHome = JMXOpInvokeContext.getJMXOpInvokeContext().getJMXOpInvokeHome();
		// Without a home directory there is no file to read, so all settings keep their defaults.
		if(jmxOpInvokeHome == null) {
			LOGGER.warn("Cannot get opInvokeHome");
			return;
		}
		// For example a home of /srv/app gives /srv/app/config/pool.properties.
		String configFile = new StringBuilder().append(jmxOpInvokeHome).append(File.separator).append(POOL_CONFIG_RELATIVE_PATH).toString();
		
		Parameters parameters = new Parameters();
    try {
	    configuration = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
	    		.configure(parameters.properties().setFileName(configFile)).getConfiguration();
    } catch (ConfigurationException e) {
    	LOGGER.error("ConfigurationException@JMXConnectorPoolConfig, e=", e);
    	return;
    } catch (Exception e) {
    	LOGGER.error("Exception@JMXConnectorPoolConfig, e=", e);
    }
    
		try {
			// Each setting has its own try so one missing or malformed key does not stop the rest;
			// a file with only maxTotal=20 sets that limit and logs the other four as unset.
			setMaxTotal(configuration.getInt(MAX_TOTAL_ARG));
		} catch (Exception e) {
			LOGGER.debug("Unset maxTotal");
		}
		
		try {
			setMaxTotalPerKey(configuration.getInt(MAX_TOTAL_PER_KEY_ARG));
		} catch (Exception e) {
			LOGGER.debug("Unset maxTotalPerKey");
		}
		
		try {
			setMinIdlePerKey(configuration.getInt(MIN_IDLE_PER_KEY_ARG));
		} catch (Exception e) {
			LOGGER.debug("Unset minIdlePerKey");
		}
		
		try {
			setMaxIdlePerKey(configuration.getInt(MAX_IDLE_PER_KEY_ARG));
		} catch (Exception e) {
			LOGGER.debug("Unset maxIdlePerKey");
		}
		
		try {
			setTestOnReturn(configuration.getBoolean(TEST_ON_RETURN));
		} catch (Exception e) {
			LOGGER.debug("Unset testOnReturn");
		}
	}
}
