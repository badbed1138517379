/*
 * Checks that each call made through Hello.Client leaves a trace line with the expected contexts
 * in the log, while the call's result or exception reaches the caller unchanged. Before each test,
 * System.err is swapped for an in-memory buffer, and assertTraced matches that buffer's text once
 * the call has returned; after each test the original stream is put back. The tests cover framed
 * and plain sockets, a failing call and a transport with no socket.
 */
package com.yy.aomi.sdk.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs under the weaver agent (see the surefire argLine) and reads each trace from the log.
 */
public class ThriftAjTest {
    /**
     * Saved at construction and restored after each test; JUnit makes a new instance per test, so
     * each test also starts with an empty log buffer.
     */
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void captureLog() {
        System.setErr(new PrintStream(log, true));
    }

    @After
    public void restoreLog() {
        System.setErr(stderr);
    }

    private static Hello.Client client(TTransport transport) throws Exception {
        transport.open();
        return new Hello.Client(new TBinaryProtocol(transport));
    }

    private void assertTraced(String contexts) {
        assertTrue(log.toString(), log.toString().matches(
                "(?s).*trace thrift:hello took \\d+ ms \\[" + Pattern.quote(contexts) + "\\]\\s*"));
    }

    @Test
    public void tracesFramedCallAndKeepsAnswer() throws Exception {
        int port = Hello.serve(new TFramedTransport.Factory());
        assertEquals("Hello, Ann", client(new TFramedTransport(new TSocket("127.0.0.1", port))).hello("Ann"));
        assertTraced("msg=thrift:hello, dst=Hello@127.0.0.1:" + port);
    }

    @Test
    public void failingCallRethrowsAndTracesEvent() throws Exception {
        int port = Hello.serve(new TFramedTransport.Factory());
        try {
            client(new TFramedTransport(new TSocket("127.0.0.1", port))).hello("");
            fail();
        } catch (TApplicationException e) {
            assertEquals("empty name", e.getMessage());
        }
        // The failing call adds an event context after the destination, named by the class of the
        // exception.
        assertTraced("msg=thrift:hello, dst=Hello@127.0.0.1:" + port + ", event=org.apache.thrift.TApplicationException");
    }

    @Test
    public void tracesPlainSocket() throws Exception {
        // A plain factory on the server side matches the unframed socket that the client uses.
        int port = Hello.serve(new TTransportFactory());
        assertEquals("Hello, Bob", client(new TSocket("127.0.0.1", port)).hello("Bob"));
        assertTraced("msg=thrift:hello, dst=Hello@127.0.0.1:" + port);
    }

    @Test
    public void callWithoutSocketHasNoDestination() throws Exception {
        // a memory buffer reads back what the client wrote, so the call answers with the name itself
        assertEquals("Ann", client(new TMemoryBuffer(64)).hello("Ann"));
        // With no socket in the transport, the expected trace holds only the message context.
        assertTraced("msg=thrift:hello");
    }
}
