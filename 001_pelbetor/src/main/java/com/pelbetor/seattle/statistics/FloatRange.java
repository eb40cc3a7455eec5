package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.NullUtil;

/**
 * Objects which interact with java.lang.Floats (retrieval, storage, and so forth) can use this method to easily represent a floating point range.
 *
 */
public class FloatRange extends NumberRange<Float>{
	
	/**
	 * Used as the result instance passed to NumberRange by intersect and union.
	 */
	protected FloatRange() {}
	
    /**
     * Represents a range of floats.
     * 
     * @param pMinValue The minimum value of this range.
     * @param pMaxValue The maximum value of this range.
     */
    public FloatRange(float pMinValue, float pMaxValue) {
    	super(new Float(pMinValue), new Float(pMaxValue));
    }

	/**
	 * @see com.pelbetor.seattle.statistics.NumberRange#compareMin(java.lang.Object)
	 */
	protected int compareMin(Float pMin) {
		return NullUtil.compare(getMinValue(), pMin);
	}

	/**
	 * @see com.pelbetor.seattle.statistics.NumberRange#compareMax(java.lang.Object)
	 */
	protected int compareMax(Float pMax) {
		// A null max counts as unbounded above: on a range with a null max, compareMax(5f) returns
		// 1, and both null return 0.
		int rV = 0;
		if (null != getMaxValue()) {
			if (pMax != null) rV = getMaxValue().compareTo(pMax);
			else rV = -1;
		}
		else if (pMax != null) rV = 1;
		return rV;
	}

	/**
	 * @see com.pelbetor.seattle.statistics.NumberRange#min(java.lang.Object, java.lang.Object)
	 */
	public Float min(Float a, Float b) {return Math.min(a.floatValue(), b.floatValue());}

	/**
	 * @see com.pelbetor.seattle.statistics.NumberRange#max(java.lang.Object, java.lang.Object)
	 */
	public Float max(Float a, Float b) {return Math.max(a.floatValue(), b.floatValue());}

    /**
     *  @see Range#intersect(Range)
     */
    public FloatRange intersect(Range<Float> pRange) {
    	return (FloatRange) super.intersect((NumberRange<Float>)pRange, new FloatRange());
    }
    
    /**
     *  @see Range#clone()
     */
    public FloatRange clone() {return (FloatRange)super.clone();}
    
    /**
     *  @see Range#subtract(Range)
     */
    public FloatRange[] subtract(Range<Float> pRangeIn)
    {
    	FloatRange[] rV = null;
    	
    	// Returns null when pRangeIn covers this range completely or equals it.
    	if (!intersects(pRangeIn)){
    		rV = new FloatRange[1];
    		rV[0] = clone();//no such luck     		
    	}
    	else if (!pRangeIn.contains(this) && !equals(pRangeIn))
    	{
    		//look for a simple case...
    		if (contains(pRangeIn))
    		{
    			//the range totally contains the range to remove...
    			if (!pRangeIn.contains(getMinValue()) && (null != getMinValue() || null != pRangeIn.getMinValue())) {
        			//the range was trimmed on the left side 
        			if (!pRangeIn.contains(getMaxValue()) && (null != getMaxValue() || null != pRangeIn.getMaxValue())){
            			//nice, the thing removed wasn't even touching this...
        				rV = new FloatRange[2];
        				// Pieces step 1 away from the removed bounds, e.g. removing [10,20] from
        				// [0,30] leaves [0,9] and [21,30].
        				rV[0] = newRange(getMinValue(), pRangeIn.getMinValue()-1f);
        				rV[1] = newRange(pRangeIn.getMaxValue()+1, getMaxValue());
        			}
        			else{
        				rV = new FloatRange[1];
        				rV[0] = newRange(getMinValue(), pRangeIn.getMinValue()-1f);	
        			}
        		}
        		else {
        			//the range was trimmed on the right side only
        			rV = new FloatRange[1];
        			rV[0] = newRange(pRangeIn.getMaxValue()+1, getMaxValue());
        		}
    		}
    		else if (contains(pRangeIn.getMinValue())){
    			//bound left side
    			rV = new FloatRange[1];
    			rV[0] = newRange(getMinValue(), pRangeIn.getMinValue()-1f);
    		}
    		else {
    			//bound right side
    			rV = new FloatRange[1];
    			rV[0] = newRange(pRangeIn.getMaxValue()+1, getMaxValue());
    		}
    	}
    	
    	return rV;
    }
    
    /**
     *  @see Range#union(Range)
     */
    public FloatRange union(Range<Float> pRange)
    {
    	return (FloatRange)super.union((NumberRange<Float>)pRange, new FloatRange());
    }
    
    /**
     * Applies the specified offset to the low/high values of the current range.
     * 
     * As an example, if this range were 20 to 40 and the pRangeOffset were 5 then this would result in 25 to 45.
     * 
     * @param pRangeOffset The amount to add to the low and high of this range.
     */
    public void applyOffset(Float pRangeOffset) {
    	if (pRangeOffset != null) {
    		// A null bound stays null, keeping that side open. The max is cleared first so that
    		// moving the min never passes the old max.
    		Float max = getMaxValue();
    		setMaxValue(null);
    		if (getMinValue() != null) setMinValue(getMinValue()+pRangeOffset);
    		if (max != null) setMaxValue(max+pRangeOffset);
    	}
    }

    private static FloatRange newRange(Float pMinValue, Float pMaxValue) {
    	FloatRange rV = new FloatRange();
    	rV.setMinValue(pMinValue);
    	rV.setMaxValue(pMaxValue);
    	return rV;
    }
}
