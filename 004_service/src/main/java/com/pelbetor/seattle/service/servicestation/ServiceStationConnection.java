package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about the connection to the 
 * {@link ServiceStation} that individual service request clients 
 * should use to talk to it.
 */
public class ServiceStationConnection
{
    /**
     * Default listen port of the ServiceStation.
     */
    public static final int DEFAULT_PORT = 6969;
    
    /**
     * Default host of the ServiceStation server.
     */ 
    public static final String DEFAULT_HOST = "primary-host.example";
    
    /**
     * Alternate listen port of the ServiceStation.
     */
    public static final int ALTERNATE_PORT = 6969;
    
    /**
     * Alternate host of the ServiceStation server.
     */ 
    public static final String ALTERNATE_HOST = "secondary-host.example";
    
    /**
     * System properties that, when set, replace the default and alternate host and port, so that
     * clients can be pointed at a ServiceStation on this machine. The alternate properties, when
     * set, replace the alternate host and port alone.
     */
    public static final String HOST_PROPERTY = "servicestation.host";
    public static final String PORT_PROPERTY = "servicestation.port";
    public static final String ALTERNATE_HOST_PROPERTY = "servicestation.alternate.host";
    public static final String ALTERNATE_PORT_PROPERTY = "servicestation.alternate.port";

    private String mHost;
    private int mPort;
    
    private static Debug debug = Debug.getInstance();
    
    /**
     * Create the instance using the default host and port.
     */
    public ServiceStationConnection() throws ServiceStationException
    {
        this(getDefaultHost(), getDefaultPort());
    }
    
    /**
     * Creates an instance using the specified host and port.
     * @param host The host where the ServiceStation is running
     * @param port The listen port of the ServiceStation we are connecting to
     */
    public ServiceStationConnection(String host, int port) throws ServiceStationException
    {
        // Host and port are stored as given, without validation.
        mPort = port;
        mHost = host;
    }
    
    /**
     * Gets all known connections to ServiceStations.
     * @return a list of all known connections
     */
    public static List<ServiceStationConnection> getAllConnections()
    {
        // A new list of new objects on every call, so callers may change it without affecting
        // others.
        List<ServiceStationConnection> connections = new ArrayList<ServiceStationConnection>();
        
        // default connection added first, alt connection second
        connections.add(new ServiceStationConnection(getDefaultHost(), getDefaultPort()));
        // ALTERNATE_PORT equals DEFAULT_PORT, so the two entries differ only by host.
        connections.add(new ServiceStationConnection(getAlternateHost(), getAlternatePort()));
        
        return connections;
    }
    
    /**
     * @return The servicestation.port system property, else the default
     *         {@link ServiceStationConnection#DEFAULT_PORT} value.
     */
    public static int getDefaultPort()
    {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }
    
    /**
     * @return The servicestation.host system property, else the default
     *         {@link ServiceStationConnection#DEFAULT_HOST} value.
     */
    public static String getDefaultHost()
    {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }
    
    /**
     * @return The servicestation.alternate.port system property, else servicestation.port,
     *         else the alternate {@link ServiceStationConnection#ALTERNATE_PORT} value.
     */
    public static int getAlternatePort()
    {
        return Integer.getInteger(ALTERNATE_PORT_PROPERTY, Integer.getInteger(PORT_PROPERTY, ALTERNATE_PORT));
    }
    
    /**
     * @return The servicestation.alternate.host system property, else servicestation.host,
     *         else the alternate {@link ServiceStationConnection#ALTERNATE_HOST} value.
     */
    public static String getAlternateHost()
    {
        return System.getProperty(ALTERNATE_HOST_PROPERTY, System.getProperty(HOST_PROPERTY, ALTERNATE_HOST));
    }

    /**
     * @return The current listen port of this connection. 
     */
    public int getPort()
    {
        return mPort;
    }
    
    /**
     * @return The current host for this connection.
     */
    public String getHost()
    {
        return mHost;
    }
}
