package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.util.io.InputProducer;

import java.io.InputStream;

/**
 * The AmgnSocketHandler is used by a Socket server to handle incoming requests.
 * The AmgnSocketServer implementation of this will call processRequest() so the person
 * implementing it only needs to provide the processing code. The person implementing
 * the AmgnSocketHandler itself doesn't have to worry about creating a server.
 *
 */
public interface AmgnSocketHandler {

    /**
     * The AmgnSocketServer will call this method once it receives an incoming request.
     * @param in Contains the data that the request sent over the socket connection.
     * @return The data that will be returned in the response.
     */
    public InputProducer processRequest(InputStream in);
}
