/*
 * Recursively turns JMX return values into fastjson values. Arrays become JSONArrays element by
 * element, CompositeData becomes a JSONObject keyed by its type's item names, TabularData becomes
 * a JSONArray of its converted rows, and anything else goes to JSON.toJSON.
 */
package com.splunk.jmxopinvoke.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Convert object to JSON
 */
public abstract class ObjectToJSON {
	public static Object convert(Object obj) {
		if(obj == null) {
			return JSON.toJSON(obj);
		}
		
		if(obj.getClass().isArray()) {
			JSONArray array = new JSONArray();
			// java.lang.reflect.Array reads primitive arrays too, so an int[] of {1,2} becomes
			// [1,2].
			for(int i=0;i<Array.getLength(obj);i++) {
				array.add(convert(Array.get(obj, i)));
			}
			return array;
		} else if(obj instanceof CompositeData){
			JSONObject cdObj = new JSONObject();
			CompositeData cd = (CompositeData) obj;
			for(String key: cd.getCompositeType().keySet()){
				cdObj.put(key, convert(cd.get(key)));
			}
			return cdObj;
		} else if(obj instanceof TabularData) {
			JSONArray array = new JSONArray();
			for(Object o: ((TabularData) obj).values()) {
				array.add(convert(o));
			}
			return array;
		} else {
			return JSON.toJSON(obj);
		}
	}
}
