package progress.message.util.server;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is an enumeration class used by the LongVector class
 * for the elements method.
 *
 */
public class LongVectorEnum implements Enumeration {
    /**
     * This is the tight array that holds the objects here.
     **/
    private long elements[];

    /**
     * This is a counter that keeps track of the next object to deliver
     * This is the index of the array and it is incremented for successive
     * calls to the 'nextElement' method.
     **/
    private int counter;

    /**
     * This is the boolean used by the 'hasMoreElements' method to avoid
     * exceptions on the nextElement method.
     **/
    private boolean moreElementsFlag;

    /**
     * This is the LongVectorEnum constructor.
     *
     * @param lv is the LongVector class containing the elements to enumerate through.
     **/
    public LongVectorEnum(LongVector lv) {

        int sz = lv.size();

        // For an empty vector elements stays null; that is only reachable through nextElement,
        // which the false flag keeps from indexing it.
        if (sz > 0) {
            // Sized exactly to size(), so copyInto is not skipped for being too short.
            elements = new long[sz];
            lv.copyInto(elements);
        }

        counter = 0;

        if (sz > 0) {
            moreElementsFlag = true;
        } else {
            moreElementsFlag = false;
        }
    }

    /**
     * Returns true if moreElementsFlag is true, else false
     *
     * @return true if moreElementsFlag is true, else false
     **/
    public boolean hasMoreElements() {

        return moreElementsFlag;
    }

    /**
     * This method will return the next object if there is one, else a NoSuchElement
     * exception is thrown.
     *
     * @return the long object.
     * @throws java.util.NoSuchElementException when no more elements exist.
     **/
    public Object nextElement() throws java.util.NoSuchElementException {

        if (moreElementsFlag) {
            // Each value is returned boxed as a Long.
            Long Lng = new Long(elements[counter]);
            counter = counter + 1;
            // Cleared after handing out the last value, so hasMoreElements is false from then on.
            if (counter >= elements.length) {
                moreElementsFlag = false;
            }
            return Lng;
        } else {
            throw new java.util.NoSuchElementException();
        }
    }
}
