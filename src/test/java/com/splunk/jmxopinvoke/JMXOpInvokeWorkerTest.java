/*
 * Checks that the worker gets over a dead pooled connector. A factory subclass closes the first
 * connector it makes, so the worker's call on it fails with IOException. The test expects that
 * connector destroyed, a second one created, and call still returning true. The pool is set on the
 * shared context singleton before the worker runs.
 */
package com.splunk.jmxopinvoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.jmxopinvoke.connector.JMXConnectorObjectFactory;
import com.splunk.jmxopinvoke.connector.JMXConnectorParams;
import com.splunk.jmxopinvoke.connector.JMXConnectorPool;

import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.Test;

class JMXOpInvokeWorkerTest {

    @Test
    void connectorFailingWithIOExceptionIsDroppedAndTheInvokeTriedAgain() throws Exception {
        JMXConnectorPool pool = new JMXConnectorPool(new JMXConnectorObjectFactory() {
            private boolean first = true;

            @Override
            public JMXConnector create(JMXConnectorParams params) throws Exception {
                JMXConnector connector = super.create(params);
                if (first) {
                    first = false;
                    // a closed connector throws IOException when the worker uses it
                    connector.close();
                }
                return connector;
            }
        });
        // The worker borrows from this pool through the shared context, so it must be set before
        // call.
        JMXOpInvokeContext.getJMXOpInvokeContext().setJmxConnectorPool(pool);
        InvokeJob job = new InvokeJob("gc", null, TestJmx.PLAIN_URL, null, null,
                "java.lang:type=Memory", "gc", null, null, false, "jmx");

        assertTrue(new JMXOpInvokeWorker(job).call());
        // One destroyed and two created: the closed first connector and the one that replaced it.
        assertEquals(1, pool.getDestroyedCount());
        assertEquals(2, pool.getCreatedCount());
        pool.close();
    }
}
