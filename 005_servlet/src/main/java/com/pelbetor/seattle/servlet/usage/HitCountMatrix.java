package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.util.AmgnOrderedMap;
import com.pelbetor.seattle.util.HashMatrix;
import com.pelbetor.seattle.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Collates the counts of page hits per App per selector category.
 *
 */
public class HitCountMatrix extends HashMatrix<App, String, HitCounter>
{
	private AppUsageSelector mSelector;
	/**
	 * null means "not yet computed". Once a result is set it is cached and not reset when the
	 * matrix changes later.
	 */
	private Boolean mContainsUserData;
	private int mMaxParamValues = 10;
	
	/***
	 * Sets the type of user info that is displayed.
	 * @return this object
	 */
	public HitCountMatrix setSelector(AppUsageSelector selector)
	{
		mSelector = selector;
		return this;
	}
	
	/***
	 * Gets the selector that describes the user info in this matrix.
	 */
	public AppUsageSelector getSelector()
	{
		return mSelector;
	}
	
	/***
	 * @return whether the hit counters in this matrix carry user data
	 */
	public boolean containsUserData()
	{
		if(null == mContainsUserData)
		{
			// The break leaves only the column loop. Each later row with a counter overwrites the
			// value, so the result reflects the last such row's first counter.
			for(App a : rowKeySet())
			{
				for(String location : columnKeySet())
				{
					HitCounter counter = get(a, location);
					
					if(counter != null)
					{
						mContainsUserData = counter.getUser() != null;
						break;
					}
				}
			}
		}
		// An empty matrix yields false and is recomputed on the next call.
		return Boolean.TRUE.equals(mContainsUserData);
	}
	
	/***
	 * Gets the row for the specified App and creates a HitCounter to hold
	 * the sums of hits by App.
	 */
	public HitCounter getTotalForApp(App app)
	{
		HitCounter totalHitCounter = new HitCounter().setApplication(app);
		
		Map<String, HitCounter> rowMap = getRow(app);
		
		if(MapUtil.isSet(rowMap))
		{
			for(String col : rowMap.keySet())
			{
				HitCounter counter = rowMap.get(col);
				if(counter != null)
				{
					totalHitCounter.add(counter);
				}
			}
		}
		
		return totalHitCounter;
	}
	
	/***
	 * Gets the column for the specified category and creates a HitCounter to hold
	 * the sums of hits for the selector category, i.e. Institution, Department, User, etc
	 */
	public HitCounter getTotalForCategory(String category)
	{
		HitCounter totalHitCounter = new HitCounter().setName(category);
		
		Map<App, HitCounter> colMap = getColumn(category);
		
		if(MapUtil.isSet(colMap))
		{
			for(App a : colMap.keySet())
			{
				HitCounter counter = colMap.get(a);
				if(counter != null)
				{
					totalHitCounter.add(counter);
				}
			}
		}
		
		return totalHitCounter;
	}
	
	/***
	 * Gets the grand total of all observations in the matrix.
	 */
	public HitCounter getGrandTotal()
	{
		HitCounter counter = new HitCounter().setApplication(new App("Total"));
		
		for(App app : rowKeySet())
		{
			counter.add(getTotalForApp(app));
		}
		
		return counter;
	}

	/***
	 * Returns the total hit counts per URL parameter value across the whole matrix.
	 * In other words, this collection is a list of the unique parameter values that
	 * were sent along with hit events.  Only the most frequent values are kept;
	 * the rest are combined into an "Other" entry.
	 */
	public Map<String, HitCounter> getTotalParamHitMap()
	{
		// collate all the data into the map, ignoring column and row boundaries
		Map<String, HitCounter> totalParamHitMap = new HashMap<String, HitCounter>();
		// Param values are merged across all cells, so a value seen in several cells is summed
		// into one counter.
		for (App app : rowKeySet())
		{
			for(String column : columnKeySet())
			{
				HitCounter hitCounter = get(app, column);
				if (hitCounter != null && hitCounter.getParamValueCounters() != null)
				{
					for(HitCounter paramValueCounter : hitCounter.getParamValueCounters())
					{
						// add to the total param hit counts
						HitCounter currentTotalParamHitCounter = totalParamHitMap.get(paramValueCounter.getParamValue());
						if (null == currentTotalParamHitCounter)
						{
							currentTotalParamHitCounter = new HitCounter();
							// The param name comes from the first cell in which this value is
							// seen.
							currentTotalParamHitCounter.setParamName(hitCounter.getParamName());
							currentTotalParamHitCounter.setParamValue(paramValueCounter.getParamValue());

							totalParamHitMap.put(paramValueCounter.getParamValue(), currentTotalParamHitCounter);
						}
						currentTotalParamHitCounter.add(paramValueCounter);
					}
				}
			}
		}
		
		// sort the values based on their highest counts
	 	List<HitCounter> sortedParamValueList = new ArrayList<HitCounter>(totalParamHitMap.values());
		// The trimming below relies on this order putting the highest hit counts first.
		Collections.sort(sortedParamValueList);
		
		// limit the results to the top 10 plus an "other" category
		if (totalParamHitMap.size() > mMaxParamValues)
		{
			// The cutoff is the count at position mMaxParamValues. Example with the default of 10:
			// if the counts at indexes 9–12 are 7, 7, 4, 2, index 10 is kept because it ties.
			// Indexes 11 and 12 go into "Other" with 6 hits, and 11 entries plus "Other" are
			// returned.
			int lastIndex = mMaxParamValues - 1;
			int otherCutoff = sortedParamValueList.get(lastIndex).getHitCount();
			HitCounter totalParamHitOther = new HitCounter().setParamValue("Other");
			for(int i = mMaxParamValues; i < sortedParamValueList.size(); i++) {
				HitCounter paramValueCounter = sortedParamValueList.get(i);
				if(paramValueCounter.getHitCount() < otherCutoff) {
					totalParamHitOther.add(paramValueCounter);
					totalParamHitMap.remove(paramValueCounter.getParamValue());
				} else {
					lastIndex++;
				}
			}
			// This keeps indexes 0..lastIndex. The add then places "Other" directly after them in
			// the backing list.
			sortedParamValueList = sortedParamValueList.subList(0, lastIndex+1);
			sortedParamValueList.add(totalParamHitOther);
		}
		
		// sync up all of the values
		Map<String, HitCounter> sortedParamValueMap = new AmgnOrderedMap<String, HitCounter>(sortedParamValueList.size());
		// Entries are inserted in sorted-list order, with "Other" last when it is present.
		for (HitCounter paramValueCounter : sortedParamValueList)
			sortedParamValueMap.put(paramValueCounter.getParamValue(), paramValueCounter);
		
		// if we're returning an "Other" category, then we need to go back and align all of the hit counters for consistency
		if (sortedParamValueMap.containsKey("Other"))
		{
			// Each cell's param counters are aligned to the returned keys so that per-cell values
			// match the totals, including "Other".
			for (App app : rowKeySet())
			{
				for(String column : columnKeySet())
				{
					HitCounter hitCounter = get(app, column);
					if (hitCounter != null && hitCounter.getParamValueCounters() != null)
					     hitCounter.alignParamValues(sortedParamValueMap.keySet());
				}
			}
		}
		
		return sortedParamValueMap;
	}
}
