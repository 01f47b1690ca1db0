/*
 * Immutable description of one invoke job, built once from its input settings and then only read.
 * The constructor stores splitArray, a Boolean, into a primitive field, so passing null throws
 * NullPointerException at construction. params and signature are stored and returned as the same
 * array references, so a caller that changes one changes the job.
 */
package com.splunk.jmxopinvoke;

/**
 * One operation to invoke on one MBean of one JMX server, as read from the invoke_jobs input.
 */
public class InvokeJob {

    private final String name;

    private final String index;

    private final String jmxUrl;

    private final String username;

    private final String password;

    private final String objectName;

    private final String operationName;

    /**
     * Operation arguments, matched by position with signature. The worker test passes null here
     * for the argument-less gc operation.
     */
    private final Object[] params;

    /**
     * Parameter type names, one per entry of params, such as "boolean" or "long" in the tests.
     */
    private final String[] signature;

    private final boolean splitArray;

    private final String sourcetype;

    public InvokeJob(String name, String index, String jmxUrl, String username, String password,
                     String objectName, String operationName, Object[] params, String[] signature,
                     Boolean splitArray, String sourcetype) {
        this.name = name;
        this.index = index;
        this.jmxUrl = jmxUrl;
        this.username = username;
        this.password = password;
        this.objectName = objectName;
        this.operationName = operationName;
        this.params = params;
        this.signature = signature;
        // Auto-unboxing happens here, which is where a null splitArray fails.
        this.splitArray = splitArray;
        this.sourcetype = sourcetype;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public String getJmxUrl() {
        return jmxUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    public Object[] getParams() {
        return params;
    }

    public String[] getSignature() {
        return signature;
    }

    public boolean isSplitArray() {
        return splitArray;
    }

    public String getSourcetype() {
        return sourcetype;
    }
}
