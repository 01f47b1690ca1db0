/*
 * Immutable holder of the five strings that make up one output event. Values are fixed in the
 * constructor and only read back. Any of them may be null, since nothing is checked on the way in.
 */
package com.splunk.jmxopinvoke;

/**
 * One result of an invoke job, written by EventWriter as one XML event.
 */
public class Event {

    private final String source;

    private final String sourcetype;

    private final String host;

    private final String data;

    private final String index;

    public Event(String source, String sourcetype, String host, String data, String index) {
        this.source = source;
        this.sourcetype = sourcetype;
        this.host = host;
        this.data = data;
        this.index = index;
    }

    public String getSource() {
        return source;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public String getHost() {
        return host;
    }

    public String getData() {
        return data;
    }

    public String getIndex() {
        return index;
    }
}
