/*
 * Runs the socket client and server against each other on a local port. startServer() runs a
 * server whose handler replies with the upper-cased request, and send() pushes one text through a
 * client and reads back the whole reply. One test checks a compressed round trip. The other checks
 * that a client whose first send timed out on a port with no listener can send again once a server
 * is up on that port.
 */
package com.pelbetor.seattle.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.io.SimpleTextInputProducer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.Test;

public class SocketTest
{
    private static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port; after close(), getLocalPort() still gives the
        // port the socket was bound to.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** Upper-cases each request. */
    private static AmgnSocketServer startServer(int port, boolean compress)
    {
        AmgnSocketServer server = new AmgnSocketServer(port, new AmgnSocketHandlerFactory() {
            public AmgnSocketHandler createSocketHandler() {
                return new AmgnSocketHandler() {
                    public com.pelbetor.seattle.util.io.InputProducer processRequest(InputStream in) {
                        // The "\\A" delimiter matches only at the start of input, so next()
                        // returns the whole request as one token.
                        return new SimpleTextInputProducer(new Scanner(in).useDelimiter("\\A").next().toUpperCase());
                    }
                };
            }
        });
        // requestAndReply turns compression on for the server and for its client alike.
        server.setUseCompression(compress);
        server.start();
        return server;
    }

    private static String send(AmgnSocketClient client, String text) throws Exception
    {
        InputStream in = client.send(new SimpleTextInputProducer(text));
        try {
            return new Scanner(in).useDelimiter("\\A").next();
        } finally {
            // Closing in finally frees the reply stream even when reading it throws.
            in.close();
        }
    }

    /** A compressed request and reply between the server and the client. */
    @Test
    public void requestAndReply() throws Exception
    {
        int port = freePort();
        AmgnSocketServer server = startServer(port, true);
        try {
            AmgnSocketClient client = new AmgnSocketClient("localhost", port);
            client.setUseCompression(true);
            assertEquals("HELLO SOCKET", send(client, "hello socket"));
        } finally {
            server.shutdown();
        }
    }

    /** After a send that timed out, a later send to a server that has come up succeeds, with no late interrupt. */
    @Test
    public void sendAfterTimeout() throws Exception
    {
        int port = freePort();
        AmgnSocketClient client = new AmgnSocketClient("localhost", port);
        client.setTimeoutInSec(1);
        // Nothing listens on the port yet, so this send is expected to end in a RuntimeIOException
        // after the one-second timeout.
        try { send(client, "x"); fail(); } catch (RuntimeIOException e) { }
        // The first connector gives up meanwhile; it must not interrupt this thread any more.
        Thread.sleep(2500);
        AmgnSocketServer server = startServer(port, false);
        try {
            assertEquals("AGAIN", send(client, "again"));
        } finally {
            server.shutdown();
        }
    }
}
