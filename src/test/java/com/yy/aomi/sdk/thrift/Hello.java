/*
 * Greets names over the Thrift binary protocol between a hand-written client and a processor run
 * by a simple server on a loopback socket. serve starts the server on a background thread and
 * returns its port. A caller then opens a transport with the same framing to that port and wraps
 * it in Client, whose hello writes one call and reads back either the greeting or an application
 * exception. main chains these steps for each command-line argument.
 */
package com.yy.aomi.sdk.thrift;

import java.net.InetSocketAddress;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;

/**
 * A Thrift service written by hand in the shape of generated code, with a loopback server, to be
 * run under the AspectJ weaver: main greets each name given on the command line.
 */
public class Hello {

    public interface Iface {
        String hello(String name) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {
        public Client(TProtocol prot) {
            super(prot);
        }

        @Override
        public String hello(String name) throws TException {
            // The name is written as a bare string rather than an argument struct, which is
            // exactly what PROCESSOR reads; the pre-incremented seqid_ makes the first call carry
            // 1.
            oprot_.writeMessageBegin(new TMessage("hello", TMessageType.CALL, ++seqid_));
            oprot_.writeString(name);
            oprot_.writeMessageEnd();
            // Flushing sends the call; with framed transport nothing goes out until this point.
            oprot_.getTransport().flush();
            TMessage reply = iprot_.readMessageBegin();
            // An exception reply carries a TApplicationException instead of a string, so it is
            // read whole and the message is finished before throwing, leaving the input ready for
            // a later call.
            if (reply.type == TMessageType.EXCEPTION) {
                TApplicationException e = TApplicationException.readFrom(iprot_);
                iprot_.readMessageEnd();
                throw e;
            }
            String answer = iprot_.readString();
            iprot_.readMessageEnd();
            return answer;
        }
    }

    /**
     * Answers each call with a greeting, or with an exception for an empty or blank name.
     */
    static final TProcessor PROCESSOR = (in, out) -> {
        TMessage call = in.readMessageBegin();
        String name = in.readString();
        in.readMessageEnd();
        // Blank means empty after trimming, so both "" and "  " get the "empty name" exception,
        // while " x" is answered with "Hello,  x".
        if (name.trim().isEmpty()) {
            // The reply reuses the call's name and seqid so that the client reads an answer to its
            // own call.
            out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
            new TApplicationException("empty name").write(out);
        } else {
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeString("Hello, " + name);
        }
        out.writeMessageEnd();
        out.getTransport().flush();
    };

    /**
     * Starts a server on a free loopback port in the background and returns the port.
     */
    static int serve(TTransportFactory framing) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound socket at the
        // end.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TSimpleServer server = new TSimpleServer(
                new TSimpleServer.Args(socket).processor(PROCESSOR).transportFactory(framing));
        Thread thread = new Thread(server::serve);
        // A daemon thread keeps the endless serve loop from holding the JVM open after main or a
        // test finishes.
        thread.setDaemon(true);
        thread.start();
        return socket.getServerSocket().getLocalPort();
    }

    public static void main(String[] names) throws Exception {
        // The client wraps its socket in framed transport to match the framed factory given to
        // serve.
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", serve(new TFramedTransport.Factory())));
        transport.open();
        Client client = new Client(new TBinaryProtocol(transport));
        for (String name : names) {
            try {
                System.out.println(client.hello(name));
            } catch (TApplicationException e) {
                System.out.println(e);
            }
        }
        transport.close();
    }
}
