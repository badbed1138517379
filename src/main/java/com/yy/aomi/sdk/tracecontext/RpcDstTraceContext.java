package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * The service that a call goes to, and its host and port.
 */
public class RpcDstTraceContext implements TraceContext {
    private final String dst;
    private final String host;
    private final int port;

    public RpcDstTraceContext(String dst, String host, int port) {
        this.dst = dst;
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return "dst=" + dst + "@" + host + ":" + port;
    }
}
