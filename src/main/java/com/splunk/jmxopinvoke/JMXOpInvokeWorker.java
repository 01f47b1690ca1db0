/*
 * Runs one invoke job against a remote MBean server and hands the results to the shared output
 * writer. call builds connector parameters from the job and delegates to bestEffortInvoke, turning
 * any exception into a false result. bestEffortInvoke resolves the host from the JMX URL, then
 * makes up to three attempts: borrow a pooled connector, invoke the operation and queue events
 * tagged with the object name, sourcetype, host and index. An I/O failure invalidates the
 * connector before the next attempt. On success or any other failure, the connector goes back to
 * the pool in finally.
 */
package com.splunk.jmxopinvoke;

import com.splunk.jmxopinvoke.connector.JMXConnectorParams;
import com.splunk.jmxopinvoke.connector.JMXConnectorPool;
import com.splunk.jmxopinvoke.utils.HostExtractorManager;
import com.splunk.jmxopinvoke.utils.JSONWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.remote.JMXConnector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXOpInvokeWorker implements Callable<Boolean> {

    public static Logger LOGGER = LogManager.getLogger(JMXOpInvokeWorker.class);

    /**
     * The total number of attempts, including the first one.
     */
    private static final int DEFAULT_INVOKE_TIMES = 3;

    /**
     * Keys added to each event's JSON payload by JSONWrapper.wrap.
     */
    private static final String GROUP_ID_ARG = "groupId";

    private static final String OPERATION_NAME_ARG = "operationName";


    private InvokeJob invokeJob;


    public JMXOpInvokeWorker(InvokeJob invokeJob) {
        this.invokeJob = invokeJob;
    }

    @Override
    public Boolean call() throws Exception {

        try {


            JMXConnectorPool jmxConnectorPool = JMXOpInvokeContext.getJMXOpInvokeContext().getJmxConnectorPool();
            JMXConnectorParams jmxConnectorParams = new JMXConnectorParams(invokeJob.getJmxUrl(),
                    invokeJob.getUsername(),
                    invokeJob.getPassword());


            String objectName = invokeJob.getObjectName();

            String operationName = invokeJob.getOperationName();

            Object[] params = invokeJob.getParams();

            String[] signature = invokeJob.getSignature();

            boolean splitArray = invokeJob.isSplitArray();

            String index = invokeJob.getIndex();

            String sourcetype = invokeJob.getSourcetype();




            LOGGER.info("Invoke " + objectName + " , " + operationName + " , splitArray=" + splitArray);




            return bestEffortInvoke(jmxConnectorPool,
                    jmxConnectorParams,
                    objectName,
                    operationName,
                    params,
                    signature,
                    splitArray,
                    index,
                    sourcetype);

        } catch (Exception e) {
            LOGGER.error("Exception@call, e=", e);
        }

        // Reached after any exception while building parameters or invoking, so the executor's
        // future holds false instead of an exception.
        return false;
    }


    /**
     * Invokes the operation, retrying up to DEFAULT_INVOKE_TIMES times, and queues the result as events.
     */
    private boolean bestEffortInvoke(JMXConnectorPool jmxConnectorPool,
                                         JMXConnectorParams jmxConnectorParams,
                                         String objectName,
                                         String operationName,
                                         Object[] params,
                                         String[] signature,
                                         boolean splitArray,
                                                         String index,
                                                         String sourcetype) {
        int retriesCounter = DEFAULT_INVOKE_TIMES;

        String jmxUrl = jmxConnectorParams.getJmxUrl();

        String host = null;
        try {
            // The host is resolved once, before any attempt; a malformed URL ends the job without
            // contacting the server.
            host = extractHost(jmxUrl);
        } catch (MalformedURLException e) {
            LOGGER.error("Exception@bestEffortInvoke, e=", e);
            return false;
        }

        // Post-decrement: starting from 3, the body runs with the counter at 2, 1 and 0, so the
        // IOException log reports attempts 1, 2 and 3.
        while (retriesCounter-- > 0) {

            JMXConnector jmxConnector = null;

            try {


                // A failure to borrow a connector returns false at once, with no further attempts.
                jmxConnector = jmxConnectorPool.borrowObject(jmxConnectorParams);
            } catch (Exception e) {
                LOGGER.error("Exception@bestEffortInvoke, e=", e);
                return false;
            }

            try {
                OperationInvokeService invokeService =
                        new OperationInvokeServiceImpl(jmxConnector);

                if (splitArray) {

                    List<String> results = invokeService.invoke(objectName, operationName, params, signature, splitArray);
                    // An operation returning null yields an empty list, and one event wrapping a
                    // null result is still written.
                    if (results.isEmpty()) {
                        String resultJSON = JSONWrapper.wrap(null, OPERATION_NAME_ARG, operationName);
                        writeEvent(new Event(objectName,
                                sourcetype,
                                host,
                                resultJSON,
                                index));
                    } else {
                        // All events from one call share a single group ID, so split elements can
                        // be matched back to the same invocation.
                        String groupId = generateGroupId();

                        List<Event> events = new ArrayList<>();

                        for (String result : results) {

                            // Each element is wrapped first under the groupId key and then under
                            // the operationName key.
                            String resultJSON = JSONWrapper.wrap(JSONWrapper.wrap(result, GROUP_ID_ARG, groupId), OPERATION_NAME_ARG, operationName);

                            events.add(new Event(objectName,
                                    sourcetype,
                                    host,
                                    resultJSON,
                                    index));
                        }

                        // Events are queued only after every one is built, and in result order.
                        writeEvents(events);



                    }
                } else {

                    // Without splitting, the whole result becomes one event, wrapped only with the
                    // operation name and carrying no group ID.
                    String resultJSON = JSONWrapper.wrap(invokeService.invoke(objectName, operationName, params, signature), OPERATION_NAME_ARG, operationName);

                    Event event = new Event(objectName,
                            sourcetype,
                            host,
                            resultJSON,
                            index);

                    JMXOpInvokeContext.getJMXOpInvokeContext().getSystemOutWorker().writeEvent(event);
                }

                // Returns after the first successful pass; finally still hands the connector back
                // to the pool.
                return true;
            } catch (IOException e) {
                LOGGER.error("Invoke " + (DEFAULT_INVOKE_TIMES - retriesCounter) + " times, IOException@bestEffortInvoke, e=", e);
                if (jmxConnector != null) {
                    try {
                        jmxConnectorPool.invalidateObject(jmxConnectorParams, jmxConnector);
                                            // Cleared so that finally does not also return the
                                            // invalidated connector to the pool.
                                            jmxConnector = null;
                    } catch (Exception ex) {
                        LOGGER.error("Exception@bestEffortInvoke, e=", ex);
                    }
                }
            } catch (Exception e) {
                // Other failures, including the RuntimeException wrapper thrown by the invoke
                // service, are logged; the connector is returned in finally and the loop tries
                // again.
                LOGGER.error("Exception@bestEffortInvoke, e=", e);
            } finally {
                if (jmxConnector != null) {
                    try {
                        jmxConnectorPool.returnObject(jmxConnectorParams, jmxConnector);
                    } catch (IllegalStateException e1) {
                        //do nothing
                    } catch (Exception e) {
                        LOGGER.error("Exception@bestEffortInvoke, e=", e);
                    }
                }

            }
        }

        // Reached when every attempt threw after its connector was borrowed.
        return false;
    }

    private void writeEvent(Event event) throws InterruptedException {
        JMXOpInvokeContext.getJMXOpInvokeContext().getSystemOutWorker().writeEvent(event);
    }

    private void writeEvents(List<Event> events) throws InterruptedException {
        JMXOpInvokeContext.getJMXOpInvokeContext().getSystemOutWorker().writeEvents(events);
    }

    private String generateGroupId() {

        return JMXOpInvokeContext.getJMXOpInvokeContext().getIdGenerator().generate();
    }


    private String extractHost(String jmxUrl) throws MalformedURLException {
        return HostExtractorManager.extract(jmxUrl);
    }
}
