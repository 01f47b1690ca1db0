/*
 * Opens, checks and closes the JMX connections held by a keyed commons-pool pool, where each key
 * supplies the URL and optional credentials of one remote server. The pool calls create to
 * connect, wrap to hold the connector in a DefaultPooledObject, validateObject to test whether the
 * connection still answers, and destroyObject to close it.
 */
package com.splunk.jmxopinvoke.connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class JMXConnectorObjectFactory
    extends BaseKeyedPooledObjectFactory<JMXConnectorParams, JMXConnector> {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.commons.pool2.BaseKeyedPooledObjectFactory#create(java.lang
	 * .Object)
	 */
	@Override
	public JMXConnector create(JMXConnectorParams params) throws Exception {
		// A null URL fails here with a message naming the field, before JMXServiceURL is built.
		String jmxUrl = params.getJmxUrl();
		if (jmxUrl == null) {
			throw new NullPointerException("Null jmxUrl");
		}
		JMXServiceURL url = new JMXServiceURL(jmxUrl);
		Map<String, Object> credentialsMap = new HashMap<String, Object>();
		String username = params.getUsername();
		String password = params.getPassword();
		// Credentials are added only when both are present; if either is null the map stays empty
		// and the connection is tried without authentication.
		if (username != null && password != null) {
			String[] credentials = new String[] { username, password };
			credentialsMap.put(JMXConnector.CREDENTIALS, credentials);
			credentials = null;
		}
		username = null;
		password = null;
		return JMXConnectorFactory.connect(url, credentialsMap);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.commons.pool2.BaseKeyedPooledObjectFactory#wrap(java.lang
	 * .Object)
	 */
	@Override
	public PooledObject<JMXConnector> wrap(JMXConnector connector) {
		return new DefaultPooledObject<JMXConnector>(connector);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.commons.pool2.BaseKeyedPooledObjectFactory#destroyObject(java
	 * .lang.Object, org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public void destroyObject(JMXConnectorParams params,
	    PooledObject<JMXConnector> object) throws Exception {
		try {
			// An IOException from close is swallowed so a connection that is already broken can
			// still be removed from the pool.
			object.getObject().close();
		} catch (IOException e) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.commons.pool2.BaseKeyedPooledObjectFactory#validateObject(java
	 * .lang.Object, org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public boolean validateObject(JMXConnectorParams params,
	    PooledObject<JMXConnector> object) {
		try {
			// getConnectionId throws IOException once the connection is closed or lost, so
			// returning false lets the pool discard this connector.
			object.getObject().getConnectionId();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
