package com.bradetec.mq.gui.certificate;

import com.bradetec.ma.gui.MgmtConsole;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

/**
* This class sorts the inputted array using a quick sort. This static method 
* sorts the array in place to avoid making another array.
*/
public final
class Sorter
{
	/**
	 * 
	 * @param vector
	 * @return sorted array of the vector's strings
	 */
	public static 
		String [] alphabetize(Vector vector)
	{
		// Copies the vector's elements into a fresh array, so the vector itself keeps its order; a
		// non-String element makes copyInto throw ArrayStoreException here, outside the try.
		String [] sorted = new String[vector.size()];
		vector.copyInto(sorted);
		try {
			// The cast holds because the other overloads return the same array they were given.
			return (String[])alphabetize(sorted, sorted.length);
		} catch(Exception e) {
			MgmtConsole mc = MgmtConsole.getMgmtConsole();
			mc.notifyMessage(4, "Sort failed", e, true);	
			// On failure the copy is returned in whatever order the sort left it.
			return sorted;
		}
	}
	

	/**
	* Sorts the inputted array in alphabetical order. This method
	* maybe used repetitively.
	* @param arg the	inputted array
	* @return a sorterd array.
	*/
	public static 
	Object [] alphabetize(Object [] arg)
	{
		return alphabetize(arg, arg.length);
	}
	/**
	* Sorts the inputted array in alphabetical order. This method
	* maybe used repetitively.
	* @param args the	inputted array
	* @param argCount the number of elements in the array.
	* @return a sorterd array.
	*/
	public static 
	Object [] alphabetize(Object [] args, int argCount)
	{
		try {
			// A fresh key array is all null, which tells the three-argument overload to build the
			// keys.
			CollationKey keys[] = new CollationKey [ argCount];
			return alphabetize(args, keys, argCount);
		} catch(Exception e) {
			MgmtConsole mc = MgmtConsole.getMgmtConsole();
			mc.notifyMessage(4, "Sort failed", e, true);	
			return args;
		}
	}
	/**
	* Sorts the inputted array in alphabetical order. This method
	* maybe used repetitively.
	* @param args the	inputted array
	* @param argCount the number of elements in the array.
	* @param keys an array of the keys used to sort.  Keys may be cached and
	*			mixed with objects to improve performance.  
	* @return a sorterd array.
	*/
	public static 
	Object [] alphabetize(Object [] args, CollationKey keys [], 
						  int argCount)
	{
		try {
			if (argCount > 0)
			{
				// Only keys[0] is checked: a non-null first key means the caller supplied the
				// whole key array, and it must match args index for index.
				if(keys[0] == null)
				{
					for (int i = 0; i < argCount; i++){
						String aKey;
						// Each element is either a String or an Object[] whose first entry is the
						// String to sort by; anything else throws and is reported below.
						if (args[i] instanceof String)
							aKey = (String) args[i];
						else {
							Object [] entry = (Object[])args[i];
							aKey = (String)entry[0];
						}
						Collator collator = Collator.getInstance(); 
						keys[i] = collator.getCollationKey(aKey);
					}
				}
				// Keys and elements are swapped together, so after the sort keys stays aligned
				// with args and can be passed back in for a later call.
				sort(args, keys, argCount);
			}
		} catch(Exception e) {
			MgmtConsole mc = MgmtConsole.getMgmtConsole();
			mc.notifyMessage(4, "Sort failed", e, true);	
		}
		// The same array is returned whether or not sorting succeeded; with argCount of zero or
		// less it is left untouched.
		return args;
	}
	

	/**
	 * Median-of-three quick sort over ll..ul inclusive; ranges of up to
	 * CUTOFF elements are left for the insertion sort.
	 */
	private static 
	void quickSort(Object [] args, CollationKey [] keys, int ll, int ul) 
		throws Exception
	{
		final int CUTOFF = 4;

		int m;
		// Ranges of five or fewer elements are skipped here and left for the insertion sort pass.
		if (ul - ll > CUTOFF){
			// Shift gives the midpoint, e.g. ll 0 and ul 9 give m 4.
			m = ((ul + ll) >> 1);
			// Sort the first, median, and the last elements for use as
			// partitions.
			if (keys[ll].compareTo(keys[m]) > 0) swap(args, keys, ll, m);
			if (keys[ll].compareTo(keys[ul]) > 0) swap(args, keys, ll, ul);
			if (keys[m].compareTo(keys[ul]) > 0) swap(args, keys, m, ul);
			// The median is parked at ul - 1 as the pivot; keys[ll] <= pivot <= keys[ul] then stop
			// the inner scans from running out of the range.
			swap(args, keys, m, ul - 1);

			int i = ll, j = ul - 1;
			CollationKey temp = keys[ul - 1];
			while (true){
				while (keys[++i].compareTo(temp) < 0); 
				while (keys[--j].compareTo(temp) > 0); 
				if (j < i) 
					break;
				swap(args, keys, i, j);
			}
			// Puts the pivot into its final slot at i.
			swap(args, keys, i, ul - 1);
			quickSort(args, keys, ll, j);
			quickSort(args, keys, i + 1, ul);
		}
	}

	private static 
	void swap(Object [] args, CollationKey [] keys, int i, int j)
	{
		Object tmp = args[i];
		args[i] = args[j];
		args[j] = tmp;
		CollationKey keytmp = keys[i];
		keys[i] = keys[j];
		// The cast is redundant since keytmp is already a CollationKey.
		keys[j] = keytmp;
	}

	/**
	* Insertion sort over ll..ul inclusive.
	*/
	private static 
	void insertionSort(Object [] args, CollationKey keys[], int ll, int ul) 
		throws Exception
	{
		for (int i = ll + 1; i <= ul; i++){
			Object temp = args[i];
			CollationKey tkey = keys[i];
			int j;
			for (j = i; j > ll && keys[j - 1].compareTo(tkey) > 0; j--){
				args[j] = args[j - 1];
				keys[j] = keys[j - 1];
			}
			args[j] = temp;
			keys[j] = tkey;
		}
	}

	/**
	* Sort the array. A hybrid of quick sort and insertion sort. Insertion
	* sort is run after the quick sort to finish the small ranges.
	* @param args
	* @param keys
	* @param argsToSort the number of elements in args to sort.
	*/
	private static 
	void sort(Object [] args, CollationKey keys [], int argsToSort)
		throws Exception
	{
		int ul = argsToSort - 1;

		quickSort(args, keys, 0, ul);
		// Quick sort leaves small ranges unsorted but every element already inside its final
		// partition, so one insertion pass over the whole array finishes it in close to linear
		// time.
		insertionSort(args, keys, 0, ul);
	}

} // end: class Sorter
