package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.parser.MessageSelector;
import progress.message.util.EAssertFailure;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;

/**
 * Per-priority cursors of one or more message selectors over a queue.
 */
class SelectorElement
{
    /**
     * removeMessageSelector treats this key as the receiver without a selector, clearing only the
     * match-all flag and leaving the selector list alone.
     */
    public final static String RECEIVER_WITHOUT_SELECTOR_STRING = "";
                            
    // NumPriorities
    private int m_numPriorities;      
    
    //m_elems will be allocated by numPriorities;    
    //If m_elems == null, that means selector hasn't start working at all
    //If m_elems != null, but the elem at a specific priority is that priority's
    //queue token, the queue is empty (or exhausted) under the priority.
    private QElement[] m_elems = null;
    
    //cursor to elems which were re-enqueued. (transaction rollback, release, recover)
    private QElement[] m_reenqueueStartElems = null;
    /**
     * The re-enqueued block sits at the head of each priority. Start and end are either both null
     * or both set; every method that changes one keeps that pairing.
     */
    private QElement[] m_reenqueueEndElems = null;
    
    //Ptr into the queue tokens to allow access to the tokens. 
    private QElement[] m_queuePriorityTokens; 

    //highest priority that may still hold elements to search; -1 when none
    private int m_prio;
    
    //msg selector for the selector element
    private MessageSelector m_msgSelector = null;
    
    //The flag indicates the above selector is duplicated.
    private boolean m_hasMultipleSelectors = false;
    
    //the msg selector list
    private LinkedList m_msgSelectorList = null;
    
    //the msg selector list key. (for checking dup quickly)
    private Hashtable m_msgSelectorListKey = null;

    // true if a receiver without a selector is attached to this selector element
    private boolean m_hasMatchAllSelector = false;

    private String m_queueName;

    public SelectorElement(MessageSelector ms,
                           int numPriorities, 
                           QToken[] queuePriorityTokens,
                           String queueName)
    {
        //Set msg selector
        m_msgSelector = ms;
        
        //Set m_numPriorities
        m_numPriorities = numPriorities;
        
        //set m_queuePriorityTokens
        m_queuePriorityTokens = queuePriorityTokens;
        
        //set queue name. its for debug string only now
        m_queueName = queueName;
        
        //initialize Ptr elements
        initializeElems();
    }

    /**
     * Iterates through queue priorities to initialize the elems array.
     * Each cursor is set to the first element of its priority and m_prio
     * to the highest priority which holds elements.
     */
    private void initializeElems()
    {
        // stays -1 if the queue is empty across all priorities.
        m_prio = -1;

        // The arrays are allocated only on first use. Recycle nulls them, so any cursor method
        // called after recycle needs resetCursor (or another initializing call) first.
        if (m_elems == null)
        {
            m_elems = new QElement[m_numPriorities];
            m_reenqueueStartElems = new QElement[m_numPriorities];
            m_reenqueueEndElems = new QElement[m_numPriorities];
        }
        
        // The token array holds numPriorities+1 entries, and token i+1 comes just before the
        // elements of priority i. Because the loop runs upward, m_prio ends at the highest
        // priority that is not empty.
        for (int i = 0; i < m_numPriorities; i++)
        {
            // the first element of priority i follows the token at i+1;
            // if it is the token at i, this priority is empty.
            m_elems[i] = m_queuePriorityTokens[i+1].m_next;

            if (m_elems[i] != m_queuePriorityTokens[i])
                m_prio = i;
            
            //initialize re-enqueue pointers
            m_reenqueueStartElems[i] = null;
            m_reenqueueEndElems[i] = null;
        }
    }


    /**
     * updates the cursor to reflect the element that we just enqueued
     *
     * @param   elem        element which we have enqueued
     */
    public void updateCursorOnEnqueue(QElement elem)
    {
        if (elem instanceof QToken)
            throw new EAssertFailure(this + ": updateCursorOnEnqueue called with QToken");

        
        int prio = elem.getPriority();
        // A cursor may rest only on its own priority's token. Any other token means the cursor ran
        // past the end of its priority.
        if (m_elems[prio] instanceof QToken && m_elems[prio] != m_queuePriorityTokens[prio]) 
            throw new EAssertFailure(this + 
                ": updateCursorOnEnqueue detected invalid QToken (prio = " + prio + ")");

        // only a cursor sitting on the queue token moves to the new element
        if (m_elems[prio] == m_queuePriorityTokens[prio])
        {
            m_elems[prio] = elem;
            
            // An enqueue at a lower priority must not lower m_prio, because higher priorities may
            // still hold elements not yet searched.
            m_prio = (prio > m_prio ? prio : m_prio); // don't reduce the prio
        }
    }


    public void updateCursorOnReenqueue(QElement elem)
    {
        if (elem instanceof QToken)
            throw new EAssertFailure(this + ": updateCursorOnReenqueue called with QToken");

        int prio = elem.getPriority();

        // Re-enqueue is only allowed at the head of a priority, right after token prio+1.
        if (elem != m_queuePriorityTokens[prio + 1].m_next)
            throw new EAssertFailure(this +  
                ": updateCursorOnReenqueue elem doesn't match first at this priority (prio = " + prio + ")");

        // If the element were already under the main cursor, it would be visited twice: once from
        // the block and once from the main cursor.
        if (elem == m_elems[prio])
            throw new EAssertFailure(this +  
                ": updateCursorOnReenqueue elem matches m_elems[prio] (prio = " + prio + ")");

        // Start and end must both be null or both be set.
        if (!((m_reenqueueStartElems[prio] == null) == (m_reenqueueEndElems[prio] == null)))
            throw new EAssertFailure(this + ": updateCursorOnReenqueue " +
                "m_reenqueueStartElems[prio]=" + m_reenqueueStartElems[prio] + ", " +
                "m_reenqueueEndElems[prio]=" + m_reenqueueEndElems[prio] + " (prio = " + prio + ")");

        // this is implicitly re-enqueuing to the head of this prio
        m_reenqueueStartElems[prio] = elem;
                
        // if this is the first element put in the list, reinitialize m_reenqueueEndElems         
        if (m_reenqueueEndElems[prio] == null)
            m_reenqueueEndElems[prio] = elem;
            
        // The block may sit above the current search priority, including when m_prio is -1, so the
        // search priority is raised to reach it.
        m_prio = (prio > m_prio ? prio : m_prio);
    }


    /**
     * updates the cursor to reflect the element that we just dequeued.<P>
     * this method is not protected with sync since the caller
     * should do that.
     * 
     * @param   elem        element which we have dequeued
     */
    public void updateCursorOnDequeue(QElement elem)
    {
        // a q token is not provided here.
        if (elem instanceof QToken)
            throw new EAssertFailure(this + ": updateCursorOnDequeue called with QToken");

        int prio = elem.getPriority();
            
        // dequeuing the head of the re-enqueue block: advance its cursor
        if (elem == m_reenqueueStartElems[prio])
        {
            // Dequeuing the head of the block moves the block's start forward instead of leaving
            // it on a removed element.
            incrementReenqueueCursor(prio);
        }
        // dequeuing the end of the re-enqueue block: shrink the block
        else if (elem == m_reenqueueEndElems[prio])
        {
            // bump backwards. This also removes this element from the list
            // We don't have to update the cursor because we're dequeuing.
            m_reenqueueEndElems[prio] = elem.m_prev;

            // The end must stay inside the priority. Stepping back to null or onto a token means
            // the start and end no longer bracket a block.
            if (m_reenqueueEndElems[prio] == null)
                throw new EAssertFailure(this + 
                    ": updateCursorOnDequeue reenqueue block hit null " + "(prio = " + prio + ")");

            if (m_reenqueueEndElems[prio] instanceof QToken)
                throw new EAssertFailure(this + 
                    ": updateCursorOnDequeue reenqueue block hit QToken " + "(prio = " + prio + ")");
        } 

        // This check does not depend on the block branches above, so the main cursor also moves
        // off a dequeued element.
        if (elem == m_elems[prio])
        {
            incrementMainCursor(prio);
        }
    }


    /**
     * Advances the cursor at the given priority, preferring the
     * re-enqueue cursor when it is set.
     * 
     * @param prio      the priority to increment the cursor
     */
    public void incrementCursor(int prio)
    {
        // Re-enqueued elements come before the main cursor's position, so they are returned and
        // consumed first.
        if (m_reenqueueStartElems[prio] != null)
        { 
            incrementReenqueueCursor(prio);
        }
        else
        {
            incrementMainCursor(prio);
        }
    }
        

    private void incrementReenqueueCursor(int prio)
    {
        // For a one-element block, both ends are cleared together so the null pairing holds.
        if (m_reenqueueStartElems[prio] == m_reenqueueEndElems[prio])
        {
            m_reenqueueStartElems[prio] = null;
            m_reenqueueEndElems[prio] = null;
        }
        else
        {
            // Only the start moves. The end stays fixed until the start reaches it.
            m_reenqueueStartElems[prio] = m_reenqueueStartElems[prio].m_next;
        }

        checkPrioritiesAndDropMPrio(prio);
    }


    private void incrementMainCursor(int prio)
    {
        // if we get here, we are trying to increment from the main cursor
        // of this priority

        if (m_elems[prio] instanceof QToken)
            throw new EAssertFailure(this + 
                ": incrementCursor called when already at a QToken (prio = " + prio + ")");

        // increment
        m_elems[prio] = m_elems[prio].m_next;

        // don't give back a q token unless it's the original
        if (m_elems[prio] instanceof QToken && m_elems[prio] != m_queuePriorityTokens[prio])
            throw new EAssertFailure(this + 
                ": incrementCursor detected invalid QToken (prio = " + prio + ")");

        checkPrioritiesAndDropMPrio(prio);
    }

    
    /**
     * This lowers m_prio by one step only. The priority below is not checked here, so it may be
     * empty.
     */
    private void checkPrioritiesAndDropMPrio(int prio)
    {
         // only if _all_ of these are true  .... 
         //      (1) prio == this.prio
         //      (2) nothing is in the reenqueue cursor
         //      (3) the main cursor is at the queue token
         // do we lower our low-watermark
         
         if (m_prio == prio && 
             m_reenqueueStartElems[prio] == null &&
             m_elems[prio] == m_queuePriorityTokens[prio])
         {
             m_prio--;
         }
    }


    /**
     * Returns the element at these coordinates
     */
    public QElement getCursorElement(int prio)
    {
        // The re-enqueue block takes precedence over the main cursor, matching incrementCursor.
        if (m_reenqueueStartElems[prio] != null)
            return m_reenqueueStartElems[prio];
        else
            return m_elems[prio];
    }


    /**
     * returns the current prio cursor
     */
    public int getSearchPriority()
    {
        return m_prio;
    }

    public void setSearchPriority(int prio)
    {
        m_prio = prio;
    }


    /**
     * returns true if we're as far as we can search ...
     */
    public boolean getAtEnd()
    {
        // m_prio drops below zero only once every priority is exhausted, or when it is set that
        // way.
        return (m_prio < 0);
    }


    public void resetCursor()
    {
        initializeElems();
    }


    public void setMessageSelector(MessageSelector ms, String key)
    {
        if (m_msgSelectorList == null)
        {
            //This is the first time to attach the message selector
            m_msgSelectorList = new LinkedList();
            m_msgSelectorListKey = new Hashtable();
        }
        
        // The first selector goes in m_msgSelector, and into the keyed list only when a key is
        // given. Any later one, or any selector once a match-all receiver exists, marks the
        // element as having several.
        if ((m_msgSelector == null) && (!m_hasMatchAllSelector)) 
        {
            m_msgSelector = ms;

            if (null != key)
            {
                m_msgSelectorListKey.put(key, m_msgSelectorList.append(ms));
            }
        }
        else
        {
            //Indicate the QElement has multiple selectors
            m_hasMultipleSelectors = true;
            // The key must be non-null here, since Hashtable rejects null keys.
            m_msgSelectorListKey.put(key, m_msgSelectorList.append(ms));
        }
        
        //reset cursor. if empty selector is added, s.e. cursor may jump back ....
        initializeElems();
    }


    /**
     * @return true if no selector is left on this selector element
     */
    public boolean removeMessageSelector(String key)
    {
        // The key must be non-null, because equals is called on it.
        if (key.equals(RECEIVER_WITHOUT_SELECTOR_STRING))
	    {
            m_hasMatchAllSelector = false;
	    }
	    else
	    {
            if (!m_hasMultipleSelectors)
            {
                //Not multiple selectors,so just reset the selector field
                m_msgSelector = null;
                // The single-selector field is cleared only when no other selectors are attached.
                removeListNodeFromMsgSelectorList(key);
            }
            else
            {
                //Ok,it has more than one selectors,remove from the list
                removeListNodeFromMsgSelectorList(key);
            }
        }
        
        // A selector set only through the constructor never enters the list, so removing another
        // key still reports the element as empty.
        if ((!m_hasMatchAllSelector) && 
               ((m_msgSelectorList == null) || 
                (m_msgSelectorList.count() <= 0) ) )
        {
            // This selector element is ready to be blown away,
            // the selector list is empty.
            return true;
        }

        return false;
    }

    
    private void removeListNodeFromMsgSelectorList(String key)
    {
        if ( (key != null) &&
             (m_msgSelectorListKey != null) )
        {
            ListNode ln =  (ListNode) m_msgSelectorListKey.remove(key);
            if (ln != null)
            {
                m_msgSelectorList.remove(ln);
            }
        }
    }

    /**
     * return a message selector
     */
    public MessageSelector getMessageSelector()
    {
        return m_msgSelector;
    }
    
    public boolean hasMultipleSelectors()
    {
        return m_hasMultipleSelectors;
    }
    
    /**
     * set flag if has empty selector receivers.
     */
    public void setHasMatchAllSelector()
    {
        if (!m_hasMatchAllSelector)
        {
            m_hasMatchAllSelector = true;
            initializeElems(); // initialize Ptr elements
        }
    }
    
    public boolean hasMatchAllSelector()
    {
        return m_hasMatchAllSelector;
    }
    
    /**
     * @return the selectors attached, or null if none were ever attached
     */
    public Enumeration getMessageSelectorList()
    {
        if (m_msgSelectorList != null)
        {
            return m_msgSelectorList.elements();
        }
        
        return null;
    }
    
    public void recycle()
    {
        // Cursors are left unallocated. Only the search priority is preset, to the top priority.
        m_prio = m_numPriorities - 1;
        
        //set Ptr elements to null now. 
        //This also indicate that this selector element is no longer in use
        m_elems = null;
        
        //set both re-enqueue elems to null as well
        m_reenqueueStartElems = null;
        m_reenqueueEndElems = null;

        //let GC claim these resources for use later.
        m_msgSelector = null;
        m_hasMultipleSelectors = false;
        m_msgSelectorList = null;
        // The shared key table is emptied before the reference is dropped.
        if (m_msgSelectorListKey != null)
            m_msgSelectorListKey.clear();
        m_msgSelectorListKey = null;
        
        m_hasMatchAllSelector = false;
    }


    /**
     * info helping to identify both this object and the
     * queue and receivers associated with it
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("SelectorElement ");

        // The count is shown only once more than one selector has been attached.
        if (m_hasMultipleSelectors )
        {
            if (m_msgSelectorList != null)
            {
                sb.append("with ").append(m_msgSelectorList.count()).
                   append(" selectors ");
            }
        }
        if (m_hasMatchAllSelector )
        {
            sb.append("with match-all selector ");
        }

        sb.append("on queue \"").append(m_queueName).append('"');

        return sb.toString();
    }
}
