/*
 * Invokes an MBean operation by object name, returning the result as one JSON string, or with the
 * splat flag as a list.
 */
package com.splunk.jmxopinvoke;

import java.io.IOException;
import java.util.List;

public interface OperationInvokeService {

    String invoke (String objectNameStr, String operationName, Object[] params, String[] signature) throws IOException;

    List<String> invoke (String objectNameStr, String operationName, Object[] params, String[] signature, boolean splat) throws  IOException;
}
