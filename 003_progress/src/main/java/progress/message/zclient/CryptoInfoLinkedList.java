package progress.message.zclient;

import java.util.LinkedList;

/**
 * The buffers (CryptoInfo) of a message that a cipher or digest goes
 * through in order. removeFirst() gives null once the list is empty, so a
 * cipher takes the buffers with a plain loop.
 */
public class CryptoInfoLinkedList extends LinkedList<CryptoInfo>
{
    private static final long serialVersionUID = 1L;

    /** @return the first buffer, removed from the list; null if the list is empty */
    public CryptoInfo removeFirst()
    {
        // LinkedList.removeFirst throws on an empty list, while this version returns null instead.
        return isEmpty() ? null : super.removeFirst();
    }
}
