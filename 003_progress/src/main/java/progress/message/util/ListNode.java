package progress.message.util;

/**
 * One node of a LinkedList or IndexedList; obj is the element it holds.
 */
public class ListNode
{
    public Object obj;

    ListNode next;
    ListNode prev;
    Object key;

    public ListNode(Object obj)
    {
        // Links and key are set only within this package.
        this.obj = obj;
    }
}
