/*
 * Sorts arrays in place by locale-aware collation order, where each element is a String or an
 * Object[] row sorted by its first element, which must be a String. The public alphabetize
 * overloads narrow the input down to one core method, which builds one CollationKey per element in
 * a parallel array, then calls sort. Sort runs a median-of-three quicksort that leaves small
 * partitions unsorted, then one insertion-sort pass over the whole range. Swaps move each element
 * together with its key. On any exception the console is notified and the array is returned as it
 * stands.
 */
package com.bradetec.mq.gui.adminobjs;

import com.bradetec.ma.gui.MgmtConsole;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

public final class Sorter
{
    
    public static final Collator COLLATOR = Collator.getInstance();
    

    public static String[] alphabetize(Vector v)
    {
        // copyInto sits outside the try, so an element that is not a String throws
        // ArrayStoreException straight to the caller.
        String[]    ret = new String[v.size()];
        v.copyInto(ret);
        
        try
        {
            return (String[]) alphabetize(ret, ret.length);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Sort failed", ex, true);
        }

        return ret;
    }
    
    public static Object[] alphabetize(Object[] a)
    {
        return alphabetize(a, a.length);
    }
    
    public static Object[] alphabetize(final Object[] a, final int size)
    {
        try
        {
            return alphabetize(a, new CollationKey[size], size);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Sort failed", ex, true);
        }

        return a;
    }
    
    /**
     * Only the first size entries are sorted; ckeys must hold at least size slots.
     */
    public static Object[] alphabetize(final Object[] a, CollationKey[] ckeys, final int size)
    {
        try
        {
            if (size > 0)
            {
                // A non-null first key means the caller supplied all keys already, so none are
                // rebuilt.
                if (ckeys[0] == null)
                {
                    for (int i = 0; i < size; i++)
                    {
                        // Any other element type throws ClassCastException, which is reported at
                        // the catch below.
                        String value = (a[i] instanceof String) ? (String)a[i] : (String)((Object[])a[i])[0];
                        
                        ckeys[i] = COLLATOR.getCollationKey(value);
                    }
                }
    
                sort(a, ckeys, size);
            }
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Sort failed", ex, true);
        }

        return a;
    }
    
    
    private static void quickSort(Object a[], CollationKey ckeys[], int i, int j) throws Exception
    {
        int cutoff = 4;  // must be greater than or equal to 3
        
        CollationKey key = null;
        
        if (j - i > cutoff) // do quick sort
        {
            // Median of three orders ckeys[i] <= ckeys[m] <= ckeys[j]; with the pivot parked at
            // j-1, the ends act as sentinels, so both scans stay in bounds.
            int m = (j + i) >> 1;  // average of i and j
            
            if (ckeys[i].compareTo(ckeys[m]) > 0)
                swap(a, ckeys, i, m);
            
            if (ckeys[i].compareTo(ckeys[j]) > 0)
                swap(a, ckeys, i, j);
            
            if (ckeys[m].compareTo(ckeys[j]) > 0)
                swap(a, ckeys, m, j);
            
            // For i=0, j=9: m=4, so the pivot moves to slot 8 and the scans start from 1 and 7.
            int n = j - 1;
            
            swap(a, ckeys, m, n);    
            m = i;
            key = ckeys[n];
            
            while (true)
            {
                while (ckeys[++m].compareTo(key) < 0); //Nothing to do here
                while (ckeys[--n].compareTo(key) > 0); //Nothing to do here
                
                if (n < m) 
                    break;
                
                swap(a, ckeys, m, n);
            }
            
            // Puts the pivot in its final slot m, which neither recursive call includes.
            swap(a, ckeys, m, j - 1);
            quickSort(a, ckeys, i, n);
            quickSort(a, ckeys, m + 1, j);
            
            return;
        }
    }

    /**
     * Keeps the invariant that ckeys[k] is the key of a[k].
     */
    private static void swap(Object a[], CollationKey ckeys[], int i, int j)
    {
        Object t = a[i];
        
        a[i] = a[j];
        a[j] = t;
        
        CollationKey ct = ckeys[i];
        
        ckeys[i] = ckeys[j];
        ckeys[j] = ct;
    }
    
    private static void insertionSort(Object a[], CollationKey ckeys[], int i, int j) throws Exception
    {
        Object  t;
        CollationKey tk;
        
        // After quickSort, each element is at most four slots from its place, so this pass stays
        // near linear.
        for (int k = i + 1; k <= j; k++)        // PASS 1 TO N
        {
            int m = k;
            t = a[k];                        // PICK UP VALUE
            tk = ckeys[k];                        // PICK UP VALUE
            
            while (m > i && ckeys[m - 1].compareTo(tk) > 0)
            {
                a[m] = a[m - 1];
                ckeys[m] = ckeys[m - 1];
                m--;
            }
            a[m] = t;
            ckeys[m] = tk;
        }
    }

    private static void sort(Object[] a, CollationKey[] ckeys, int size) throws Exception
    {
        int i = 0;
        int j = size - 1;
        
        // quick sort leaves small partitions unsorted; insertion sort finishes them
        Sorter.quickSort(a, ckeys, i, j);
        Sorter.insertionSort(a, ckeys, i, j);
    }
}
