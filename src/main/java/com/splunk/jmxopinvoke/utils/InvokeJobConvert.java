/*
 * Builds an InvokeJob from one JSON job description, reading each field by its JSON key. The
 * fields name, jmx_url, object_name and operation_name are required and are checked in that order,
 * so a RuntimeException reports the first one missing. The other fields are optional, and some
 * take defaults.
 */
package com.splunk.jmxopinvoke.utils;

import com.alibaba.fastjson.JSONObject;
import com.splunk.jmxopinvoke.InvokeJob;

/**
 * JSONObject to InvokeJob
 * 
 */
public abstract class InvokeJobConvert {
	private static final String NAME_ARG = "name";
	private static final String INDEX_ARG = "index";
	private static final String JMX_URL_ARG = "jmx_url";
	private static final String USERNAME_ARG = "username";
	private static final String PASSWORD_ARG = "password";
	private static final String OBJECT_NAME_ARG = "object_name";
	private static final String OPERATION_NAME_ARG = "operation_name";
	private static final String PARAMS_ARG = "params";
	private static final String SIGNATURE_ARG = "signature";
	private static final String SPLIT_ARRAY_ARG = "split_array";
	private static final String SOURCETYPE_ARG = "sourcetype";
	
	private static final String DEFAULT_SOURCETYPE = "jmx";
	
	
	
	public static InvokeJob toObject(final JSONObject object) {
		String name, index, jmxUrl, username, password, objectName, operationName, sourceType;
		Object[] params;
		String[] signature;
		Boolean splitArray;
		
		name = object.getString(NAME_ARG);
		if(name == null) {
			throw new RuntimeException("name is null");
		}
		
		// index, username and password may be absent and are passed on as null.
		index = object.getString(INDEX_ARG);
		
		jmxUrl = object.getString(JMX_URL_ARG);
		if(jmxUrl == null) {
			throw new RuntimeException("jmx_url is null");
		}
		
		username = object.getString(USERNAME_ARG);
		password = object.getString(PASSWORD_ARG);
		
		objectName = object.getString(OBJECT_NAME_ARG);
		if(objectName == null) {
			throw new RuntimeException("object_name is null");
		}
		
		operationName = object.getString(OPERATION_NAME_ARG);
		if(operationName == null) {
			throw new RuntimeException("operation_name is null");
		}
		
		/*
		 * JSON {"params":[a,b,c,...]} to Object[]
		 */
		params = object.getObject(PARAMS_ARG, Object[].class);
		/*
		 * JSON {"signature":[a,b,c,...]} to String[]
		 */
		signature = object.getObject(SIGNATURE_ARG, String[].class);
		
		// getBoolean gives null for a missing key, so split_array defaults to false.
		splitArray = object.getBoolean(SPLIT_ARRAY_ARG);
		if(splitArray == null) {
			splitArray = false;
		}
		
		// Without a sourcetype the job uses jmx; for example
		// {"name":"n","jmx_url":"u","object_name":"o","operation_name":"op"} yields splitArray
		// false and sourcetype jmx.
		sourceType = object.getString(SOURCETYPE_ARG);
		if(sourceType == null) {
			sourceType = DEFAULT_SOURCETYPE;
		}
		
		// The arguments follow the InvokeJob constructor's positional order; several are Strings,
		// so swapping two of them would still compile.
		InvokeJob job = new InvokeJob(name, index, jmxUrl, username, password, 
				objectName, operationName, params, signature, splitArray, sourceType);
		
		name = null;
		index = null;
		jmxUrl = null;
		username = null;
		password = null;
		objectName = null;
		operationName = null;
		params = null;
		signature = null;
		splitArray = null;
		sourceType = null;
		
		return job;
	}
}
