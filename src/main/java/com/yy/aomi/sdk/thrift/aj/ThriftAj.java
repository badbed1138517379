/*
 * Wraps each Iface method call made on a Thrift TServiceClient subclass in a trace. Before the
 * call proceeds, it builds a message context from the method name and, when the client's input
 * protocol ends in a socket, a destination context holding the service name, host and port. A
 * failure while building those contexts is logged, and the call still goes ahead. An exception
 * thrown by the call is turned into an event key, attached to the trace and rethrown, and the
 * trace is ended after every call.
 */
package com.yy.aomi.sdk.thrift.aj;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TraceContext;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.event.EventConverterHolder;
import com.yy.aomi.sdk.thrift.tracecontext.ThriftMsgTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcDstTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcEventTraceContext;

import java.lang.reflect.Field;
import java.net.Socket;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class ThriftAj {
    private static final Logger logger = LoggerFactory.getLogger(ThriftAj.class);

    /**
     * Read once when the class loads and shared by every advised call.
     */
    private static final Tracer tracer = TracerHolder.getTracer();

    @Around("execution(* *..Iface.*(..)) && within(org.apache.thrift.TServiceClient+) && target(client)")
    public Object aroundMethod(ProceedingJoinPoint thisJoinPoint, TServiceClient client) throws Throwable {
        // Declared outside both try blocks so the catch and finally can reach it; it stays null if
        // setup fails, and end is then given null.
        Trace trace = null;
        try {
            // This inner try keeps tracing errors, such as reflection failures, from stopping the
            // client call itself.
            try {
                String methodName = thisJoinPoint.getSignature().getName();

                //数据所属traceContextKey
                ThriftMsgTraceContext thriftMsgTraceContext = new ThriftMsgTraceContext(methodName);

                RpcDstTraceContext rpcDstTraceContext = null;

                if (client != null) {
                    // 获得iprot_ 成员变量并取到内部的Transport来判断
                    // org.apache.thrift.protocol.TProtocol.getTransport()
                    TProtocol protocol = null;
                    Class clientClazz = client.getClass();
                    // iprot_ may be declared on a superclass of the client's runtime class, so the
                    // lookup walks up the hierarchy.
                    Field iprotField = findIprotField(clientClazz);
                    if (iprotField != null) {
                        iprotField.setAccessible(true);
                        protocol = (TProtocol) iprotField.get(client);
                    }
                    if (protocol != null) {
                        TTransport transport = protocol.getTransport();
                        // A framed transport wraps the real transport, so its private transport_
                        // field is read to reach the socket underneath.
                        if (transport != null && transport instanceof TFramedTransport) {
                            // 取到底层真正的transport
                            Field transportField = TFramedTransport.class.getDeclaredField("transport_");
                            transportField.setAccessible(true);
                            transport = (TTransport) transportField.get(transport);
                        }
                        if (transport != null && transport instanceof TSocket) {
                            // 被调方地址
                            String host = "unknown host";
                            TSocket tSocket = (TSocket) transport;
                            Socket socket = tSocket.getSocket();
                            // A socket that is not connected reports no address, and "unknown
                            // host" is kept.
                            if (socket.getInetAddress() != null) {
                                host = socket.getInetAddress().getHostAddress();
                            }
                            int port = socket.getPort();

                            // 被调方信息
                            String clazzname = clientClazz.getName();
                            String dst = "Thrift";
                            // For example, com.foo.Calc$Client gives com.foo.Calc and then dst
                            // "Calc"; a name with no "$" after position 0 keeps "Thrift".
                            int dollarIndex = clazzname.indexOf("$");
                            if (dollarIndex > 0) {
                                String parentClassname = clazzname.substring(0, dollarIndex);
                                int dotIndex = parentClassname.lastIndexOf(".");
                                if (dotIndex >= 0) {
                                    dst = parentClassname.substring(dotIndex + 1, parentClassname.length());
                                } else {
                                    dst = parentClassname;
                                }
                            }

                            // This catches an empty name cut from the class name, e.g. "a.$Client"
                            // gives "a." and then "", which falls back to "Thrift".
                            if (dst == null || "".equals(dst.trim())) {
                                dst = "Thrift";
                            }

                            rpcDstTraceContext = new RpcDstTraceContext(dst, host, port);
                        }
                    }
                }

                // rpcDstTraceContext is still null here when no iprot_ field, protocol or socket
                // transport was found.
                trace = tracer.start(thriftMsgTraceContext.getKey(), thriftMsgTraceContext, rpcDstTraceContext);
            } catch (Throwable e) {
                logger.warn("Thrift sendBase beforeExec error", e);
            }

            return thisJoinPoint.proceed();
        } catch (Throwable e) {
            // With no trace, because setup failed or start returned null, the exception is only
            // rethrown.
            if (trace != null) {
                String eventKey = EventConverterHolder.toEvent(e);
                trace.addContext(new RpcEventTraceContext(eventKey));
            }

            throw e;
        } finally {
            // Runs after success and after failure alike, so every started trace is ended.
            tracer.end(trace);
        }
    }

    private Field findIprotField(Class clazz) {
        try {
            // The search stops at Object or at a missing superclass and returns null, and the
            // caller then skips the destination lookup.
            if (clazz == null || Object.class == clazz) {
                return null;
            }
            return clazz.getDeclaredField("iprot_");
        } catch (NoSuchFieldException e) {
            return findIprotField(clazz.getSuperclass());
        }
    }

    /**
     * AspectJ生成的代码
     */

    private static Throwable initFailureCause;
    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }
    /**
     * Throws NoAspectBoundException, carrying any exception caught in the static initializer, when
     * no instance was created.
     */
    public static ThriftAj aspectOf(){
        if(ajc$perSingletonInstance == null ){
            throw new NoAspectBoundException("com.yy.aomi.sdk.thrift.aj.ThriftAj", initFailureCause);
        }else{
            return ajc$perSingletonInstance;
        }
    }
    public static boolean hasAspect(){
        if(ajc$perSingletonInstance != null ){
            return true;
        }else {
            return false;
        }
    }
    private static void postClinit() {
        ajc$perSingletonInstance = new ThriftAj ();
    }
    public static ThriftAj ajc$perSingletonInstance;

}
