package com.pelbetor.seattle.service.servicestation;

/**
 * Class to hold ServiceStation-unavailable exceptions, for example, if the
 * host or port did not respond.
 */
public class ServiceStationUnavailableException extends ServiceStationException
{
    /**
     * Constructor.
     * @param message The error message.
     */
    public ServiceStationUnavailableException(final String message)
    {
        // A subclass of ServiceStationException, so existing catch blocks for
        // ServiceStationException, such as those in ServiceRequest and ServiceRequestor, also
        // catch this type.
        super(message);
    }
    
    /**
     * Constructor.
     * @param throwable The throwable that causes this exception to be raised.
     */
    public ServiceStationUnavailableException(final Throwable throwable)
    {
        super(throwable);
    }
    
    /**
     * Constructor.
     * @param message The error message.
     * @param throwable The throwable that causes this exception to be raised.
     */
    public ServiceStationUnavailableException(final String message, final Throwable throwable)
    {
        super(message, throwable);
    }

}
