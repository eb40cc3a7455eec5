package com.pelbetor.seattle.service.servicestation;

/**
 * Class to hold exceptions from the ServiceStation.
 */
public class ServiceStationException extends RuntimeException
{
    /**
     * Constructor.
     * @param message The error message.
     */
    public ServiceStationException(final String message)
    {
        // Unchecked, because it extends RuntimeException. The throws clauses in this package
        // document it but are not required by the compiler.
        super(message);
    }
    
    /**
     * Constructor.
     * @param throwable The throwable that causes this exception to be raised.
     */
    public ServiceStationException(final Throwable throwable)
    {
        super(throwable);
    }
    
    /**
     * Constructor.
     * @param message The error message.
     * @param throwable The throwable that causes this exception to be raised.
     */
    public ServiceStationException(final String message, final Throwable throwable)
    {
        super(message, throwable);
    }

}
