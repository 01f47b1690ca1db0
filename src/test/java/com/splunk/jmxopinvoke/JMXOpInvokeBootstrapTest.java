/*
 * End-to-end tests that run the invoker in a child JVM against the loopback JMX servers from
 * TestJmx. Each test sends one JSON input line naming a checkpoint directory and the jobs, then
 * waits for the "end init" log line. It then creates a file named after a job in that directory to
 * make the job run, and parses the child's stdout lines as XML events. The child is killed after
 * every test, pass or fail.
 */
package com.splunk.jmxopinvoke;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JMXOpInvokeBootstrapTest {

    /**
     * New for every test; used as the checkpoint directory and as the place for the child's stderr
     * log.
     */
    @TempDir
    Path dir;

    /**
     * The live child; kept in a field so endChild can kill it even when an assertion fails halfway
     * through.
     */
    private Process process;

    @AfterEach
    void endChild() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /**
     * Sets only the four keys each job needs; callers add optional keys such as index, params,
     * signature or split_array with fluentPut.
     */
    private static JSONObject job(String name, String url, String objectName, String operationName) {
        return new JSONObject().fluentPut("name", name).fluentPut("jmx_url", url)
                .fluentPut("object_name", objectName).fluentPut("operation_name", operationName);
    }

    /** Starts the invoker on the jobs and waits until it watches their checkpoint files. */
    private BlockingQueue<String> startInvoker(JSONObject... jobs) throws Exception {
        // Home is the working directory of the test run, and the jobs go under invoke_jobs as a
        // JSON array.
        JSONObject input = new JSONObject().fluentPut("jmx_op_invoke_home", Path.of("").toAbsolutePath().toString())
                .fluentPut("checkpoint_dir", dir.toString()).fluentPut("invoke_jobs", jobs);
        Path log = dir.resolve("stderr.log");
        process = TestJmx.start(JMXOpInvokeBootstrap.class, input.toJSONString(), log);
        // Checkpoint files are created only after this point; the idle job's file, made before the
        // start, is expected to produce nothing.
        TestJmx.awaitLog(log, "end init");
        // The reader thread starts only after init, but lines the child wrote earlier stay in the
        // pipe, so none are lost.
        return TestJmx.lines(process);
    }

    /** Lines that arrive until none has come for three seconds. */
    private static List<String> drain(BlockingQueue<String> lines) throws Exception {
        List<String> drained = new ArrayList<>();
        // The first poll allows 30 s for the child to invoke, later ones 3 s of silence; e.g.
        // events at 1 s and 2 s return two lines at about 5 s, and no event at all returns an
        // empty list after 30 s.
        for (String line = lines.poll(30, SECONDS); line != null; line = lines.poll(3, SECONDS)) {
            drained.add(line);
        }
        return drained;
    }

    @Test
    void touchedJobPrintsOneEventAndUntouchedJobNothing() throws Exception {
        // Created before the child starts, so this file never changes while the child watches it.
        Files.createFile(dir.resolve("idle"));
        BlockingQueue<String> lines = startInvoker(
                job("mem", TestJmx.PLAIN_URL, "java.lang:type=Memory", "gc").fluentPut("index", "main"),
                job("idle", TestJmx.PLAIN_URL, "java.lang:type=Memory", "gc"));
        Files.createFile(dir.resolve("mem"));

        List<String> events = drain(lines);
        // The events::toString supplier builds the message listing the received lines only when
        // the assertion fails.
        assertEquals(1, events.size(), events::toString);
        String event = events.get(0);
        assertTrue(event.startsWith("<stream><event>"), event);
        assertEquals("java.lang:type=Memory", TestJmx.tag(event, "source"));
        assertEquals("jmx", TestJmx.tag(event, "sourcetype"));
        int port = URI.create(TestJmx.PLAIN_URL.substring("service:jmx:rmi:///jndi/".length())).getPort();
        assertEquals(InetAddress.getLocalHost().getHostName() + ":" + port, TestJmx.tag(event, "host"));
        assertEquals("main", TestJmx.tag(event, "index"));
        // The data field is JSON with the operation name added; only that key is checked here.
        assertEquals("gc", JSON.parseObject(TestJmx.tag(event, "data")).getString("operationName"));
    }

    @Test
    void splitArrayGivesOneEventPerElementAndOneForNull() throws Exception {
        // dumpAllThreads(false, false) returns an array with one entry per live thread, so
        // splitting gives several events.
        BlockingQueue<String> lines = startInvoker(
                job("threads", TestJmx.PLAIN_URL, "java.lang:type=Threading", "dumpAllThreads")
                        .fluentPut("params", new Object[] {false, false})
                        .fluentPut("signature", new String[] {"boolean", "boolean"}).fluentPut("split_array", true),
                job("gc", TestJmx.PLAIN_URL, "java.lang:type=Memory", "gc").fluentPut("split_array", true));
        Files.createFile(dir.resolve("threads"));
        Files.createFile(dir.resolve("gc"));

        List<JSONObject> threads = new ArrayList<>();
        List<JSONObject> gc = new ArrayList<>();
        for (String event : drain(lines)) {
            JSONObject data = JSON.parseObject(TestJmx.tag(event, "data"));
            (TestJmx.tag(event, "source").equals("java.lang:type=Memory") ? gc : threads).add(data);
        }
        // gc returns nothing, yet with split_array it still gives exactly one event whose data
        // holds only the operation name.
        assertEquals(List.of(new JSONObject().fluentPut("operationName", "gc")), gc);
        assertTrue(threads.size() > 1, threads::toString);
        for (JSONObject thread : threads) {
            assertNotNull(thread.getString("threadName"));
            assertEquals("dumpAllThreads", thread.getString("operationName"));
            // All elements of one split result carry the same groupId, which ties them to one
            // invoke.
            assertEquals(threads.get(0).getString("groupId"), thread.getString("groupId"));
        }
        assertNotNull(threads.get(0).getString("groupId"));
    }

    @Test
    void jobWithoutUrlIsSkippedAndInputWithoutCheckpointDirEnds() throws Exception {
        JSONObject broken = job("broken", TestJmx.PLAIN_URL, "java.lang:type=Memory", "gc");
        // Removing jmx_url after building keeps the rest valid, so only this job should be skipped
        // while "ok" still runs.
        broken.remove("jmx_url");
        BlockingQueue<String> lines = startInvoker(broken,
                job("ok", TestJmx.PLAIN_URL, "java.lang:type=Threading", "getThreadCpuTime")
                        .fluentPut("params", new Object[] {1}).fluentPut("signature", new String[] {"long"}));
        Files.createFile(dir.resolve("broken"));
        Files.createFile(dir.resolve("ok"));

        List<String> events = drain(lines);
        assertEquals(1, events.size(), events::toString);
        assertEquals("getThreadCpuTime", JSON.parseObject(TestJmx.tag(events.get(0), "data")).getString("operationName"));

        // Killed before the second start, so endChild only needs to end the child held last in
        // process.
        process.destroyForcibly();
        // This input has no checkpoint_dir, with home set to the temp dir; the child must end by
        // itself with status 1.
        process = TestJmx.start(JMXOpInvokeBootstrap.class, "{\"jmx_op_invoke_home\":\"" + dir + "\"}",
                dir.resolve("stderr2.log"));
        assertEquals(1, TestJmx.exitStatus(process));
    }

    @Test
    void jobWithCredentialsRunsOnAuthenticatingServer() throws Exception {
        // Uses the credentials that TestJmx's authenticating server accepts; any other pair would
        // be refused.
        BlockingQueue<String> lines = startInvoker(job("auth", TestJmx.AUTH_URL, "java.lang:type=Memory", "gc")
                .fluentPut("username", TestJmx.USER).fluentPut("password", TestJmx.PASSWORD));
        Files.createFile(dir.resolve("auth"));

        List<String> events = drain(lines);
        assertEquals(1, events.size(), events::toString);
        assertEquals("java.lang:type=Memory", TestJmx.tag(events.get(0), "source"));
    }
}
