/*
 * Starts two RMI connector servers in the test JVM when the class loads, and publishes their URLs.
 * One is open and one demands credentials; both are bound to loopback and serve the platform MBean
 * server. The other helpers launch a program's main class in a child JVM with the test class path
 * and feed it one input line on stdin. They also poll its stderr log, collect its stdout lines on
 * a queue and read fields from event XML. Tests point jobs at PLAIN_URL or AUTH_URL and use
 * freePort for addresses where nobody listens.
 */
package com.splunk.jmxopinvoke;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Test helpers: real JMX connector servers on loopback over this JVM's platform MBeans, and the
 * programs started as child processes the way users start them.
 */
public final class TestJmx {

    public static final String USER = "admin";

    public static final String PASSWORD = "secret";

    public static final String PLAIN_URL;

    public static final String AUTH_URL;

    static {
        // Set before anything is exported, so stubs handed to clients name localhost, matching the
        // loopback-only sockets.
        System.setProperty("java.rmi.server.hostname", "localhost");
        try {
            PLAIN_URL = startServer(false);
            AUTH_URL = startServer(true);
        } catch (Exception e) {
            // A failure here fails class initialization, so every test that touches TestJmx fails
            // along with it.
            throw new IllegalStateException(e);
        }
    }

    private TestJmx() {
    }

    public static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port; the socket closes on return so the caller can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts a connector server; with authenticate, only USER and PASSWORD get in. */
    private static String startServer(boolean authenticate) throws Exception {
        // Used for both the registry and the connector server, so neither listens beyond loopback.
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        int port = freePort();
        LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> env = new HashMap<>();
        // Makes the connector's own exported objects use the loopback factory too, not only the
        // registry.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        if (authenticate) {
            env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
                // Credentials arrive as a String[] of user then password. Any other content,
                // including null, a wrong order or extra entries, fails the comparison and is
                // refused.
                if (Arrays.equals((String[]) credentials, new String[] {USER, PASSWORD})) {
                    // An empty Subject carries no principals; getting in depends only on passing
                    // this check.
                    return new Subject();
                }
                throw new SecurityException("bad credentials");
            });
        }
        // The port here is the registry's; the connector itself is exported on a port the system
        // picks.
        String url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env,
                ManagementFactory.getPlatformMBeanServer()).start();
        return url;
    }

    /** Starts mainClass in a child JVM, logging to stderrFile, and writes inputLine to its stdin. */
    public static Process start(Class<?> mainClass, String inputLine, Path stderrFile) throws IOException {
        // Uses the same java binary and class path as the test JVM, so the child loads the classes
        // under test. The log4j config path and level are passed as system properties.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dconfiguration_file=" + Path.of("config", "log4j2.xml").toAbsolutePath(), "-Dlevel=INFO",
                mainClass.getName())
                .redirectError(stderrFile.toFile())
                .start();
        // Writes one line and closes stdin, so the child reads end of input right after it.
        process.getOutputStream().write((inputLine + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        return process;
    }

    /** Waits, at most 30 s, until the child has logged text. */
    public static void awaitLog(Path stderrFile, String text) throws Exception {
        // 300 tries 100 ms apart give the 30 s bound, and the whole file is reread on each try.
        for (int i = 0; i < 300 && !Files.readString(stderrFile).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(stderrFile).contains(text), () -> "no '" + text + "' in the log");
    }

    /** The child's stdout lines, read by a daemon thread. */
    public static BlockingQueue<String> lines(Process process) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A separate thread keeps draining the pipe, so the child never blocks on a full stdout
        // buffer.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the child ended
            }
        });
        // Daemon, so a child that never closes its stdout cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Exit status of a child that must end within 30 s. */
    public static int exitStatus(Process process) throws InterruptedException {
        assertTrue(process.waitFor(30, SECONDS), "the child did not end");
        return process.exitValue();
    }

    /** Text of the first element named tag in one XML event line, or null. */
    public static String tag(String xml, String tag) throws Exception {
        // A new parser for each call; the line must be one well-formed XML document, or parse
        // throws.
        var nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName(tag);
        // Only the first match counts; e.g. tag("<a><b>x</b></a>", "b") gives x, and a tag that is
        // absent gives null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
