package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.util.AmgnOrderedSet;
import com.pelbetor.seattle.util.MutInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Insertion order is the display order. Adding does not re-sort the set.
 */
public class HitCountSet
    extends AmgnOrderedSet<HitCounter>
{
	// ........................................
	//               Fields
	// ........................................

    // cached sum of all hit counts; reset whenever the set changes
    private MutInt mTotalHitCount;

	// ........................................
	//               Constructor
	// ........................................

    public HitCountSet()
	{
		super();
    }
    
	public HitCountSet( Collection<HitCounter> rhs )
	{
		super( rhs );
    }

	// ........................................
	//               Methods
	// ........................................

    public void sort()
    {
        // The copy is taken before clearing. Re-adding in sorted order makes iteration follow
        // compareTo, with Total last and Other just above it.
        List<HitCounter> sorted = new ArrayList<HitCounter>( this );
        Collections.sort( sorted );

        clear();
        for( HitCounter counter : sorted )
        {
            add( counter );
        }
    }


    /**
     * The sum is computed lazily and cached. Only add, addAll and remove reset the cache, so a
     * member whose count changes in place leaves the total stale.
     */
    public int getTotalHitCount()
    {
        if (null == mTotalHitCount)
        {
            mTotalHitCount = new MutInt( 0 );
            for( HitCounter counter : this )
            {
                mTotalHitCount.value += counter.getHitCount();
            }
        }
        return mTotalHitCount.value;
    }


    @Override
    public boolean add( HitCounter counter )
    {
        // Reset before delegating, so the total is recomputed even when the add is rejected.
        mTotalHitCount = null;
        return super.add( counter );
    }


    @Override
    public boolean addAll( Collection<? extends HitCounter> rhs )
    {
        mTotalHitCount = null;
        return super.addAll( rhs );
    }


    @Override
    public boolean remove( Object obj )
    {
        mTotalHitCount = null;
        return super.remove( obj );
    }
    
}
// the HitCountSet Class

// This class is simply a set, ordered (not sorted) by hit count.
// It represents a set of HitCounters, and creation, or any type
// of additions to it do not force sort it.  So after creation,
// or after adding to it, it should be sorted by calling sort()
//
