package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.io.SimpleTextInputProducer;
import com.pelbetor.seattle.util.io.TextInputProducer;
import com.pelbetor.seattle.util.io.ZeroTerminatedInputStream;
import com.pelbetor.seattle.util.net.AmgnSocketClient;
import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that uses an {@link AmgnSocketClient} to connect to a 
 * {@link ServiceStation} server.
 * The input is expected to be well formed XML in the ServiceStation DTD. The
 * client will not check the request before sending,
 * and will not validate the response, although it will check the returned
 * tags (recursively) to see if any is an error tag, in which case it will
 * throw a {@link NoRegisteredURLsException} if applicable, or a 
 * {@link ServiceStationException} otherwise.
 */
public class ServiceRequest
{
    /**
     * A list of all available connections to ServiceStations.
     */
    private List<ServiceStationConnection> mConnections = new ArrayList<ServiceStationConnection>();
    
    private static Debug debug = Debug.getInstance();

    /**
     * The timeout for waiting on the ServiceStation to respond, in seconds.
     */
    private int mTimeoutInSec = DEFAULT_TIMEOUT;
    
    /**
     * Default timeout in seconds. Default is 5 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 5;
    
    /**
     * Default constructor. Uses all known connections, as returned by
     * {@link ServiceStationConnection#getAllConnections()}.
     */
    public ServiceRequest()
    {
        // Connections are tried in list order by execute(). getAllConnections() puts the default
        // host first and the alternate second, so the alternate is contacted only after the
        // default has failed.
        mConnections.addAll(ServiceStationConnection.getAllConnections());
    }
    
    /**
     * Creates a request for only the specified connection.
     * @param connection the connection to use for this request
     */
    public ServiceRequest(ServiceStationConnection connection)
    {
        // Only this connection is ever tried. If it fails, execute() throws with no fallback host.
        mConnections.add(connection);
    }
    
    /**
     * Sets the socket timeout. Must be called before subsequent calls to execute()
     * to have any effect.
     * @param timeoutInSec seconds to wait for a connection before timing out
     * @return ServiceRequest self reference
     */
    public ServiceRequest setTimeoutInSec(int timeoutInSec)
    {
        // Read when each socket client is configured, so a new value applies from the next
        // execute() call on. No range check is made here.
        mTimeoutInSec = timeoutInSec;
        return this;
    }

    /**
     * Sends the specified request to each connection of this ServiceRequest
     * in turn until one succeeds. The request should be in ServiceStation
     * XML format. Blocks until a response is made, then returns the
     * that response.
     * @param request the request to send to the ServiceStation
     * @return the response from the ServiceStation in ServiceStation format
     * @throws NoRegisteredURLsException if there are no URLs are registered for the requested service
     * @throws ServiceStationException if no connection succeeded; the last failure is rethrown.
     */
    public synchronized XMLTag execute(final String request) 
        throws ServiceStationException
    {
        XMLTag ret = null;

        debug.msg("Sending XML:\n" + request);
        
        ServiceStationException exception = null;
        boolean success = false;
        
        // try all connections until one works, or we run out
        for (final ServiceStationConnection connection : mConnections)
        {
            // Reset for each attempt so that, when the loop ends, the flag describes only the last
            // connection tried.
            success = false;
            
            try
            {
                ret = execute(connection, new SimpleTextInputProducer(request));
                success = true;
            }
            catch (NoRegisteredURLsException e)
            {
                throw e;
            }
            catch (ServiceStationException e)
            {
                // Only the most recent failure is kept. Errors from earlier connections are
                // dropped.
                exception = e;
            }
            
            // Stop at the first connection whose response parsed and held no error tag.
            if (success) break;
        }
        
        if (!success)
        {
            // The caller sees the failure of the last connection tried, not the first.
            throw exception;
        }
        
        return ret;
    }
    
    /**
     * Creates and configures the socket client for this session.
     * @param host the ServiceStation host
     * @param port the ServiceStation port
     * @return the configured socket client
     */
    private AmgnSocketClient configureSocketClient(final String host, final int port)
    {
        AmgnSocketClient socketClient = new AmgnSocketClient(host, port);
        
        // The server side in ServiceStation.establishServerSocket() also turns compression off, so
        // both ends agree on the wire format.
        socketClient.setUseCompression(false);
        // 32 * 1024 = 32768 bytes for both the send and receive buffers.
        socketClient.setSendBufferSize(32 * 1024);
        socketClient.setReceiveBufferSize(32 * 1024);
        socketClient.setTimeoutInSec(mTimeoutInSec);
        
        return socketClient;
    }
    
    /**
     * Executes a request on a specific connection.
     * @param connection connection to use
     * @param request the request to send
     * @return the response from the ServiceStation
     * @throws ServiceStationException
     */
    private XMLTag execute(final ServiceStationConnection connection, final TextInputProducer request) 
        throws ServiceStationException
    {
        XMLTag ret = null;
        
        long time = 0;
        
        if (debug.isDebugOn())
        {
            // The start time is taken only with debug on. Otherwise time stays 0, and timingMsg is
            // skipped by the matching check below.
            time = System.currentTimeMillis();
        }
        
            // send the request
            
            try
            {
                AmgnSocketClient socketClient = configureSocketClient(connection.getHost(), connection.getPort());
                
                ZeroTerminatedInputStream is = new ZeroTerminatedInputStream(socketClient.send(request));
                ret = new XMLTag(is);
                
                // See if an error tag was returned
                checkForError(ret);
            }
            catch (NoRegisteredURLsException e)
            {
                // Rethrown unwrapped so callers can tell "nothing registered yet" apart from a
                // transport failure. The Throwable clause below would otherwise wrap it.
                throw e;
            }
            catch (Throwable e)
            {
                // Every other failure, including a parse error or an error tag found by
                // checkForError, becomes a ServiceStationException naming host:port. The public
                // execute() catches it and moves to the next connection.
                throw new ServiceStationException("Problem talking to ServiceStation at " + connection.getHost() + ":" + connection.getPort() + "!", e); 
            }
        
        if (debug.isDebugOn())
        {
            debug.timingMsg("", time);
        }

        return ret;
    }

    /**
     * Checks the given tag and its sub-tags for an error tag.
     * @param xml the xml to check for an error tag
     * @throws ServiceStationException if an error is present
     */
    private static void checkForError(final XMLTag xml)
    {
        // If the root tag is an error tag, throw an exception
        if (xml.getTagName().equalsIgnoreCase(ServiceStationXML.ERROR_TAG.name()))
        {
            // The content decides the exception type. A NoRegisteredURLsException class-name
            // prefix, or the "No URLs currently registered" phrase, selects the ignorable
            // exception.
            String unescapedContent = xml.getUnescapedContent();
            
            // If no URLs registered for service yet, throw a NoRegisteredURLsException
            // so clients can ignore the error if desired
            if (unescapedContent.startsWith(NoRegisteredURLsException.class.getName()) ||
                unescapedContent.indexOf("No URLs currently registered") >= 0)
            {
                // Splits on the first colon only and keeps the rest, leading space included. For
                // example, "pkg.NoRegisteredURLsException: none for foo" gives " none for foo".
                // Without a colon the whole content is kept.
                String[] parts = xml.getUnescapedContent().split("\\:", 2);
                String msg = parts.length > 1 ? parts[1] : parts[0];
                throw new NoRegisteredURLsException(msg);
            }
            else
            {
                throw new ServiceStationException(xml.getUnescapedContent());
            }
        }
        else
        {
            // A null sub-tag list marks a leaf, and the recursion stops there.
            List<XMLTag> subTags = xml.getSubTags();

            if (subTags != null)
            {
                for (XMLTag sub : subTags)
                {
                    // Depth-first in document order, so the first error tag met is the one thrown.
                    checkForError(sub);
                }
            }
        }
    }
}
