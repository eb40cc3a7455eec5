/*
 * Accumulates hit and exception counts for one named item, optionally broken down by one request
 * parameter whose values each get their own child HitCounter in a map keyed by value. Counters are
 * merged with add(), which sums counts and folds the child counters together by value.
 * alignParamValues collapses values outside a chosen set into a single "Other" child. compareTo
 * puts counters named "Total" last, "Other" next to last, and the rest by hit count with the
 * largest first.
 */
package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.IntUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class counts page hits.
 * The main object is registered as the hit counter name, and each object keeps
 * track of the number of hits.  Also, there is optional information, the application,
 * the user, parameter name and parameter value pertaining to the hit counts.
 */
public class HitCounter
	implements Comparable<HitCounter>
{
    // ..........................................
    //               Fields
    // ..........................................
    private PelbetorUser mUser;
    private String mName;
    private App mApplication;
    /**
     * Null until a count is set or added; getHitCount reports null as 0, and the same holds for
     * the exception count below.
     */
    private Integer mHitCount;
    private Integer mExceptionCount;
    // these are used when counting hits by parameter
    private String mParam;
    /**
     * Summed across add() calls and stays null, not 0, until some count is set.
     */
    private Integer mParamCount;
    private String mParamValue;
    // the counters added by calls to addParamValueCount
    private Map<String, HitCounter> mParamValueCounters;

    // ..........................................
    //               Methods
    // ..........................................
    public HitCounter setUser( PelbetorUser user )
    {
        mUser = user;
        return this;
    }


    public PelbetorUser getUser()
    {
        return mUser;
    }


    public HitCounter setName( String name )
    {
        mName = name;
        return this;
    }


    public String getName()
    {
        return mName;
    }


    public HitCounter setApplication( App app )
    {
        mApplication = app;
        return this;
    }


    public App getApplication()
    {
        return mApplication;
    }


    public HitCounter setHitCount( Integer count )
    {
        mHitCount = count;
        return this;
    }


    /**
     * Adds count to the current total, and an unset total simply takes count. A null count is
     * ignored; with 3 stored and 4 added the total becomes 7.
     */
    public void addHitCounts( Integer count )
    {
        if (count != null)
        {
            if (null == mHitCount)
            {
                setHitCount( count );
            }
            else
            {
                mHitCount = mHitCount.intValue() + count.intValue();
            }
        }
    }


    public int getHitCount()
    {
        return mHitCount != null ? mHitCount.intValue() : 0;
    }


    public void setExceptionCount( Integer count )
    {
        mExceptionCount = count;
    }


    /**
     * Same rule as addHitCounts, applied to the exception total.
     */
    public void addExceptionCounts( Integer count )
    {
        if (count != null)
        {
            if (null == mExceptionCount)
            {
                setExceptionCount( count );
            }
            else
            {
                mExceptionCount = mExceptionCount.intValue() + count.intValue();
            }
        }
    }


    public int getExceptionCount()
    {
        return mExceptionCount != null ? mExceptionCount.intValue() : 0;
    }


    public HitCounter setParamName( String param )
    {
        mParam = param;
        return this;
    }


    public String getParamName()
    {
        return mParam;
    }


    public HitCounter setParamNameCount( Integer count )
    {
        mParamCount = count;
        return this;
    }


    public Integer getParamNameCount()
    {
        return mParamCount;
    }


    public HitCounter setParamValue( String value )
    {
        mParamValue = value;
        return this;
    }


    public String getParamValue()
    {
        return mParamValue;
    }


    /**
     * Replaces any existing child counter for paramValue with a new one holding count. The child
     * copies this counter's application, parameter name and user as they are now, so those should
     * be set before values are recorded.
     */
    public HitCounter setParamValueCount( String paramValue,
                                          Integer count )
    {
        if (null == mParamValueCounters)
        {
            mParamValueCounters = new HashMap<String, HitCounter>();
        }

        HitCounter valueCount = new HitCounter();
        valueCount.setApplication( getApplication() );
        valueCount.setParamName( getParamName() );
        valueCount.setParamValue( paramValue );
        valueCount.setUser( getUser() );
        valueCount.setHitCount( count );

        mParamValueCounters.put( paramValue, valueCount );

        return this;
    }


    /**
     * Unlike setParamValueCount, this adds to an existing child: a value already holding 3 hits
     * and given 4 ends at 7. A value with no child yet gets one built as in setParamValueCount.
     */
    public void addParamValueCount( String paramValue,
                                    Integer count )
    {
        if (null == mParamValueCounters)
        {
            mParamValueCounters = new HashMap<String, HitCounter>();
        }

        HitCounter paramHitCounter = mParamValueCounters.get( paramValue );

        if (null == paramHitCounter)
        {
            HitCounter valueCount = new HitCounter();
            valueCount.setApplication( getApplication() );
            valueCount.setParamName( getParamName() );
            valueCount.setParamValue( paramValue );
            valueCount.setUser( getUser() );
            valueCount.setHitCount( count );

            mParamValueCounters.put( paramValue, valueCount );
        }
        else
        {
            paramHitCounter
                .setHitCount( paramHitCounter.getHitCount() + count.intValue() );
        }
    }


    /**
     * Returns a new list sorted with compareTo, so callers may reorder it freely. It is null, not
     * empty, when no value counter was ever recorded.
     */
    public List<HitCounter> getParamValueCounters()
    {
        List<HitCounter> counts = null;

        if (mParamValueCounters != null)
        {
            counts = new java.util.ArrayList<HitCounter>(
                                    mParamValueCounters.values() );
            Collections.sort( counts );
        }
        return counts;
    }


    public HitCounter getParamValueCounter( String paramValue )
    {
        HitCounter set = null;

        if (mParamValueCounters != null)
        {
            set = mParamValueCounters.get( paramValue );
        }
        return set;
    }


    /**
     * Merges every child counter whose value is missing from paramValues into one counter named
     * and valued "Other", then removes those children. With children a=5, b=2, c=1 and paramValues
     * {a}, b and c become Other with 3 hits. An existing "Other" child is merged as well unless
     * "Other" is in the set.
     */
    public void alignParamValues( Set<String> paramValues )
    {
        // values not in the given set are removed and summed into "Other"

        if (mParamValueCounters != null)
        {
            HitCounter otherParamCount = new HitCounter().setName( "Other" ).setParamValue( "Other" );

            // The keys are copied first because removing from the map while iterating its own key
            // set would throw.
            List<String> keys = new java.util.ArrayList<String>( mParamValueCounters.keySet() );
            for( String key : keys )
            {
                if (!paramValues.contains( key ))
                {
                    otherParamCount.add( mParamValueCounters.get( key ) );
                    mParamValueCounters.remove( key );
                }
            }

            // Other is stored only when the merged hits are non-zero, so merging only zero-hit
            // children leaves no Other entry.
            if (otherParamCount.getHitCount() != 0)
            {
                mParamValueCounters.put( "Other", otherParamCount );
            }
        }
    }


    /**
     * Folds rhs into this counter: hit, exception and parameter-name counts are summed, and each
     * child value counter of rhs is added by value. The parameter name, value and user are taken
     * from rhs only where this counter has none. Name and application are left alone, and a null
     * rhs does nothing.
     */
    public void add( HitCounter rhs )
    {
        if (rhs != null)
        {
            addHitCounts( rhs.getHitCount() );
            addExceptionCounts( rhs.getExceptionCount() );

            if (null == mParam)
            {
                setParamName( rhs.getParamName() );
            }
            if (rhs.getParamNameCount() != null)
            {
                // A missing count on this side counts as 0, so 0 plus the 5 from rhs gives 5.
                setParamNameCount( (getParamNameCount() != null ? getParamNameCount().intValue() : 0)
                                   +
                                   rhs.getParamNameCount().intValue()  );
            }
            if (rhs.getParamValueCounters() != null)
            {
                for( HitCounter value : rhs.getParamValueCounters() )
                {
                    addParamValueCount( value.getParamValue(), value.getHitCount() );
                }
            }
            if ((null == getParamValue()) && (rhs.getParamValue() != null))
            {
                setParamValue( rhs.getParamValue() );
            }
            if ((null == getUser()) && (rhs.getUser() != null))
            {
                setUser( rhs.getUser() );
            }
        }
    }

    public String toString()
    {
        return getName() + " --> " + getHitCount();
    }

    /**
     * Names are matched ignoring case. For A with 5 hits, B with 9, Other with 20 and Total with
     * 34, the sorted order is B, A, Other, Total.
     */
    public int compareTo( HitCounter rhs )
    {
        int retValue = 0;

        if ("Total".equalsIgnoreCase( getName() ))
        {
            // Total should always be at the bottom
            if (!"Total".equalsIgnoreCase( rhs.getName() ))
            {
                retValue = 1;
            }
        }
        else if ("Total".equalsIgnoreCase( rhs.getName() ))
        {
            retValue = -1;
        }
        else if ("Other".equalsIgnoreCase( getName() ))
        {
            // Other should always be 2nd to the bottom.
            if (!"Other".equalsIgnoreCase( rhs.getName() ))
            {
                retValue = 1;
            }
        }
        else if ("Other".equalsIgnoreCase( rhs.getName() ))
        {
            retValue = -1;
        }

        // Reached when neither side has a special name or both share the same one; negating the
        // comparison puts larger hit counts first.
        if (0 == retValue)
        {
            // in descending order
            retValue = -IntUtil.compare( getHitCount(), rhs.getHitCount() );
        }
        return retValue;
    }

} // the HitCounter Class
