package progress.message.ps.util;

import java.util.Arrays;

/**
 * Sorting helpers for the store tools.
 */
public final class Sorter
{
    private Sorter()
    {
    }

    /**
     * Sorts the strings in place, in ascending (lexicographic) order.
     *
     * @param strings the array to sort
     */
    public static void sort(String[] strings)
    {
        // Throws NullPointerException for a null array or a null element.
        Arrays.sort(strings);
    }
}
