/*
 * Runs the validator as a child process per case and checks its exit status. The expected statuses
 * are 0 with a fixed stdout message when the connection works, 3 when nothing listens, 4 when the
 * server refuses the credentials, and 2 when jmx_url is missing.
 */
package com.splunk.jmxopinvoke;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JMXServerValidatorTest {

    @TempDir
    Path dir;

    private Process validate(String input) throws Exception {
        return TestJmx.start(JMXServerValidator.class, input, dir.resolve("stderr.log"));
    }

    @Test
    void exitStatusTellsTheOutcome() throws Exception {
        Process ok = validate("{\"jmx_url\":\"" + TestJmx.PLAIN_URL + "\"}");
        assertEquals(0, TestJmx.exitStatus(ok));
        assertEquals("Connection successfully closed.", new String(ok.getInputStream().readAllBytes()));

        // Port comes from freePort, which has just closed its socket, so the connection is
        // expected to be refused.
        String nobody = "service:jmx:rmi:///jndi/rmi://localhost:" + TestJmx.freePort() + "/jmxrmi";
        assertEquals(3, TestJmx.exitStatus(validate("{\"jmx_url\":\"" + nobody + "\"}")));

        assertEquals(4, TestJmx.exitStatus(validate("{\"jmx_url\":\"" + TestJmx.AUTH_URL
                + "\",\"username\":\"" + TestJmx.USER + "\",\"password\":\"wrong\"}")));

        assertEquals(2, TestJmx.exitStatus(validate("{}")));
    }
}
