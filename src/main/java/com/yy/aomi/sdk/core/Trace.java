package com.yy.aomi.sdk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One traced call: its key, when it started and its contexts.
 */
public class Trace {
    final String key;
    final long startMillis = System.currentTimeMillis();
    final List<TraceContext> contexts = new ArrayList<>();

    Trace(String key) {
        this.key = key;
    }

    public void addContext(TraceContext context) {
        contexts.add(context);
    }
}
