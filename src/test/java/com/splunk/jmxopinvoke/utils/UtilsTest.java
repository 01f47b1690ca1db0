/*
 * Unit tests for the helpers that shape an event. They cover the host taken from a JMX URL, the
 * job built from JSON input with its required keys and defaults, and JSON wrapping of results.
 * They also cover the XML event text and the JSON for arrays and open MBean data.
 */
package com.splunk.jmxopinvoke.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.splunk.jmxopinvoke.InvokeJob;

import java.net.InetAddress;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void hostAndPortAreReadPerProtocolWithLocalhostConverted() throws Exception {
		// Host and port are read after the jndi part for rmi and iiop, and straight after the
		// protocol for jmxmp.
		assertEquals("db1:9999", HostExtractorManager.extract("service:jmx:rmi:///jndi/rmi://db1:9999/jmxrmi"));
		assertEquals("db2:1050", HostExtractorManager.extract("service:jmx:iiop:///jndi/iiop://db2:1050/jmxrmi"));
		assertEquals("db3:7000", HostExtractorManager.extract("service:jmx:jmxmp://db3:7000"));
		// localhost is swapped for the local host name, the same value the bootstrap test expects
		// in the host field.
		assertEquals(InetAddress.getLocalHost().getHostName() + ":9999",
				HostExtractorManager.extract("service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi"));
	}

	@Test
	void invokeJobNeedsItsRequiredFieldsAndGetsDefaults() {
		JSONObject input = JSON.parseObject(
				"{\"name\":\"n\",\"jmx_url\":\"u\",\"object_name\":\"o\",\"operation_name\":\"op\"}");
		InvokeJob job = InvokeJobConvert.toObject(input);
		// With those keys absent, sourcetype defaults to jmx and splitting is off.
		assertEquals("jmx", job.getSourcetype());
		assertFalse(job.isSplitArray());

		for (String key : List.of("name", "jmx_url", "object_name", "operation_name")) {
			// Cloned for each key, so every round lacks exactly one required key; the message
			// names it, e.g. "jmx_url is null".
			JSONObject missing = (JSONObject) input.clone();
			missing.remove(key);
			assertEquals(key + " is null",
					assertThrows(RuntimeException.class, () -> InvokeJobConvert.toObject(missing)).getMessage());
		}
	}

	@Test
	void wrapAddsToObjectsAndKeepsOtherInputUnderData() {
		// Compared as parsed objects so key order does not matter; the null case is compared as
		// text and must be exactly {"id":5}.
		assertEquals(JSON.parseObject("{\"a\":1,\"id\":5}"), JSON.parseObject(JSONWrapper.wrap("{\"a\":1}", "id", 5)));
		assertEquals(JSON.parseObject("{\"data\":\"abc\",\"id\":5}"), JSON.parseObject(JSONWrapper.wrap("abc", "id", 5)));
		assertEquals("{\"id\":5}", JSONWrapper.wrap(null, "id", 5));
	}

	@Test
	void xmlLeavesOutNullFieldsAndEscapesText() throws Exception {
		// Null arguments add no element, so only source and data appear; the < and & in data
		// become entities.
		assertEquals("<stream><event><source>s</source><data>a&lt;b&amp;c</data></event></stream>",
				XMLOutputBuilder.buildXML("s", null, null, "a<b&c", null));
	}

	@Test
	void arraysAndOpenDataBecomeJSON() throws Exception {
		// A primitive int array becomes a JSON array of its values.
		assertEquals(JSON.parseArray("[1,2]"), ObjectToJSON.convert(new int[] {1, 2}));

		CompositeType rowType = new CompositeType("row", "row", new String[] {"k", "v"}, new String[] {"k", "v"},
				new OpenType<?>[] {SimpleType.STRING, SimpleType.INTEGER});
		CompositeData row = new CompositeDataSupport(rowType, new String[] {"k", "v"}, new Object[] {"a", 1});
		// CompositeData becomes an object keyed by its item names.
		assertEquals(JSON.parseObject("{\"k\":\"a\",\"v\":1}"), ObjectToJSON.convert(row));

		// Indexed on k; TabularData becomes an array of its rows, each converted as CompositeData.
		TabularDataSupport table = new TabularDataSupport(new TabularType("table", "table", rowType, new String[] {"k"}));
		table.put(row);
		assertEquals(JSON.parseArray("[{\"k\":\"a\",\"v\":1}]"), ObjectToJSON.convert(table));
	}
}
