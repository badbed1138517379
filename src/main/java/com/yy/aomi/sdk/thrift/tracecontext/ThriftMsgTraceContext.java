/*
 * Tags an RPC message context with the label "thrift" alongside the given command.
 */
package com.yy.aomi.sdk.thrift.tracecontext;

import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;

public class ThriftMsgTraceContext extends RpcMsgTraceContext {

    public ThriftMsgTraceContext(String cmd) {
        super(cmd, "thrift");
    }
}
