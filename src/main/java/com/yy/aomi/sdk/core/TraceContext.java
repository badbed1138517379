package com.yy.aomi.sdk.core;

/**
 * The type of every context that a trace holds.
 */
public interface TraceContext {
}
