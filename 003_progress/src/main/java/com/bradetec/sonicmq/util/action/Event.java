package com.bradetec.sonicmq.util.action;

import progress.message.util.EAssertFailure;

/**
 * An <CODE>Event</CODE> is a means for an <CODE>Action</CODE> to be fired.   (See {@link com.bradetec.sonicmq.util.action.Action
 * Action}.  It may be fired immediately upon being fired, or if it has one or more <CODE>PreCondition</CODE>s that
 * must be met, it will be placed on the pending queues for the <CODE>ActionProcessor</CODE> with which it was
 * registered until all of its <CODE>PreCondition</CODE>s have been fired.  At that time, it will be placed on the
 * <CODE>ActionProcessor</CODE>'s enabled <CODE>Event</CODE> list -- the <CODE>ActionProcessor</CODE> may then be
 * waiting to execute the <CODE>Event</CODE>'s <CODE>Action</CODE>.
 *
 * <P>Upon the moving of an <CODE>Event</CODE> to the enabled <CODE>Queue</CODE> of an <CODE>ActionProcessor</CODE>,
 * the {@link com.bradetec.sonicmq.util.action.Action#prepareToFire()} method of its
 * <CODE>Action</CODE> will be invoked.  This method doesn't actually cause execution of the action but should prepare
 * it and perform whatever actions can be done to get ready for execution.  When the <CODE>ActionProcessor</CODE>'s
 * internal <I>worker</I> thread picks up a new <CODE>Event</CODE> from its enabled <CODE>Event</CODE> list, it will
 * then invoke the <CODE>Action</CODE>'s {@link com.bradetec.sonicmq.util.action.Action#exec() exec} method.</P>
 *
 * @see com.bradetec.sonicmq.util.action.ActionProcessor  ActionProcessor to which <CODE>Event</CODE> belongs
 * @see com.bradetec.sonicmq.util.action.Action ActionSystem Activity object of <CODE>Event</CODE>
 * @see com.bradetec.sonicmq.util.action.PreCondition Condition upon which <CODE>Event</CODE> will be enabled
 *
 **/
public final class Event
{
    /**
     * Limit on preconditions for events built with the single-argument constructor.
     */
    static final int DEFAULT_MAX_PRECONDITIONS = 4;

    /**
    * Creates a new action event with a given action.  The action event may be used with the <CODE>ActionProcessor
    * </CODE> with which it is eventually registered.
    *
    * @param	action	Action to be carried out when the event fires.
    * @param    maxPreConditions    Max number of preconditions associated with this event.  Will cause
    *                               {@link #addPreCondition(PreCondition) addPreCondition} to throw
    *                               ArrayOutOfBounds exceptions if it is exceeded.
    *
    *
    **/
    public Event(Action action, int maxPreConditions)
    {
        m_action = action;
        // A count of zero or less leaves m_conditions null; addPreCondition then always throws,
        // and firePreCondition fails on the null array.
        if (maxPreConditions > 0)
        {
            m_conditions = new PreCondition[maxPreConditions];
        }
    }

    /**
     * Create a new action event with a given action and no <CODE>PreCondition</CODE>s.A queued <CODE>Event</CODE>
     * must be registered with an <CODE>ActionProcessor</CODE> before it can be triggered.
     *
     * @param	action	Action to be carried out when the event fires.
     *
     **/
    public Event(Action action)
    {
        this(action,DEFAULT_MAX_PRECONDITIONS);
    }


     /**
     * Add a new precondition to the event.  Call must not be made if the event has already been added to
     * an <CODE>ActionProcessor</CODE>.
     *
     * @param    c         PreCondition to add
     *
     * @exception EAssertFailure         If event is already enqueued in a processor.
     * @exception ArrayIndexOutOfBoundsException  If the number of {@link PreCondition}s has reached is max value
     *
     **/
     public synchronized void addPreCondition(PreCondition c)
    {
        // The capacity check comes before the processor check, so a full event reports the array
        // overflow even if it is also registered.
        if (m_conditions == null || m_pending >= m_conditions.length)
        {
            throw new ArrayIndexOutOfBoundsException("Number of preconditions exceeded");
        }
        if (m_processor != null)
        {
                //Todo: add ability to remove preconditions and to re-enqueue the event in this
                // case.
                throw new EAssertFailure("Can't add precondition to event already in action processor queue");
        }
        int slot = 0;
        while (m_conditions[slot] != null)
        {
            slot++;
        }
        m_conditions[slot] = c;
        m_pending++;
    }


   /**
    * Fires the specified precondition updating any classes that are waiting for it
    * to occur when it does.
    *
    * @param	c	Precondition that is now occuring,
    * @param    syncAction  If true, executes the event's action synchronously if all
    *                      preconditions have been fired, rather than adding it to the processor's
    *                      enabled event queue.  This operation must be used with care because if the call
    *                      is made with on a <code>Lock</code> held by the <code>ActionProcessor</code>'s thread,
    *                      peformance bottlneck.  In any case, only use synchronous operation when an event
    *                      relating to the precondition is not enqueued.
    *
    * @return	True if this call fired the last pending precondition of the event.
    * 	FALSE if the condition was not associated with the event or other conditions are still pending.
    * @exception EAssertFailure  for a synchronous action, if the event is not present in the
    *                            action processor's pending queue, or for an asynchronous action if the
    *                            action processor does not exist, the method will throw an EAssertFailure.
    *
    **/
    public synchronized boolean firePreCondition(PreCondition c, boolean syncAction)
    {
        // Synchronized on the event, matching the event lock taken in addEvent, so a precondition
        // cannot fire while the event is being placed on a list.
        int size = m_conditions.length;
        int i;

        i = resetData(c, size);
        return executeAction(i, size, syncAction);
    }

   /**
    * Fires the specified precondition updating any classes that are waiting for it
    * to occur when it does.
    *
    * @param	c	Precondition that is now occuring,
    *
    * @return	True if this call fired the last pending precondition of the event; FALSE if the condition
    *           was not associated with the event or other conditions are still pending.
    *
    **/
    public boolean firePreCondition(PreCondition c) throws InterruptedException
    {
        return firePreCondition(c,false);
    }

    /**
     * Helper method for the firePrecondition method
     *
     **/
    private int resetData(PreCondition c, int size)
    {
        // Removes only the first matching slot, comparing by equals. Returns size when nothing
        // matched, including a condition that was already fired. Example: with slots [a, null, b,
        // null], firing b returns 2 and leaves one pending.
        int i=0;
        for (i=0; i<size; i++)
            {
                if (m_conditions[i] != null)
                {
                    if (m_conditions[i].equals(c))
                    {
                        m_conditions[i] = null;
                        m_pending--;
                        break;
                    }
                }
            }
        return i;
    }

    /**
     * Helper method for the firePrecondition method
     *
     **/
    private boolean executeAction(int i, int size, boolean syncAction)
            throws EAssertFailure
    {
        // An unmatched condition changes nothing and reports false.
        if (i == size)
        {
            return false;
        }
        boolean ret = false;
        if (m_pending == 0)
        {
            // All preconditions have fired: run the action now or hand the event to the processor.
            ret = true;
            if (m_processor != null)
            {
                if (syncAction)
                {
                    // Runs inline only if the event was still pending, so it cannot also be run by
                    // the worker thread; removeEvent also gives back the event's reserved size.
                    if (m_processor.removeEvent(this))
                    {
                        m_action.prepareToFire();
                        m_action.exec();
                    }
                    else
                    {
                        throw new EAssertFailure("Event already enabled");
                    }
                }
                else
                {
                    m_action.prepareToFire();
                    // prepareToFire runs on the caller's thread before the event is queued, so it
                    // always completes before exec runs on the worker.
                    m_processor.enable(this);
                }
            }
            else
            {
                if (syncAction)
                {
                    // An event that was never registered can still run synchronously;
                    // prepareToFire is not called on this path.
                    m_action.exec();
                }
                else
                {
                    throw new EAssertFailure("Event not added to action processor queue");
                }
            }
        }
        return ret;
    }

    @Override
    public String toString()
    {
        return " action event of "+m_action;
    }

    /**
     * (Package-private) Checks if all of the event's pre-conditions have been fired.
     *
     **/
    boolean isEnabled()
    {
            // Also true for an event that never had preconditions, which addEvent then queues
            // straight away.
            return (m_pending == 0);
    }

    /**
     * (Package-private) Gets the action of this event
     *
     **/
    Action getAction()
    {
            return m_action;
    }


    /**
     * Sets the event's action processor.
     * This method is only visible to <CODE>ActionProcessor</CODE>.
     *
     **/
    void setActionProcessor(ActionProcessor ap)
    {
        m_processor = ap;
    }

    public int memsize()
    {
        return m_action.memsize();
    }
    PreCondition[]  m_conditions = null;  // list of preconditions for this event.
    Action          m_action = null;        // this event's real function that corresonds to this event's action

    ActionProcessor   m_processor = null;     // action processor this event belongs to
    /**
     * Counts added preconditions that have not yet fired; slot positions do not match it once
     * earlier slots have been cleared.
     */
    int             m_pending;                // number of pending conditions remaining to be met

}
