package com.pelbetor.seattle.xml.setting;

/**
 * This exception indicates that a particular setting was not found.
 */
public class UnknownSettingException extends RuntimeException {
	/**
	 * Constructs a UnknownSettingException with a description as given.
	 */
	public UnknownSettingException(String description) {
		super(description);
	}

	/**
	 * Constructs a UnknownSettingException with a cause as given.
	 */
	public UnknownSettingException(Throwable e) {
		super(e);
	}

	/**
	 * Constructs a UnknownSettingException with a message and cause as
	 * given.
	 */
	public UnknownSettingException(String description, Throwable cause) {
		super(description, cause);
	}
}
