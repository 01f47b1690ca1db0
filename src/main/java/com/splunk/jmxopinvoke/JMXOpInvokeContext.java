/*
 * Holds process-wide shared state in a single eagerly created instance, returned by
 * getJMXOpInvokeContext. During init the bootstrap fills in the home, the checkpoint directory,
 * the jobs, the last-modified map, the connector pool and the ID generator. Workers later read the
 * pool, the output writer and the ID generator from it. The executor and the writer exist from
 * class loading, but the writer only runs once the bootstrap starts it.
 */
package com.splunk.jmxopinvoke;

import com.splunk.jmxopinvoke.connector.JMXConnectorPool;
import com.splunk.jmxopinvoke.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JMXOpInvokeContext {

    private static final JMXOpInvokeContext CONTEXT = new JMXOpInvokeContext();

    private String jmxOpInvokeHome;

    private String checkpointDir;

    private JMXConnectorPool jmxConnectorPool;

    /**
     * A cached pool: each submitted worker reuses an idle thread or gets a new one, with no cap on
     * the thread count.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Plain ArrayList and HashMap; in the code shown, only the bootstrap's thread reads or writes
     * this list and the map below.
     */
    private List<InvokeJob> invokeJobs = new ArrayList<>();

    /**
     * Maps each job name to the checkpoint file time that was last acted on.
     */
    private Map<String, Long> lastModifiedMap = new HashMap<>();

    private EventWriter systemOutWorker = new EventWriter();

    private IDGenerator idGenerator;

    /**
     * Private, so CONTEXT is the only instance.
     */
    private JMXOpInvokeContext() {

    }

    public static JMXOpInvokeContext getJMXOpInvokeContext() {
        return CONTEXT;
    }

    public String getJMXOpInvokeHome() {
        return jmxOpInvokeHome;
    }

    public void setJMXOpInvokeHome(String jmxOpInvokeHome) {
        this.jmxOpInvokeHome = jmxOpInvokeHome;
    }

    public String getCheckpointDir() {
        return checkpointDir;
    }

    public void setCheckpointDir(String checkpointDir) {
        this.checkpointDir = checkpointDir;
    }


    public JMXConnectorPool getJmxConnectorPool() {
        return jmxConnectorPool;
    }

    public void setJmxConnectorPool(JMXConnectorPool jmxConnectorPool) {
        this.jmxConnectorPool = jmxConnectorPool;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public List<InvokeJob> getInvokeJobs() {
        return invokeJobs;
    }

    public void setInvokeJobs(List<InvokeJob> invokeJobs) {
        this.invokeJobs = invokeJobs;
    }

    public Map<String, Long> getLastModifiedMap() {
        return lastModifiedMap;
    }

    public void setLastModifiedMap(Map<String, Long> lastModifiedMap) {
        this.lastModifiedMap = lastModifiedMap;
    }

    public EventWriter getSystemOutWorker() {
        return systemOutWorker;
    }

    public IDGenerator getIdGenerator() {
        return idGenerator;
    }

    public void setIdGenerator(IDGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }
}
