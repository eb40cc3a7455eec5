package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.AmgnQueue;
import com.pelbetor.seattle.util.BlockingQueue;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.io.InputProducer;
import com.pelbetor.seattle.util.io.NoCloseBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A generic Socket server. The developer using this class needs to provide an AmgnSocketHandler
 * instance that handle the request bytes received by this server. One AmgnSocketHandler instance
 * will be created for each thread that handles requests.
 *
 */
public class AmgnSocketServer {

    private ServerSocket mServerSocket;

    private int mPort;
    private int mResponderPoolSize = 1;
    private AmgnSocketHandlerFactory mHandlerFactory;
    private int mReceptionistThreadPriority = RECEPTOINIST_THREAD_PRIORITY;
    private int mResponderThreadPriority = RESPONDER_THREAD_PRIORITY;
    private volatile boolean mAlive = true;

    // This is a blocking queue because the responder threads wait for queue entries.
    // Once a Socket is added to the queue, one of the SocketResponder threads
    // will handle that Socket and pull it from the queue.
    private AmgnQueue<Socket> mIncomingRequests = new BlockingQueue<Socket>();

    private Throwable mException;

    private boolean mUseCompression = false;

    /**
     * Up to 400 incoming connections can wait before accept() takes them.
     */
    private static int SOCKET_BACKLOG = 400;
    private static int RECEPTOINIST_THREAD_PRIORITY = 9;
    private static int RESPONDER_THREAD_PRIORITY = 8;

    private static Debug debug = Debug.getInstance();


    public AmgnSocketServer(int port, AmgnSocketHandlerFactory handlerFactory) {
        mPort = port;
        mHandlerFactory = handlerFactory;
    }

    /**
     * Sets the number of threads that will be trying to handle requests on this machine.
     * @param poolSize
     */
    public void setResponderPoolSize(int poolSize) {
        // Read only by start(), so a change made after start() has no effect.
        mResponderPoolSize = poolSize;
    }

    public void setUseCompression(boolean use) {
        mUseCompression = use;
    }

    /**
     * One receptionist thread accepts connections and queues them, and mResponderPoolSize
     * responder threads take them off the queue. Each handler is created on this thread, in the
     * SocketResponder constructor.
     */
    public void start() {
        mServerSocket = establishServerSocket();

        Thread receptionistThread = new Thread(new SocketReceptionist(mServerSocket));
        receptionistThread.setPriority(mReceptionistThreadPriority);
        receptionistThread.start();

        for (int i = 0; i < mResponderPoolSize; i++) {
            Thread responderThread = new Thread(new SocketResponder());
            responderThread.setPriority(mResponderThreadPriority);
            responderThread.start();
        }
    }

    /**
     * mAlive is cleared before the close, so the accept() failure the close causes is not recorded
     * as an error.
     */
    public void shutdown() {
        mAlive = false;
        try {
            // The SocketReceptionist should be blocking on the accept(), so closing the
            // server socket makes accept() throw an exception, which ends its loop.
            mServerSocket.close();
        }
        catch (IOException ioExc) {
            throw new RuntimeIOException("Problem shutting down listener on port " + mPort, ioExc);
        }
    }

    private ServerSocket establishServerSocket() {
        ServerSocket serverSocket = null;

        try {
            serverSocket = new ServerSocket(mPort, SOCKET_BACKLOG);
        }
        catch(IOException initException) {
            throw new RuntimeIOException("Couldn't establish listener on port " + mPort,
                                         initException);
        }

        return serverSocket;
    }

    /**
     * Keeps only the latest failure and prints it. The thread's loop keeps running afterwards.
     */
    private void setException(Throwable exc) {
        mException = exc;
        mException.printStackTrace();
    }

    private class SocketReceptionist implements Runnable {

        private ServerSocket mServerSocket = null;

        public SocketReceptionist(ServerSocket serverSocket) {
            mServerSocket = serverSocket;
        }

        public void run() {
            while (mAlive) {
                try {
                    Socket request = mServerSocket.accept();
                    mIncomingRequests.enqueue(request);
                }
                catch (Exception exc) {
                    // Don't set the exception if the server has been shutdown
                    // since closing the server socket throws an exception because
                    // the accept method in this run method gets interrupted.
                    if (mAlive) {
                        setException(exc);
                    }
                }
            }
        }
    }

    private class SocketResponder implements Runnable {

        private AmgnSocketHandler mHandler;

        public SocketResponder() {
            mHandler = mHandlerFactory.createSocketHandler();
        }

        public void run() {
            while (mAlive) {
                Socket currentRequest = null;
                try {
                    // Waits for the receptionist to queue a socket. A null result is skipped.
                    currentRequest = mIncomingRequests.dequeueNext();
                    if (currentRequest != null) {
                        InputStream in = wrapInputStream(currentRequest.getInputStream());

                        debug.msg("Processing request from " +
                                currentRequest.getInetAddress().getHostName() + "...");
                        InputProducer result = mHandler.processRequest(in);
                        debug.msg("Done processing request from " +
                                currentRequest.getInetAddress().getHostName());

                        // The stream comes from wrapInputStream as a NoCloseBufferedInputStream,
                        // so the reply is still written to the socket after this close.
                        in.close();

                        OutputStream out = currentRequest.getOutputStream();

                        if (mUseCompression) {
                            debug.msg("Using GZIP compression on reply message.");
                            out = new GZIPOutputStream(out);
                        }

                        result.writeToTarget(out);

                        // finish() writes the GZIP trailer without closing the socket's output
                        // stream.
                        if (out instanceof GZIPOutputStream) {
                            ((GZIPOutputStream) out).finish();
                        }

                        // The half-close marks the end of the reply for a client reading to end of
                        // stream.
                        currentRequest.shutdownOutput();
                        currentRequest.close();
                    }
                }
                catch (Exception exc) {
                    if (mAlive) {
                        setException(exc);
                    }
                }
                finally {
                    if (currentRequest != null) {
                        try {
                            currentRequest.close();
                        }
                        catch (IOException closeExc) {
                            // Nothing more can be done with this connection.
                        }
                    }
                }
            }
        }
    }

    /**
     * Decompresses underneath the buffer, mirroring the client, which compresses on top of its
     * buffered stream.
     */
    private InputStream wrapInputStream(InputStream in) throws IOException {
        if (mUseCompression) {
            in = new GZIPInputStream(in);
        }

        return new NoCloseBufferedInputStream(in);
    }
}
