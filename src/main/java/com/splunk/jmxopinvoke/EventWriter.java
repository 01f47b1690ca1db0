/*
 * Writes events to standard output from one consumer thread. Producers call writeEvent or
 * writeEvents, which put events on a queue. run takes them one at a time, formats each with
 * XMLOutputBuilder.buildXML, then prints and flushes it, so lines from concurrent producers never
 * interleave. A failure while formatting or printing is logged and the loop moves on to the next
 * event.
 */
package com.splunk.jmxopinvoke;

import com.splunk.jmxopinvoke.utils.XMLOutputBuilder;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventWriter extends Thread {

    private static final Logger LOGGER = LogManager.getLogger(EventWriter.class);

    /**
     * Unbounded, so put never waits for capacity and producers are not held back by output speed.
     */
    private BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

    /**
     * Volatile so a cancel from another thread is seen by the loop, which checks it only between
     * events.
     */
    private volatile boolean canceled = false;

    @Override
    public void run() {

        while (!canceled) {
            try {

                Event event = queue.take();
                String line = XMLOutputBuilder.buildXML(event.getSource(),
                        event.getSourcetype(),
                        event.getHost(),
                        event.getData(),
                        event.getIndex());
                System.out.println(line);
                System.out.flush();
            } catch (InterruptedException e) {
                LOGGER.error("InterruptedException@run, e=", e);
            } catch (ParserConfigurationException e) {
                LOGGER.error("ParserConfigurationException@run, e=", e);
            } catch (TransformerException e) {
                LOGGER.error("TransformerException@run, e=", e);
            } catch (Exception e) {
                LOGGER.error("Exception@run, e=", e);
            }
        }


    }

    public void writeEvent(Event event) throws InterruptedException {

        if (event == null) {
            // A null event fails here in the caller's thread instead of reaching the writer loop.
            throw new RuntimeException("event is null");

        }

        queue.put(event);
    }

    public void writeEvents(List<Event> events) throws InterruptedException {


        // A null or empty list does nothing. Otherwise events are queued in list order, and a null
        // element throws only after the earlier elements are already queued.
        if (events == null || events.isEmpty()) {
           return;
        } else {
            for (Event event : events) {
                writeEvent(event);
            }
        }
    }

    public void cancel() {
        canceled = true;
    }
}
