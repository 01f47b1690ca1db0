/*
 * Invokes MBean operations over one connector's MBeanServerConnection and turns the results into
 * JSON text. Both invoke variants call doInvoke, which parses the object name, invokes the
 * operation and converts the returned value with ObjectToJSON.convert; the caller then serialises
 * it with fastjson. IOException passes through unchanged, so callers can treat it as a connection
 * failure. Every other exception is wrapped in RuntimeException.
 */
package com.splunk.jmxopinvoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.splunk.jmxopinvoke.utils.ObjectToJSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

public class OperationInvokeServiceImpl implements OperationInvokeService {

    private MBeanServerConnection mbsc;

    public OperationInvokeServiceImpl(JMXConnector jmxConnector) throws IOException {
        // The connection is fetched once, here; an IOException from the connector makes
        // construction fail.
        mbsc = jmxConnector.getMBeanServerConnection();
    }


    @Override
    public String invoke(String objectNameStr, String operationName, Object[] params, String[] signature) throws IOException {

        try {
            Object result = doInvoke(objectNameStr, operationName, params, signature);

            return JSON.toJSONString(result);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> invoke(String objectNameStr, String operationName, Object[] params, String[] signature, boolean splat) throws IOException {

        List<String> objectJSONs = new ArrayList<>();

        try {

            Object result = doInvoke(objectNameStr, operationName, params, signature);

            // A null result gives an empty list, not a list holding "null".
            if (result == null) {
                return objectJSONs;
            }

            // Splitting needs both a JSONArray after conversion and splat set. For example, a
            // three-item array gives three strings, while a map or a scalar gives a one-element
            // list.
            if (result instanceof JSONArray && splat) {
                JSONArray jsonArray = (JSONArray) result;

                for (Object item : jsonArray) {

                    objectJSONs.add(JSON.toJSONString(item));
                }
            } else {

                objectJSONs.add(JSON.toJSONString(result));
            }

            return objectJSONs;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Object doInvoke(String objectNameStr, String operationName, Object[] params, String[] signature) throws MalformedObjectNameException, InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        // A malformed name throws MalformedObjectNameException, which both invoke methods wrap in
        // RuntimeException.
        ObjectName objectName = new ObjectName(objectNameStr);
        Object result = mbsc.invoke(objectName, operationName, params, signature);

        return ObjectToJSON.convert(result);
    }
}
