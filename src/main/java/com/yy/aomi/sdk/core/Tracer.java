package com.yy.aomi.sdk.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a trace for a call and writes it to the log when the call ends.
 */
public class Tracer {
    private static final Logger logger = LoggerFactory.getLogger(Tracer.class);

    /**
     * Null contexts are skipped.
     */
    public Trace start(String key, TraceContext... contexts) {
        Trace trace = new Trace(key);
        for (TraceContext context : contexts) {
            if (context != null) {
                trace.addContext(context);
            }
        }
        return trace;
    }

    /**
     * Does nothing for a null trace.
     */
    public void end(Trace trace) {
        if (trace != null) {
            logger.info("trace {} took {} ms {}", trace.key, System.currentTimeMillis() - trace.startMillis,
                    trace.contexts);
        }
    }
}
