package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

/**
 * The called command and the kind of RPC, e.g. "thrift".
 */
public class RpcMsgTraceContext implements TraceContext {
    private final String cmd;
    private final String type;

    public RpcMsgTraceContext(String cmd, String type) {
        this.cmd = cmd;
        this.type = type;
    }

    /**
     * Type and command joined, e.g. "thrift:hello".
     */
    public String getKey() {
        return type + ":" + cmd;
    }

    @Override
    public String toString() {
        return "msg=" + getKey();
    }
}
