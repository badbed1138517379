package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * An event that happened during a call, such as the class name of the exception it threw.
 */
public class RpcEventTraceContext implements TraceContext {
    private final String eventKey;

    public RpcEventTraceContext(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public String toString() {
        return "event=" + eventKey;
    }
}
