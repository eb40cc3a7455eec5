/*
 * Holds the settings for one connection pool as plain fields, with chainable setters that return
 * this. None of the setters check ranges or the relation between values, so, for example, a
 * minimum of 20 with a maximum of 10 is stored as given. importSettings overwrites every instance
 * field of this object from another one. The static default availability timeout is shared by all
 * instances but is only read when an instance is built.
 */
package com.pelbetor.seattle.rdb;

public class PoolSettings {
	private int mMinConnections = 0;
	private int mMaxConnections = 10;
	/**
	 * Copied from the static default when the object is created, so changing that default later
	 * does not change existing instances.
	 */
	private int mConnectionAvailabilityTimeoutInSeconds = sDefaultConnectionAvailabilityTimeoutInSeconds;
	private String mSessionInitializationSQL;
	private int mMaxIdleTimeInSecs = 300;
	private int mReaperFrequencyInSecs = 120;
	/**
	 * Fixed at construction from ImnxRDBConnection's default login timeout.
	 */
	private int mLoginTimeout = ImnxRDBConnection.getDefaultLoginTimeoutInSeconds();
	private boolean mCheckConnectionOnStatementCreation = true;
	private boolean mLeakTracking = false;
	/**
	 * Shared by every PoolSettings and starts at 15 seconds. It is initialised before any instance
	 * exists, so the field above can read it.
	 */
	private static int sDefaultConnectionAvailabilityTimeoutInSeconds = 15;

	/**
	 * Copies all nine instance fields, overwriting whatever was set here. The static default is
	 * left alone.
	 */
	protected void importSettings(PoolSettings other) {
		mMinConnections = other.mMinConnections;
		mMaxConnections = other.mMaxConnections;
		mConnectionAvailabilityTimeoutInSeconds = other.mConnectionAvailabilityTimeoutInSeconds;
		mSessionInitializationSQL = other.mSessionInitializationSQL;
		mMaxIdleTimeInSecs = other.mMaxIdleTimeInSecs;
		mReaperFrequencyInSecs = other.mReaperFrequencyInSecs;
		mLoginTimeout = other.mLoginTimeout;
		mCheckConnectionOnStatementCreation = other.mCheckConnectionOnStatementCreation;
		mLeakTracking = other.mLeakTracking;
	}

	public PoolSettings setMinConnections(int input) {
		mMinConnections = input;
		return this;
	}

	public int getMinConnections() {
		return mMinConnections;
	}

	public PoolSettings setMaxConnections(int input) {
		mMaxConnections = input;
		return this;
	}

	public int getMaxConnections() {
		return mMaxConnections;
	}

	/**
	 * Only PoolSettings created after this call pick up the new value.
	 */
	public static void setDefaultConnectionAvailabilityTimeoutSec(int setting) {
		sDefaultConnectionAvailabilityTimeoutInSeconds = setting;
	}

	public static int getDefaultConnectionAvailabilityTimeoutSec() {
		return sDefaultConnectionAvailabilityTimeoutInSeconds;
	}

	public PoolSettings setLoginTimeout(int input) {
		mLoginTimeout = input;
		return this;
	}

	public int getLoginTimeout() {
		return mLoginTimeout;
	}

	public PoolSettings setConnectionAvailabilityTimeoutSec(int input) {
		mConnectionAvailabilityTimeoutInSeconds = input;
		return this;
	}

	public int getConnectionAvailabilityTimeoutSec() {
		return mConnectionAvailabilityTimeoutInSeconds;
	}

	public PoolSettings setMaxIdleTimeInSecs(int input) {
		mMaxIdleTimeInSecs = input;
		return this;
	}

	public int getMaxIdleTimeInSecs() {
		return mMaxIdleTimeInSecs;
	}

	public PoolSettings setReaperFrequencyInSecs(int input) {
		mReaperFrequencyInSecs = input;
		return this;
	}

	public int getReaperFrequencyInSecs() {
		return mReaperFrequencyInSecs;
	}

	public PoolSettings setCheckConnectionOnStatementCreation(boolean checkConnectionOnStatementCreation) {
		mCheckConnectionOnStatementCreation = checkConnectionOnStatementCreation;
		return this;
	}

	public boolean checkConnectionOnStatementCreation() {
		return mCheckConnectionOnStatementCreation;
	}

	public PoolSettings setLeakDetection(boolean leakTracking) {
		mLeakTracking = leakTracking;
		return this;
	}

	/**
	 * Returns the flag set by setLeakDetection.
	 */
	public boolean checkForLeaks() {
		return mLeakTracking;
	}

	public PoolSettings setSessionInitSQL(String settings) {
		mSessionInitializationSQL = settings;
		return this;
	}

	public String getSessionInitSQL() {
		return mSessionInitializationSQL;
	}

}
