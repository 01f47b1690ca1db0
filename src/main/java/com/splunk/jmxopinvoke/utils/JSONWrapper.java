/*
 * Adds one named field to a JSON string: a JSON object is extended, other text is first stored
 * under data, so {"a":1} with b=2 gives {"a":1,"b":2}.
 */
package com.splunk.jmxopinvoke.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Wrapper the input string to JSON object
 *
 */
public abstract class JSONWrapper {
	private static final String DATA_ARG = "data";
	
	public static String wrap(final String input, final String name, final Object value) {
		JSONObject o = null;
		try {
			o = JSON.parseObject(input);
		} catch(Exception e) {
			o = new JSONObject();
			o.put(DATA_ARG, input);
		}
		if(o == null) {
			o = new JSONObject();
			o.put(DATA_ARG, input);
		}
		
		o.put(name, value);
		
		return o.toJSONString();
	}
}
