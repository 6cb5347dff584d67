package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * The messages held back for one destination that PTP flow control
 * blocks: those the broker refused (nacked) and those not sent yet
 * (unsent). The build methods take the messages out of the list into a
 * stack whose pops give them in the order to send them again: the nacked
 * ones by tracking number, then the unsent ones in the order they came.
 */
public class BlockedDestList
{
    private static final Comparator BY_TRACKING = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            long ta = ((INackable) a).getGuarenteedTrackingNum();
            long tb = ((INackable) b).getGuarenteedTrackingNum();
            // Comparing the values directly avoids subtracting two longs, which could overflow
            // when cast to int.
            return (ta < tb) ? -1 : ((ta == tb) ? 0 : 1);
        }
    };

    private final String m_destination;
    private final ArrayList m_nacked = new ArrayList();
    private final ArrayList m_unsent = new ArrayList();
    private boolean m_resuming;

    /** @param destination  the full name of the blocked destination */
    public BlockedDestList(String destination)
    {
        m_destination = destination;
    }

    public String getDestination()
    {
        return m_destination;
    }

    public void addNacked(INackable m)
    {
        m_nacked.add(m);
    }

    public void addUnsent(INackable m)
    {
        m_unsent.add(m);
    }

    public boolean isResuming()
    {
        return m_resuming;
    }

    public void setResuming(boolean resuming)
    {
        m_resuming = resuming;
    }

    /** @return the nacked messages, taken out of the list, the lowest tracking number on top */
    public Stack buildOrderedNackStack()
    {
        Stack s = new Stack();
        pushNacked(s);
        return s;
    }

    /** @return the unsent messages, taken out of the list, the first that came on top */
    public Stack buildOrderedUnsentStack()
    {
        Stack s = new Stack();
        pushUnsent(s);
        return s;
    }

    /** @return all messages, taken out of the list: the nacked ones on top of the unsent ones */
    public Stack buildOrderedStack()
    {
        Stack s = new Stack();
        // Unsent messages go in first so they lie under the nacked ones: all nacked messages pop
        // before any unsent one.
        pushUnsent(s);
        pushNacked(s);
        return s;
    }

    private void pushNacked(Stack s)
    {
        // A sorted copy is pushed, and then the list is emptied.
        ArrayList sorted = new ArrayList(m_nacked);
        Collections.sort(sorted, BY_TRACKING);
        // Pushing from highest to lowest leaves the lowest on top: tracking numbers 5, 2, 9 pop as
        // 2, 5, 9.
        for (int i = sorted.size() - 1; i >= 0; i--)
            s.push(sorted.get(i));
        m_nacked.clear();
    }

    private void pushUnsent(Stack s)
    {
        // The last arrival is pushed first, so the first arrival pops first.
        for (int i = m_unsent.size() - 1; i >= 0; i--)
            s.push(m_unsent.get(i));
        m_unsent.clear();
    }

    public void emptyBlockedList()
    {
        m_nacked.clear();
        m_unsent.clear();
    }

    public int size()
    {
        return m_nacked.size() + m_unsent.size();
    }
}
