package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.io.NoCloseBufferedOutputStream;
import com.pelbetor.seattle.util.io.TextInputProducer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each send uses its own connection. It writes the request, half-closes the socket, then returns a
 * stream over the reply. Compression must match the server's setting, because it applies in both
 * directions.
 */
public class AmgnSocketClient {

    private String mHost;
    private int mPort;
    private boolean mUseCompression = false;
    private Integer mTimeoutSec;
    private int mSendBufferSize = 16384;
    private int mReceiveBufferSize = 16384;

    private static Debug debug = Debug.getInstance();


    public AmgnSocketClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setSendBufferSize(int size) {
        mSendBufferSize = size;
    }

    public void setReceiveBufferSize(int size) {
        mReceiveBufferSize = size;
    }

    public void setUseCompression(boolean use) {
        mUseCompression = use;
    }

    public void setTimeoutInSec(int timeoutInSec) {
        mTimeoutSec = timeoutInSec;
    }

    /**
     * With a timeout, connecting runs on a second thread while this thread sleeps for the whole
     * timeout. The connector interrupts that sleep once it connects or gives up. Without a
     * timeout, connecting runs here with bounded retries.
     */
    public InputStream send(TextInputProducer producer) throws IOException {
        long start = System.currentTimeMillis();

        Socket socket;

        if (mTimeoutSec != null) {
            Connector connector = new Connector(Thread.currentThread());
            Thread connectorThread = new Thread(connector);
            connectorThread.start();

            ThreadUtil.sleep(mTimeoutSec * TimeSpan.SECOND.getMilliseconds());

            // Set by the connector thread when establishSocket gave up before the timeout ran out.
            if (connector.mException != null) {
                throw connector.mException;
            }

            socket = connector.getSocket();

            // Still no socket after the sleep means the timeout elapsed first.
            if (null == socket) {
                // The connector is given up on: it must not interrupt this thread later, while it
                // waits on another request, and an interrupt that came meanwhile is cleared.
                connector.mParentThread = null;
                Thread.interrupted();
                connectorThread.interrupt();
                throw new RuntimeIOException("Attempt to establish a socket connection to port " +
                        mPort + " of " + mHost + " timed out after " + mTimeoutSec + " seconds!");
            }
        }
        else {
            socket = establishSocket();
        }

        InputStream in;
        try {
            OutputStream out = new NoCloseBufferedOutputStream(socket.getOutputStream());

            // GZIP wraps outside the buffer, so compressed bytes are buffered. Closing the GZIP stream
            // writes its trailer.
            if (mUseCompression) {
                debug.msg("Using GZIP compression on sent message.");
                out = new GZIPOutputStream(out);
            }

            debug.msg("Writing message to the socket...");
            producer.writeToTarget(out);

            // Closing the output stream here doesn't close the socket
            // since NoCloseBufferedOutputStream doesn't pass the close on.
            out.close();

            // The half-close tells the server the request is complete, while the input side stays open
            // for the reply.
            socket.shutdownOutput();

            in = new SocketReponseStream(socket);

            if (mUseCompression) {
                in = new GZIPInputStream(in);
            }
        }
        catch (IOException exc) {
            try {
                socket.close();
            }
            catch (IOException closeExc) {
                exc.addSuppressed(closeExc);
            }
            throw exc;
        }

        if (debug.isDebugOn()) {
            debug.timingMsg("Request to socket server", start);
        }

        return in;
    }

    /**
     * Pauses grow by one second per failure: 1 s, 2 s, 3 s, and so on. Without a timeout it throws
     * on the sixth failed attempt, after 1+2+3+4+5 = 15 s of pauses. With a timeout it throws on
     * the first failure after the timeout has passed. An unknown host fails at once.
     */
    private Socket establishSocket() {
        long start = System.currentTimeMillis();
        Socket socket = null;
        boolean notYetConnected = true;
        int triedConnections = 1;

        while (notYetConnected) {
            try {
                socket = new Socket(mHost, mPort);
                socket.setSendBufferSize(mSendBufferSize);
                socket.setReceiveBufferSize(mReceiveBufferSize);
                notYetConnected = false;
            }
            catch (UnknownHostException uhExc) {
                throw new RuntimeIOException("Problem establishing socket client!", uhExc);
            }
            catch (IOException ioExc) {
                if ((mTimeoutSec != null && System.currentTimeMillis() - start >
                        mTimeoutSec * TimeSpan.SECOND.getMilliseconds()) ||
                        (null == mTimeoutSec && triedConnections > 5)) {
                    throw new RuntimeIOException("Couldn't connect to port " + mPort +
                            " of " + mHost, ioExc);
                }

                // Wait and then try to connect again.
                ThreadUtil.sleep(1000 * triedConnections++);
            }
        }

        return socket;
    }

    // Having this class wrap the Socket means we don't have to hold a reference to the
    // socket anywhere in order to be able to close it later.
    private class SocketReponseStream extends BufferedInputStream {
        private Socket mSocket;

        public SocketReponseStream(Socket socket) throws IOException {
            super(socket.getInputStream());
            mSocket = socket;
        }

        public void close() throws IOException {
            super.close(); // Closes the BufferedInputStream in this object

            mSocket.close();
        }
    }

    /**
     * Runs establishSocket on its own thread and interrupts the waiting thread when finished,
     * whether or not it connected, unless that thread has given up on it.
     */
    private class Connector implements Runnable {

        private Socket mSocket;
        private volatile Thread mParentThread;
        private volatile RuntimeIOException mException;

        public Connector(Thread parentThread) {
            mParentThread = parentThread;
        }

        /**
         * Null when no socket was made in time. The connector then no longer wakes the waiting
         * thread, and closes a socket it makes later.
         */
        public synchronized Socket getSocket() {
            if (mSocket == null) {
                mParentThread = null;
            }
            return mSocket;
        }

        public Throwable getException() {
            return mException;
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = establishSocket();
            }
            catch (RuntimeIOException exc) {
                // Consume the exception and set the member variable so that the reference
                // to the exception will be available to the main thread. Otherwise consuming
                // the exception would cause that exception to be ignored.
                mException = exc;
            }

            // The socket connection has been attempted and either the connection was made
            // or an exception was thrown, so let the main thread wake up.
            Thread parent;
            synchronized (this) {
                mSocket = socket;
                parent = mParentThread;
            }
            if (parent != null) {
                parent.interrupt();
            }
            else if (socket != null) {
                // The waiting thread gave up, so nothing else will close this socket.
                try {
                    socket.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }
}
