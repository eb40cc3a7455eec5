/*
 * Collects the filters for a usage query through setters that return this, so calls can be
 * chained. The filters are apps, date range, server hosts, selector, page-hit parameter name and
 * value, bin size, a user-data flag and extra WHERE clauses. Nothing is checked or defaulted: a
 * filter that was never set reads back as null, or false for the user flag.
 */
package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.rdb.sqlclause.SQLClauseList;
import com.pelbetor.seattle.rdb.sqlclause.WhereClause;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;

public class UsageRequestCriteria 
{
	// ........................................
	//               Fields
	// ........................................
	private Collection<App> mApps;
	private DateRange mDateRange;
	private Collection<String> mServerHosts;
  private AppUsageSelector mSelector;
  private boolean mPopulateUser;
  private String mPageHitParamName;
  private String mPageHitParamValue;
  private TimeSpan mBinSize;
   // additional where clauses, which may not be known at compile time
 private SQLClauseList mAdditionalWhereClauses;

	// ........................................
	//               Methods
	// ........................................

	public UsageRequestCriteria setApps( Collection<App> apps )
	{
	    // Keeps the caller's collection itself, so later changes to it show through getApps.
	    mApps = apps;
	    
		return this;	
	}
	
	/**
	 * Copies the array into a new list. A null array leaves the apps null, while an empty array
	 * gives an empty list.
	 */
	public UsageRequestCriteria setApps( App apps[] )
	{
	    mApps = null;
	    
	    if ( apps != null )
	    {
	        mApps = new ArrayList<App>( apps.length );
	        for ( App app : apps )
	        {
	            mApps.add( app );
	        }
	    }
	    
		return this;	
	}
	
    /**
     * Always replaces the apps with a fresh list that holds app, or nothing when app is null, so a
     * null app yields an empty list rather than null.
     */
    public UsageRequestCriteria setApp( App app )
    {
        mApps = new ArrayList<App>();
        if ( app != null ) mApps.add( app );
        
        return this;
    }

	public Collection<App> getApps()
	{
		return mApps;	
	}
	
	
	public UsageRequestCriteria setDateRange( DateRange dateRange )
	{
	    mDateRange = dateRange;
	    
		return this;	
	}
	
	public DateRange getDateRange()
	{
		return mDateRange;	
	}
	
	
	public UsageRequestCriteria setServerHosts( Collection<String> serverHosts )
	{
	    mServerHosts = serverHosts;
	    
		return this;	
	}
	
	public Collection<String> getServerHosts()
	{
		return mServerHosts;	
	}

	
	public UsageRequestCriteria setSelector( AppUsageSelector selector )
	{
	    mSelector = selector;
	    
		return this;	
	}
	
	public AppUsageSelector getSelector()
	{
		return mSelector;	
	}

	
	public UsageRequestCriteria setPageHitParamName( String name )
	{
	    mPageHitParamName = name;
	    
		return this;	
	}
	
	public String getPageHitParamName()
	{
		return mPageHitParamName;	
	}
	
	
	public UsageRequestCriteria setPageHitParamValue( String value )
	{
	    mPageHitParamValue = value;
	    
		return this;	
	}
	
	public String getPageHitParamValue()
	{
		return mPageHitParamValue;	
	}
	
	public UsageRequestCriteria setPopulateUserInfo( boolean userInfo )
	{
	    mPopulateUser = userInfo;
	    
		return this;	
	}
        
	public boolean getPopulateUserInfo()
	{
		return mPopulateUser;	
	}
  

    public UsageRequestCriteria setBinSize( TimeSpan binSize )
    {
        mBinSize = binSize;

        return this;
    }

    public TimeSpan getBinSize()
    {
        return mBinSize;
    }

    /**
     * Creates the clause list on first use, so getAdditionalWhereClauses returns null until a
     * clause has been added.
     */
    public UsageRequestCriteria addAdditionalWhereClause( WhereClause clause )
    {
     if ( null == mAdditionalWhereClauses )
     {
        mAdditionalWhereClauses = new SQLClauseList();
     }
     
     mAdditionalWhereClauses.add( clause );    
     return this;
    }
    
    public SQLClauseList getAdditionalWhereClauses()
    {
     return mAdditionalWhereClauses;
    }
    
} // the UsageRequestCriteria Class
