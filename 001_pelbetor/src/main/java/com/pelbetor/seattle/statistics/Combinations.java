package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to generate lists of list. In particular, calling combinations(list, r) 
 * will produce all the combinations of all size r from a list of input list.
 */
public class Combinations {
	
	/** Used for debugging purposes. */
	private static Debug debug = Debug.getInstance();

	/**
	 * This method will produce all the combinations of all size r from a list of input list. For example, if the
	 * original list contained, 1,2,3,4 and r were 2, we would get the following list of list:
	 * <pre>
	 * [2,1]
	 * [3,1]
	 * [4,1]
	 * [3,2]
	 * [4,2]
	 * [4,3]
	 * </pre>
	 * 
	 * @param _inputList The list of elements to get combinations from.
	 * @param combinationSize The order of the combinations to return.
	 */
	@SuppressWarnings("unchecked")
	public static List<Integer>[] combinations(List<Integer> _inputList, int combinationSize)
	{
		//Total size of the input array
		int n = _inputList.size();

		//Size of the combinations to consider
		int r = combinationSize;

		//Dimension of the class level combinations array
		int numCombinations = (int)countCombinations(n, r);
		debug.msg("n=" + n + " r=" + r + " numCombinations=" + numCombinations);
		
		List<List<Integer>> combinations = new ArrayList<List<Integer>>(numCombinations);
		ArrayList<Integer> combo = new ArrayList<Integer>(r); //The current combo

		//Generate list of indices for the individual combinations
		for (int m=1; m<=n-r+1; m++)
		{
			combo.clear();
			// Combos are built most recent first, so indices come out descending, e.g. [2,1] for
			// the first and second elements.
			combo.add(0, m);
			// The first index stops at n-r+1 because any larger start leaves fewer than r-1
			// indices above it.
			comboIndices(m, n, r, 1, combo, combinations);
		}	

		//Generate list of lists for the individual combinations
		ArrayList[] comboListsFinal = new ArrayList[numCombinations];

		int idx = 0;
		for (List<Integer> c : combinations) {
			comboListsFinal[idx] = new ArrayList<Integer>(r);
			for (Integer cIdx : c)
			{
				// Indices are 1-based, hence the -1.
				comboListsFinal[idx].add(_inputList.get(cIdx-1));
			}
			idx++;
		}

		return comboListsFinal;
	}


	/**
	 * Compute the total number of combinations given a Sample space n, and a selection size r.
	 * 
	 * @param n The size of the sample space.
	 * @param r The number of selections.
	 * 
	 * @return the number of possible combinations (n choose r).
	 */
	public static long countCombinations(int n, int r)
	{
		int d = n - r;
		debug.msg("n=" + n + " r=" + r + " d=" + d);

		//n! / (n-r)! computed as n * (n-1) * ... * (d+1)
		long numerator = 1; // for numerator
		// For n=4, r=2 the numerator is 4*3=12 and the denominator 2, giving 6; the product is
		// exact only while n!/(n-r)! fits in a long.
		for (int i=n; i>d; i--)
		{
			numerator *= i;
		}

		long denominator = 1; // for denominator 
		for (int i=r; i>1; i--)
		{
			denominator *= i;
		}

		long numCombinations = numerator/denominator;
		debug.msg("numCombinations=" + numCombinations);
		return numCombinations;
	}


	/**
	 * Generate a list of indices for a specified combination of major list and minor lists.
	 * 
	 * @param m The last (1-based) index added to the current combo.
	 * @param n The size of the input list.
	 * @param r The size of each combination.
	 * @param depth The number of indices already in the current combo.
	 * @param combo The current combo, most recent index first.
	 * @param combinationListPool Receives a copy of every completed combo.
	 */
	private static void comboIndices(int m, int n, int r, int depth, ArrayList<Integer> combo,
			List<List<Integer>> combinationListPool)
	{
		// Cloned because combo keeps changing after this call returns.
		if (depth>=r) combinationListPool.add((List)combo.clone()); //place into the combinations list
		else
		{
			depth++;
			for (int i=m+1; i<=n; i++)
			{
				// Only extend with i when at least r-depth indices remain above it to finish the
				// combo.
				if (n-i>=r-depth) 
				{
					combo.add(0, i);
					comboIndices(i, n, r, depth, combo, combinationListPool);
					// Undo the add so the next i starts from the same prefix.
					combo.remove(0);
				}
			}
		}
	}
}
