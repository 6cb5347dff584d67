package progress.message.util;

import java.util.Enumeration;

/**
 * An enumeration that knows how many elements it gives in all.
 */
public interface ISizedEnumeration<E> extends Enumeration<E>
{
    /**
     * The total count of elements, not the number still to come.
     */
    int size();
}
