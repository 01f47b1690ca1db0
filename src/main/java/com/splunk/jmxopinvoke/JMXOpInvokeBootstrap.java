/*
 * Entry point of the invoke process. main points log4j at the file named by the configuration_file
 * property and applies the level property. start then runs init, run and close in that order and
 * exits with status 1 on any exception. init reads one JSON line from standard input, stores the
 * home and checkpoint directory in the shared context, loads invoke jobs, creates the connector
 * pool and ID generator, and starts the output thread. run polls each job's checkpoint file once a
 * second and submits a JMXOpInvokeWorker to the context's executor whenever that file's
 * modification time moves forward.
 */
package com.splunk.jmxopinvoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.splunk.jmxopinvoke.connector.JMXConnectorPool;
import com.splunk.jmxopinvoke.utils.DefaultIDGenerator;
import com.splunk.jmxopinvoke.utils.IDGenerator;
import com.splunk.jmxopinvoke.utils.InvokeJobConvert;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class JMXOpInvokeBootstrap {

    /**
     * Assigned in main only after the log4j configuration property is set, so the logger is built
     * from that configuration.
     */
    public static Logger LOGGER;

    private final static String JMX_OP_INVOKE_HOME_ARG = "jmx_op_invoke_home";

    //checkpoint_dir
    private final static String CHECKPOINT_DIR = "checkpoint_dir";

    //invoke_jobs
    private final static String INVOKE_JOBS_ARG = "invoke_jobs";

    /**
     * Pause between two passes over the checkpoint files in run.
     */
    private final static int DEFAULT_SLEEP_TIME_MILLIS = 1000;

    /**
     * Volatile so a call to shutdown from another thread ends the run loop at its next pass.
     */
    private volatile boolean shutdown = false;

    private JSONObject parseSystemIn() throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
        // Only the first line is read, so the whole configuration must be one JSON object on a
        // single line.
        String line = bufferedReader.readLine();

        return JSON.parseObject(line);
    }

    private void init() throws IOException {

        LOGGER.info("start init");

        JSONObject jsonObject = parseSystemIn();

        JMXOpInvokeContext context = JMXOpInvokeContext.getJMXOpInvokeContext();


        String jmxOpInvokeHome = jsonObject.getString(JMX_OP_INVOKE_HOME_ARG);
        if (jmxOpInvokeHome == null) {
            throw new RuntimeException("jmx_op_invoke_home is null");


        }



        context.setJMXOpInvokeHome(jmxOpInvokeHome);

        LOGGER.info("jmx_op_invoke_home=" + jmxOpInvokeHome);

        String checkpointDir = jsonObject.getString(CHECKPOINT_DIR);
        if (checkpointDir == null) {
            throw new RuntimeException("checkpoint_dir is null");
        }

        // Must be stored before prepareInvokeJobs, which builds checkpoint paths from it.
        context.setCheckpointDir(checkpointDir);
        LOGGER.info("checkpoint_dir=" + checkpointDir);

        prepareInvokeJobs(jsonObject);

        JMXConnectorPool pool = new JMXConnectorPool();

        context.setJmxConnectorPool(pool);

        EventWriter systemOutWorker = context.getSystemOutWorker();

        // A daemon thread, so the writer alone does not keep the JVM running.
        systemOutWorker.setDaemon(true);

        systemOutWorker.start();

        IDGenerator idGenerator = new DefaultIDGenerator();

        context.setIdGenerator(idGenerator);

        LOGGER.info("end init");
    }

    private void prepareInvokeJobs(JSONObject jsonObject) {

        JMXOpInvokeContext context = JMXOpInvokeContext.getJMXOpInvokeContext();
        JSONArray jobArray = jsonObject.getJSONArray(INVOKE_JOBS_ARG);
        // Without an invoke_jobs key there are no jobs, and run loops without submitting anything.
        if (jobArray == null) {
            return;
        }

        for (Iterator<Object> iterator = jobArray.iterator(); iterator.hasNext(); ) {
            JSONObject object = (JSONObject) iterator.next();

            try {

                InvokeJob invokeJob = InvokeJobConvert.toObject(object);
                String fileName = generateInvokeJobFileName(invokeJob.getName());
                File checkpointFile = new File(fileName);
                // File.lastModified returns 0 when the file does not exist, so a job whose
                // checkpoint file is absent at startup fires as soon as the file is created.
                long lastModified = checkpointFile.lastModified();

                // The baseline is the file time at startup, so an existing checkpoint does not
                // trigger at start; only a later change does. A job enters the list only if
                // conversion succeeds, and jobs with the same name share one map entry.
                context.getLastModifiedMap().put(invokeJob.getName(), lastModified);
                context.getInvokeJobs().add(invokeJob);
            } catch (Exception e) {
                LOGGER.error("Exception@init, e=", e);
            }
        }
    }

    private String generateInvokeJobFileName (String jobName) {

        return JMXOpInvokeContext.getJMXOpInvokeContext().getCheckpointDir() + File.separator + jobName;
    }

    private void run() throws InterruptedException {

        JMXOpInvokeContext context = JMXOpInvokeContext.getJMXOpInvokeContext();

        ExecutorService executorService = context.getExecutorService();

        List<InvokeJob> invokeJobs = context.getInvokeJobs();

        Map<String, Long> lastModifiedMap = context.getLastModifiedMap();

        while (true) {

            if (shutdown) break;

            for (InvokeJob invokeJob : invokeJobs) {
                String jobName = invokeJob.getName();
                String fileName = generateInvokeJobFileName(jobName);

                File file = new File(fileName);

                // Each listed job has an entry here, because prepareInvokeJobs adds to the map and
                // the list together.
                long oldLastModified = lastModifiedMap.get(jobName);

                long newLastModified = file.lastModified();

                // a newer checkpoint file triggers the job
                if (newLastModified > oldLastModified) {
                    // Example: stored 1000, file now 5000, so the job is submitted and 5000 is
                    // stored; the next pass sees 5000, which is not greater, and submits nothing.
                    // Two touches within one interval fire the job only once.
                    executorService.submit(new JMXOpInvokeWorker(invokeJob));
                    lastModifiedMap.put(jobName, newLastModified);
                }

            }

            Thread.sleep(DEFAULT_SLEEP_TIME_MILLIS);
        }
    }

    private void close() {

        JMXOpInvokeContext context = JMXOpInvokeContext.getJMXOpInvokeContext();

        JMXConnectorPool pool = context.getJmxConnectorPool();

        // Pooled connectors are cleared first; executor shutdown then refuses new submissions
        // while already submitted workers still run.
        pool.clear();

        ExecutorService executorService = context.getExecutorService();
        executorService.shutdown();
    }

    public void start() {

        try {
            init();

            run();

            // Reached only when run returns, which happens after shutdown has been set.
            close();
        } catch (Exception e) {
            LOGGER.error("Exception@start, e=", e);
            System.exit(1);
        }




    }

    public void shutdown () {
        shutdown = true;
    }

    private static void updateLogger(String loggerLevel) {

        Level defaultLevel = Level.INFO;

        // If the logger has no level of its own, INFO is the baseline for the comparison.
        if (LOGGER.getLevel() != null) {
            defaultLevel = LOGGER.getLevel();
        }

        // The comparison ignores case, so "info" against INFO leaves the configuration untouched.
        if(loggerLevel.equalsIgnoreCase(defaultLevel.name())) {
            return;
        }

        LoggerContext ctx =
                (LoggerContext) LogManager.getContext(false);

        org.apache.logging.log4j.core.config.Configuration cfg = ctx.getConfiguration();
        // The empty name selects the root logger configuration, so the new level reaches every
        // logger that inherits from it.
        LoggerConfig loggerCfg = cfg.getLoggerConfig("");
        // An unrecognised name falls back to the current level; for example, "verbose" keeps INFO.
        loggerCfg.setLevel(Level.toLevel(loggerLevel, defaultLevel));
        ctx.updateLoggers();
        LOGGER.info("Log level updated to " + LOGGER.getLevel());
    }

    public static void main(String[] args) {
        System.setProperty("log4j.configurationFile", System.getProperty("configuration_file"));

        LOGGER = LogManager.getLogger(JMXOpInvokeBootstrap.class);

        updateLogger(System.getProperty("level"));

        JMXOpInvokeBootstrap bootstrap = new JMXOpInvokeBootstrap();
        bootstrap.start();
    }
}
