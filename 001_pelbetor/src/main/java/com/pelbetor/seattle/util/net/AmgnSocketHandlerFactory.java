package com.pelbetor.seattle.util.net;

/**
 * Each thread in the AmgnSocketServer needs its own instance of the AmgnSocketHandler in
 * order to guarantee the AmgnSocketHandler doesn't have to worry about thread safety, per se.
 * So the AmgnSocketServer has to call this method to create instances of AmgnSocketHandler
 * for the threads created in the AmgnSocketServer object.
 *
 */
public interface AmgnSocketHandlerFactory {

    /**
     * Called once for each responder thread, and only that thread uses the returned handler.
     */
    public AmgnSocketHandler createSocketHandler();
}
