/*
 * Tests the connector pool's configuration and its reuse of connectors. The config test writes
 * config/pool.properties under a temp home set on the shared context and checks each key. It then
 * points home at a missing directory and expects the library default, and finally resets home to
 * null so later tests find nothing left over. The reuse test borrows a connector, returns it and
 * borrows again, expecting the same connector and a single creation.
 */
package com.splunk.jmxopinvoke.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.jmxopinvoke.JMXOpInvokeContext;
import com.splunk.jmxopinvoke.TestJmx;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.remote.JMXConnector;

import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JMXConnectorPoolTest {

	@Test
	void configIsReadFromHomeAndDefaultsStayWithoutFile(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config").resolve("pool.properties"),
		    "maxTotal=7\nmaxTotalPerKey=3\nminIdlePerKey=1\nmaxIdlePerKey=2\ntestOnReturn=true\n");
		JMXOpInvokeContext context = JMXOpInvokeContext.getJMXOpInvokeContext();
		try {
			context.setJMXOpInvokeHome(home.toString());
			JMXConnectorPoolConfig config = new JMXConnectorPoolConfig();
			assertEquals(7, config.getMaxTotal());
			assertEquals(3, config.getMaxTotalPerKey());
			assertEquals(1, config.getMinIdlePerKey());
			assertEquals(2, config.getMaxIdlePerKey());
			assertTrue(config.getTestOnReturn());

			context.setJMXOpInvokeHome(home.resolve("missing").toString());
			assertEquals(GenericKeyedObjectPoolConfig.DEFAULT_MAX_TOTAL, new JMXConnectorPoolConfig().getMaxTotal());
		} finally {
			context.setJMXOpInvokeHome(null);
		}
	}

	@Test
	void equalParamsBorrowTheReturnedConnectorAgain() throws Exception {
		JMXConnectorPool pool = new JMXConnectorPool();
		JMXConnector connector = pool.borrowObject(new JMXConnectorParams(TestJmx.PLAIN_URL, null, null));
		// A separate but equal params object, so the pool has to match by equals and hashCode, not
		// by identity.
		pool.returnObject(new JMXConnectorParams(TestJmx.PLAIN_URL, null, null), connector);

		assertSame(connector, pool.borrowObject(new JMXConnectorParams(TestJmx.PLAIN_URL, null, null)));
		assertEquals(1, pool.getCreatedCount());
		pool.close();
	}
}
