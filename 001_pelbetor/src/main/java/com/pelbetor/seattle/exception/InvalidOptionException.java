package com.pelbetor.seattle.exception;

/**
 * Thrown when an invalid option value has been specified.
 * 
 *
 */
public class InvalidOptionException extends RuntimeException {
	/**
	 * Create an InvalidOptionException with wrapping an existing Throwable.
	 * 
	 * @param cause - the Throwable that will be wrapped by this exception.
	 */
	public InvalidOptionException(Throwable cause) {
        // The message becomes cause.toString(), or null when the cause is null, as
        // RuntimeException(Throwable) sets it.
        super(cause);
    }

	/**
	 * Create an InvalidOptionException with the specified error message.
	 * 
	 * @param message - the error message for this exception.
	 */
    public InvalidOptionException(String message) {
        // Unchecked, so methods throwing it need not declare it.
        super(message);
    }

    /**
     * Create an InvalidOptionException with the specified error message and cause.
     * 
     * @param message - the error message for this exception.
     * @param cause - the Throwable that will be wrapped by this exception.
     */
    public InvalidOptionException(String message, Throwable cause) {
        // The message is kept as given and is not derived from the cause.
        super(message, cause);
    }
}
