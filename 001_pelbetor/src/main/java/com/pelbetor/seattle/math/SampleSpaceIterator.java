package com.pelbetor.seattle.math;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.MutInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator that will iterate over the every combination of elements in a List of possible values.
 * 
 * For example, let's assume that there are three possible list of states: 
 * <pre>
 * 	{0, 1}, {0, 1}, {0, 1}
 * </pre>
 * With this SampleSpaceIterator will return the following lists:
 * <pre>
 * 	{0, 0, 0}
 * 	{0, 0, 1}
 * 	{0, 1, 0}
 * 	{0, 1, 1}
 * 	{1, 0, 0}
 * 	{1, 0, 1}
 * 	{1, 1, 0}
 *  {1, 1, 1}
 * </pre>
 * 
 * @param <T> The type of object in each of the list positions.
 */
public class SampleSpaceIterator<T> implements Iterator<List<T>> {
	private List<List<T>> mPositionList;
	/**
	 * One counter per position, created at zero on the first hasNext call.
	 */
	private List<MutInt> mPermutationIndex;
	
	/**
	 * Construct an iterator based on a list of possible states.
	 * 
	 * @param pPossibleStates A list of every possible outcome for each list position.
	 */
	public SampleSpaceIterator(List<List<T>> pPossibleStates) {
		mPositionList = pPossibleStates;
		if (!CollectionUtil.isSet(pPossibleStates)) throw new InvalidDataException("The specified position lists was not set!");
	}


	/**
	 * Each call advances the counters, so call it exactly once before each next(); a second call
	 * skips a combination.
	 */
	public boolean hasNext() {
		return incrementIndexes();
	}


	public List<T> next() {
		List<T> rV = new ArrayList<T>(mPositionList.size());
		for (int i = 0; i < mPermutationIndex.size(); i++) {
			//each position is iterated over
			MutInt index = mPermutationIndex.get(i);
			List<T> positionList = mPositionList.get(i);
			// A position list that fails CollectionUtil.isSet contributes null in that slot.
			rV.add(CollectionUtil.isSet(positionList) ? 
					positionList.get(index.value) : 
						null); //null essentially is ignored
		}
		return rV;
	}

	
	public void remove() {
		//operation unsupported
		throw new UnsupportedOperationException();
	}
    
    private boolean incrementIndexes() {
    	boolean rV = true;
    	if (null != mPermutationIndex) {
    		// Counts like an odometer: the last position turns fastest, and a position that rolls
    		// over resets to 0 and carries left.
    		for (int i = mPermutationIndex.size()-1; i >= 0; i--) {
    			//Go through the list of indexes, there is a value for every position
    			MutInt index = mPermutationIndex.get(i);
    			index.value++;
    			// A position without values always carries to the position on its left.
    			if (CollectionUtil.isSet(mPositionList.get(i)) && index.value < mPositionList.get(i).size()) break;
    			else if (0 == i){
    				//the first position has rolled past its last value, so the iteration is finished
    				rV = false;
    				break;
    			}
    			else index.value = 0;
    		}
    	}
    	else {
    		// The first call only creates the counters and returns true, so the first next()
    		// yields index 0 of every position.
    		mPermutationIndex = new ArrayList<MutInt>(mPositionList.size());
    		for (int i = 0; i < mPositionList.size(); i++) mPermutationIndex.add(new MutInt(0));
    	}
    	return rV;
    }
}
