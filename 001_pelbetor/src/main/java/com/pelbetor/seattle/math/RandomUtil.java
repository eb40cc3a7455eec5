package com.pelbetor.seattle.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility methods related to Random computations.
 * 
 */
public class RandomUtil {
	
	/**
	 * Make a weighted random selection.
	 * 
	 * @param pEntries A map of weights to objects. Higher weight values bias the outcome of this method to those
	 * entries. The weight values are normalized before computing the complex selection criteria.
	 * 
	 * @return The object selected by the weighted distribution.
	 */
	static public <T> T makeWeightedSelection(Map<Float,T> pEntries) {
		//Normalize the total weight
    	float totalWeight = 0;
    	// The weights are map keys, so two objects with equal weight cannot both be present.
    	for (Float f: pEntries.keySet()) totalWeight += f;
        float r = (float) Math.random() * totalWeight;
        
        //Now find the entry which matches the criteria
        List<Float> weights = new ArrayList<Float>(pEntries.keySet());
        // Heaviest weights are tried first: with weights 3 and 1 the total is 4, and any r up to 3
        // picks the weight-3 entry.
        Collections.sort(weights);
        Collections.reverse(weights);
        
        T rV = null;
        float weightSum = 0;
        for (Float w: weights) {
            weightSum += w;
            if (weightSum >= r) {
            	rV = pEntries.get(w);
            	break;
            }
        }
		// Null when the map is empty, since the loop never runs.
		return rV;
	}
}
