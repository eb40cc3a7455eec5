package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.PoolSettings;

/**
 * Oracle statement-cache options added to the common pool settings. Fields left unset keep the
 * Java defaults: both caching flags false and cache size 0.
 */
public class OraclePoolSettings extends PoolSettings
{
	/**
	 * Answers if implicit statement caching is enabled.
	 */
	private boolean	mImplicitCachingEnabled;
	
	/**
	 * Answers if explicit caching is enabled or not.
	 */
	private boolean	mExplicitCachingEnabled;
	
	/**
	 * Size of the SQL statement cache.
	 */
	private int		mStatementCacheSize;

	/**
	 * Creates a new Oracle pool settings object.
	 */
	public OraclePoolSettings()
	{
	}

	/** 
	 * Creates a new Oracle pool settings object using the properties
	 * as defined in the common pool settings object.
	 * 
	 * @param	inCommon	common pool settings to import specific settings
	 */
	public OraclePoolSettings(PoolSettings inCommon)
	{
		// Defaults are set first, then inCommon is passed to importSettings.
		this();
		importSettings(inCommon);
	}

	/**
	 * Sets implicit statement cache state.
	 * 
	 * @param	inState	set to <code>true</code> if implicit caching is enabled
	 * 			or <code>false</code> if it is not
	 * 
	 * @return	this object as a builder
	 */
	public OraclePoolSettings setImplicitCachingEnabled(boolean inState)
	{
		// Setters return this so calls can be chained, e.g. new
		// OraclePoolSettings().setImplicitCachingEnabled(true).setStatementCacheSize(50).
		this.mImplicitCachingEnabled = inState;
		return this;
	}

	/**
	 * Answers enablement state of implicit SQL statement cache.
	 * 
	 * @return	<code>true</code> if implicit caching is enabled; <code>false</code>
	 * 			otherwise
	 */
	public boolean getImplicitCachingEnabled()
	{
		return mImplicitCachingEnabled;
	}

	/**
	 * Sets explicit statement cache state.
	 * 
	 * @param	inState	set to <code>true</code> if explicit caching is enabled
	 * 			or <code>false</code> if it is not
	 * 
	 * @return	this object as a builder
	 */
	public OraclePoolSettings setExplicitCachingEnabled(boolean inState)
	{
		this.mExplicitCachingEnabled = inState;
		return this;
	}

	/**
	 * Answers enablement state of explicit SQL statement cache.
	 * 
	 * @return	<code>true</code> if explicit caching is enabled; <code>false</code>
	 * 			otherwise
	 */
	public boolean getExplicitCachingEnabled()
	{
		return mExplicitCachingEnabled;
	}

	/**
	 * Sets SQL statement cache size.
	 * 
	 * @param	inSize	size of the statement cache
	 * 
	 * @return	this object as a builder
	 */
	public OraclePoolSettings setStatementCacheSize(int inSize)
	{
		// The size is stored as given, with no range check here.
		this.mStatementCacheSize = inSize;
		return this;
	}

	/**
	 * Answers size of SQL statement cache.
	 * 
	 * @return	statement cache size
	 */
	public int getStatementCacheSize()
	{
		return mStatementCacheSize;
	}
}
