package progress.message.util.server;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Wrapper class for long value that implements the Java Vector interface
 */
public class LongVector implements Cloneable, Serializable {
    /**
     * The number of elements for the internal array to start off with.
     * This is the initial capacity.
     **/
    private static final int INITIAL_CAPACITY = 100;

    /**
     * This is the number of elements that the capacity of the internal
     * array is increased by.
     **/
    private static final int CAPACITY_INCREMENT = 50;

    /**
     * These is the initial capacity of the internal array of elements.
     **/
    protected int initialCapacity;

    /**
     * These contain the number of elements that the internal representation
     * buffer will increase by when the internal representation buffer is full.
     **/
    protected int capacityIncrement;

    /**
     * This is the count of the long elements in the internal representation
     * buffer.
     **/
    protected int elementCount;

    /**
     * This is the internal representation in a long array.
     **/
    protected long elementData[];

    /**
     * Creates an empty LongVector with the given initial capacity and
     * capacity increment.
     *
     * @param initialCapacity the array size to start out with.
     * @param capacityIncrement the number of elements to increase the array size by
     *                          when the array is full.
     **/
    public LongVector(int initialCapacity, int capacityIncrement) {

        this.initialCapacity = initialCapacity;
        this.capacityIncrement = capacityIncrement;
        // A negative initialCapacity makes this array allocation throw NegativeArraySizeException.
        this.elementData = new long[initialCapacity];
        this.elementCount = 0;
    }


    /**
     * Creates an empty LongVector with the given initial capacity and the
     * default capacity increment.
     *
     * @param initialCapacity is the array size to start out with.
     **/
    public LongVector(int initialCapacity) {

        // Uses the default increment of 50.
        this(initialCapacity, CAPACITY_INCREMENT);
    }

    /**
     * Creates an empty LongVector.
     **/
    public LongVector() {

        this(INITIAL_CAPACITY, CAPACITY_INCREMENT);
    }

    /**
     * Adds the specified element at the end of this Vector object,
     * increasing its size by one.
     *
     * @param lng is the element to add.
     **/
    public final synchronized void addElement(long lng) {

        // Grows while one free slot still remains, so every add leaves at least one slot unused.
        // Growth here always adds CAPACITY_INCREMENT (50) slots, whatever capacityIncrement holds.
        // Example: length 100 with 99 elements grows to 150 before the store at index 99.
        if (1 >= (elementData.length - elementCount)) {
            long temp[] = new long[elementData.length + CAPACITY_INCREMENT];
            System.arraycopy(elementData, 0, temp, 0, elementData.length);
            elementData = temp;
        }
        elementData[elementCount] = lng;
        elementCount = elementCount + 1;
    }

    /**
     * Returns the total allocated capacity of this Vector object (not the capacity
     * that's currently in use -- which would be size()).
     *
     * @return the length of the elements array.
     **/
    public final int capacity() {

        return elementData.length;
    }

    /**
     * Creates a clone of this LongVector object.
     **/
    public synchronized Object clone() {
        // The clone's initialCapacity is this array's current length, so removeAllElements on the
        // clone resets to that size rather than to the original one.
        LongVector lv = new LongVector(elementData.length, capacityIncrement);
        // Unused slots past elementCount are copied as well.
        System.arraycopy(elementData, 0, lv.elementData, 0, elementData.length);
        lv.elementCount = elementCount;
        return lv;
    }


    /**
     * Tests for the presence of the specified element.
     *
     * @param lng is the element to search for.
     * @return 'true' if the element was found and 'false' if the element
     *          could not be found.
     **/
    public final boolean contains(long lng) {

        boolean fnd = false;

        for (int i = 0; i < elementCount; i++) {
            if (lng == elementData[i]) {
                fnd = true;
                break;
            }
        }

        return fnd;
    }

    /**
     * Copies this object's elements to the specified long array.
     *
     * @param lngArray is the passed in array that will receive the data
     *                 successfully this vector.
     **/
    public final synchronized void copyInto(long lngArray[]) {

        // A null array, or one shorter than size(), is left untouched with no error.
        if (null == lngArray) {
            return;
        }

        if (elementCount > lngArray.length) {
            return;
        }

        // Slots of lngArray past size() keep their old values.
        System.arraycopy(elementData, 0, lngArray, 0, elementCount);
    }

    /**
     * Returns the element at a given index.
     *
     * @param index
     * @return the element at the specified index.
     * @throws java.lang.ArrayIndexOutOfBoundsException
     *         because it is unchecked.
     **/
    public final synchronized long elementAt(int index)
    throws ArrayIndexOutOfBoundsException {

        // Valid indexes are 0 to size()-1; capacity beyond that is not readable.
        if ((0 > index) || (elementCount <= index) || (isEmpty())) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return elementData[index];
    }

    /**
     * Returns an enumeration of the components of this vector.
     *
     * @return an enumeration object of the elements in this vector.
     **/
    public final synchronized java.util.Enumeration elements() {

        // Enumerates a copy, so later changes to this vector do not show up in the enumeration.
        return new LongVectorEnum((LongVector) clone());
    }

    /**
     * If fewer than minCapacity free slots remain, grows the internal array by
     * the capacity increment, or by one and a half times the number of free
     * slots if that is larger.
     *
     * @param minCapacity is the number of free slots to check for.
     **/
    public final synchronized void ensureCapacity(int minCapacity) {

        long temp[];
        int sz = 0;

        // diff is the number of free slots, not the total capacity.
        int diff = elementData.length - elementCount;
        if (diff >= minCapacity) {
            return;
        }

        // Example: length 100 with 90 elements leaves 10 free; with increment 50 the array grows
        // to 150, and with increment 5 it grows by 15 (10 * 1.5) to 115.
        if (capacityIncrement > diff) {
            sz = capacityIncrement;
        } else {
            sz = (int)((double)diff * 1.5);
        }

        sz = sz + elementData.length;
        temp = new long[sz];
        // Only the elementCount used slots are copied; the rest of the new array is 0.
        System.arraycopy(elementData, 0, temp, 0, elementCount);
        elementData = temp;
    }

    /**
     * Returns the first element of the vector.
     *
     * @return the first element in the vector.
     * @throws java.util.NoSuchElementException if this vector is empty.
     **/
    public final synchronized long firstElement()
    throws java.util.NoSuchElementException {

        if (isEmpty()) {
            throw new java.util.NoSuchElementException();
        }

        return elementData[0];
    }

    /**
     * Searches for the first occurance of the given element starting from the
     * first element and returning the index of which one was found.
     *
     * @param lng is the element to search for.
     * @return -1 if the object is not in the vector or the index of the object
     *         if it is found.
     **/
    public final int indexOf(long lng) {

        if (isEmpty()) {
            return -1;
        }

        int i;

        boolean fnd = false;

        // Linear scan from the front; the first match wins for duplicates.
        for (i = 0; i < elementCount; i++) {
            if (elementData[i] == lng) {
                fnd = true;
                break;
            }
        }

        if (fnd) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Searches for the first occurance of the given element on and after the given
     * index and returning the index of which one was found.
     *
     * @param lng is the element to search for.
     * @param index is where to start searching from from the vector.
     * @return -1 if the object is not in the vector or the index of the object
     *         if it is found.
     **/
    public final synchronized int indexOf(long lng, int index) {

        if (isEmpty()) {
            return -1;
        }

        int i;
        boolean fnd = false;

        // A start index outside 0..size()-1 returns -1 instead of throwing.
        if (0 <= index && elementCount > index) {

            for (i = index; i < elementCount; i++) {

                if (elementData[i] == lng) {
                    fnd = true;
                    break;
                }
            }
            if (fnd) {
                return i;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Not implemented; does nothing.
     *
     * @param lng is the element to insert into the vector.
     * @param index is the place to insert the object.
     **/
    public final synchronized void insertElementAt(long lng, int index) {
    }

    /**
     * Returns true if the vector is empty, else false
     *
     * @return true if the vector is empty, else false
     **/
    public final boolean isEmpty() {

        if (0 == elementCount) {
            return true;
        }

        return false;
    }


    /**
     * Returns the last element of the vector.
     *
     * @return the last element of the vector
     * @throws java.util.NoSuchElementException if the vector is empty
     **/
    public final synchronized long lastElement()
    throws java.util.NoSuchElementException {

        if (isEmpty()) {
            throw new java.util.NoSuchElementException();
        }

        return elementData[elementCount - 1];
    }

    /**
     * Searches for the last occurance of the given element starting from the
     * last element and returning the index of which one was found.
     *
     * @param lng is the element to search for.
     * @return -1 if the object is not in the vector or the index of the object if
     *         it is found.
     **/
    public final int lastIndexOf(long lng) {

        if (isEmpty()) {
            return -1;
        }

        int i;

        boolean fnd = false;

        // Scans from the back, so for duplicates the highest index is returned.
        for (i = elementCount - 1; i >= 0; i--) {
            if (elementData[i] == lng) {
                fnd = true;
                break;
            }
        }

        if (fnd) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Removes all elements from this Vector object and set its size to 0.
     **/
    public final synchronized void removeAllElements() {

        // Capacity returns to the constructor's initialCapacity, not the current length.
        long temp[] = new long[initialCapacity];
        elementData = temp;
        elementCount = 0;
    }

    /**
     * Removes the object from this vector.
     *
     * @param lng is the element to remove from the vector.
     * @return 'true' if the item is removed successfully, and 'false' if the
     *          item could not be found.
     **/
    public final synchronized boolean removeElement(long lng) {

        if (isEmpty()) {
            return false;
        }

        int i;

        boolean fnd = false;

        // Only the first occurrence is removed; later duplicates stay.
        for (i = 0; i < elementCount; i++) {
            if (elementData[i] == lng) {
                fnd = true;
                break;
            }
        }

        if (false == fnd) {
            return false;
        }

        // The survivors are copied into a fresh array of the same length, so slots past the new
        // count are 0.
        long temp[] = new long[elementData.length];
        int count = elementCount - 1;

        if (0 == i) {
            System.arraycopy(elementData, 1, temp, 0, count);
        } else if (i == (elementCount - 1)) {
            System.arraycopy(elementData, 0, temp, 0, count);
        } else {
            int remainder = (elementCount - (i + 1));
            System.arraycopy(elementData, 0, temp, 0, i);
            // Shifts the tail left by one. Example: removing index 1 of [7, 8, 9] copies 7, then 9
            // to index 1.
            System.arraycopy(elementData, (i + 1), temp, i, remainder);
        }

        elementData = temp;
        elementCount = elementCount - 1;
        return true;
    }

    /**
     * Deletes the component at the specified index.
     *
     * @param index is the point in the vector from which to remove the object.
     * @throws java.lang.ArrayIndexOutOfBoundsException if the index is out of range.
     **/
    public final synchronized void removeElementAt(int index) {

        // On an empty vector any index, even an invalid one, returns without throwing.
        if (isEmpty()) {
            return;
        }

        if (0 <= index && elementCount > index) {

            long temp[] = new long[elementData.length];
            int count = elementCount - 1;

            if (0 == index) {
                System.arraycopy(elementData, 1, temp, 0, count);
            } else if (index == (elementCount - 1)) {
                System.arraycopy(elementData, 0, temp, 0, count);
            } else {
                int remainder = (elementCount - (index + 1));
                System.arraycopy(elementData, 0, temp, 0, index);
                System.arraycopy(elementData, (index + 1), temp, index, remainder);
            }

            elementData = temp;
            elementCount = elementCount - 1;
            return;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Modifies the element at the specified index.
     *
     * @param lng is the element to set.
     * @param index is the post where the object will be set in the vector.
     * @throws java.lang.ArrayIndexOutOfBoundsException if the index is out of range.
     **/
    public final synchronized void setElementAt(long lng, int index) {

        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Only existing indexes can be replaced; this never appends.
        if (0 <= index && elementCount > index) {
            elementData[index] = lng;
            return;
        }

        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Sets the size of this vector.
     *
     * @param newSize is the newSize of the vector array. if the array is already at
     *                the specified size, return. If the current size is larger than
     *                the new size, then the old elements past newSize will be lost.
     *                If the new size is larger than the current size, the extra
     *                elements are set to zero, and the internal array is replaced
     *                by one of the new size if it is not large enough.
     **/
    public final synchronized void setSize(int newSize) {

        long temp[];

        if (0 > newSize) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (elementCount == newSize) {
            return;
        }

        if (elementCount > newSize) {

            // A fresh array of the same capacity, so values past newSize read as 0 afterwards.
            temp = new long[elementData.length];
            System.arraycopy(elementData, 0, temp, 0, newSize);
            elementData = temp;
            elementCount = newSize;

        } else if (elementData.length > newSize) {

            // Capacity suffices; the new slots are zeroed in place.
            configNewElementsToNull(newSize);

        } else {

            // Capacity becomes exactly newSize with no spare slot, so the next addElement grows
            // the array.
            temp = new long[newSize];
            System.arraycopy(elementData, 0, temp, 0, elementCount);
            elementData = temp;
            configNewElementsToNull(newSize);
        }
    }

    /**
     * Zeroes slots from the old count up to newSize, then makes newSize the count.
     */
    private void configNewElementsToNull(int newSize) {

        for (int i = elementCount; i < newSize; i++) {
            elementData[i] = 0;
        }
        elementCount = newSize;
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return the number of components in this vector.
     **/
    public final int size() {

        return elementCount;
    }

    /**
     * Returns the string representation of the vector.
     *
     * @return the string representation of the vector.
     **/
    public final synchronized String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("LongVector information:\n");
        sb.append("\tinitial capacity: ");
        sb.append(Long.toString((long)initialCapacity));
        sb.append("\n\tcapacity increment: ");
        sb.append(Long.toString((long)capacityIncrement));
        sb.append("\n\tcurrent capacity: ");
        sb.append(Long.toString((long)elementData.length));
        sb.append("\n\tcurrent size (element count): ");
        sb.append(Long.toString((long)elementCount));

        for (int i = 0; i < elementCount; i++) {
            sb.append("\n\telement["
                + Integer.toString(i) + "]: "
                + Long.toString(elementData[i]));
        }
        sb.append("\n\n");
        return sb.toString();
    }


    /**
     * Trims the capacity of this Vector object to be the Vector object's current
     * size. If the capacity of this Vector is larger than its current size, then
     * the capacity is changed to equal the size by replacing its internal data
     * array, which is of type long[], kept in this Vector object's elementData
     * field, with a smaller one.
     *
     **/
    public final synchronized void trimToSize() {

        if (elementData.length == elementCount) {
            return;
        }

        // With no spare slot left, the next addElement grows the array at once.
        long temp[] = new long[elementCount];
        System.arraycopy(elementData, 0, temp, 0, elementCount);
        elementData = temp;
    }

    /**
     * This does look at the elementCount, but it really just compares the
     * contents of the vector.
     *
     * @param obj is the object to compare this object to.
     * @return true if the object equals this one, otherwise return false.
     **/
    public boolean equals(Object obj) {
        if (!(obj instanceof LongVector)) {
            return false;
        }

        // Capacity and increments are ignored; only the count and the used values decide equality.
        if (((LongVector)obj).elementCount != this.elementCount) {
            return false;
        }

        boolean match = true;

        for (int i = 0; i < elementCount; i++) {
            if (((LongVector)obj).elementData[i] != this.elementData[i]) {
                match = false;
                break;
            }
        }

        return match;
    }

    /**
     * This implementation bit wise exclusive ors all elements and returns an int
     * of the result.
     *
     * @return An int as the hash code for this object.
     **/
    public int hashCode() {
        // XOR ignores order, so [3, 5] and [5, 3] hash alike, though they are not equal. Example:
        // count 2 with 3 and 5 gives 2 ^ 3 ^ 5 = 4. Only the low 32 bits are returned.
        long result = this.elementCount;
        for (int i = 0; i < this.elementCount; i++) {
            result ^= this.elementData[i]; // bit XOR all elements
        }

        Long Lng = new Long(result);
        return Lng.intValue();
    }

}
