/*
 * Sorts arrays in place by locale-aware collation keys. Each element is a String or an Object[]
 * row whose first element is a String. A parallel CollationKey array is filled when its first slot
 * is null, or reused if the caller supplies it. Both arrays are permuted together, so key i always
 * belongs to object i. Quicksort with median-of-three leaves partitions of five or fewer elements
 * unordered, and one insertion-sort pass over the whole range then finishes the sort. Exceptions
 * are shown in a dialog, and the array is returned as it stands.
 */
package com.bradetec.mq.gui.testclient;

import java.text.CollationKey;
import java.util.Vector;

public final class Sorter
{
    public static String[] alphabetize(Vector list)
    {
        String[] array = new String[list.size()];
        // Sorting happens on this copy, so the caller's Vector keeps its order; the cast below
        // works because the same String[] is returned.
        list.copyInto(array);
        try
        {
            return (String[])alphabetize(array, array.length);
        }
        catch (Exception e)
        {
            javax.swing.JOptionPane.showMessageDialog(
                null,
                e.toString());
        }
        return array;
    }

    public static Object[] alphabetize(Object[] array)
    {
       return alphabetize(array, array.length);
    }

    public static Object[] alphabetize(Object[] array, int length)
    {

        try
        {
            // A fresh key array with null slots forces keys to be computed from the elements.
            alphabetize(array, new CollationKey[length], length);
        }
        catch (Exception e)
        {
            javax.swing.JOptionPane.showMessageDialog(
                null,
                e.toString());
        }
        return array;
    }

    public static Object[] alphabetize(Object[] array, 
                                       CollationKey[] collationKeys,
                                       int length)
    {
        try
        {
            if (length > 0)
            {
                // Only slot 0 is checked, so a supplied key array must be fully filled or fully
                // empty.
                if (collationKeys[0] == null)
                {
                    for(int i=0; i<length; i++)
                    {
                        String key;
                        if (array[i] instanceof String)
                        {
                            key = (String)array[i];
                        }
                        else
                        {
                            // first element of the row is the sort key
                            key = (String) ((Object[])array[i])[0];
                        }
                        // COLLATOR uses the default locale, so ordering follows its rules rather
                        // than raw char codes.
                        collationKeys[i] = StaticConstants.COLLATOR.getCollationKey(key);
                    }
                }
                sort(array, collationKeys, length);
            }
        }
        catch (Exception e)
        {
            javax.swing.JOptionPane.showMessageDialog(
                null,
                e.toString());
        }
        return array;
    }

    //================================== PRIVATE ===================================================

    private static void quickSort(Object[] objects,
                                  CollationKey[] collationKeys,
                                  int i,
                                  int j)
         throws Exception
    {

        // Ranges where j - i is 4 or less, that is five or fewer elements, are left for
        // insertionSort.
        final int CUTOFF=4;
        if (j - i > CUTOFF)
        {
            int m = (j + i) >> 1;

            // These three swaps order keys i, m and j. For example, "c","a","b" becomes
            // "a","b","c", so i holds at most the pivot and j at least it, and both act as
            // sentinels for the scans below.
            if ( collationKeys[i].compareTo(collationKeys[m]) > 0 )
                swap(objects, collationKeys, i, m);

            if ( collationKeys[i].compareTo(collationKeys[j]) > 0 )
                swap(objects, collationKeys, i, j);

            if (collationKeys[m].compareTo(collationKeys[j]) > 0 )
                swap(objects, collationKeys, m, j);

            // The median goes to j-1 as the pivot, and partitioning then runs over i+1 to j-2.
            swap(objects, collationKeys, m, j-1);

            CollationKey vck = collationKeys[j-1];

            int x = i, y = j-1;

            while (true)
            {
                while(collationKeys[++x].compareTo(vck) < 0);
                while(collationKeys[--y].compareTo(vck) > 0);
                if (y < x)
                    break;
                swap(objects, collationKeys, x, y);
            }
            // Puts the pivot into its final slot x; the recursion then skips it.
            swap(objects, collationKeys, x, j-1);

            quickSort(objects, collationKeys, i, y);
            quickSort(objects, collationKeys, x+1, j);
        }
    }

    private static void swap(Object[] objects,
                             CollationKey[] collationKeys,
                             int i,
                             int j)
    {
        Object v = objects[i];
        objects[i] = objects[j];
        objects[j] = v;

        CollationKey vck = collationKeys[i];
        collationKeys[i] = collationKeys[j];
        collationKeys[j] = vck;
    }

    private static void insertionSort(Object[] objects,
                                      CollationKey[] collationKeys,
                                      int i,
                                      int j)
        throws Exception
    {
        for (int u=i+1; u<=j; u++)
        {
            Object v = objects[u];
            CollationKey vck = collationKeys[u];
            int t = u;
            while ( t>i && collationKeys[t-1].compareTo(vck) > 0)
            {
                objects[t] = objects[t-1];
                collationKeys[t] = collationKeys[t-1];
                t--;
            }
            objects[t] = v;
            collationKeys[t] = vck;
        }
    }

    private static void sort(Object[] objects,
                             CollationKey[] collationKeys,
                             int length)
        throws Exception
    {
        quickSort(objects, collationKeys, 0, length-1);
        // After quickSort, each element lies within a small unsorted block, so this full pass
        // costs close to linear time. Its strict comparison keeps equal keys in their current
        // order.
        insertionSort(objects, collationKeys, 0, length-1);
    }

}
