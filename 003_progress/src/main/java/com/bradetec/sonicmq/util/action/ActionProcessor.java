package com.bradetec.sonicmq.util.action;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.util.Queue;
import progress.message.zclient.DebugThread;

/**
 * An ActionProcessor together with {@link com.bradetec.sonicmq.util.action.Event}s executes
 * {@link com.bradetec.sonicmq.util.action.Action}s when certain enabling conditions called
 * {@link com.bradetec.sonicmq.util.action.PreCondition}s are established.  An <CODE>ActionProcessor</CODE> is a
 * <CODE>Thread</CODE> which has a queue of enabled <CODE>Event</CODE>s, which when de-queued and fired cause their
 * associated <CODE>Action</CODE>s to be executed.  Each <CODE>Action</CODE> is associated with an <CODE>Event</CODE>
 * using the {@link com.bradetec.sonicmq.util.action.Event#Event(Action) Event} constructor.
 *
 * <P>When an <CODE>Event</CODE> is added, an <CODE>ActionProcessor</CODE> will put it on the event queue if
 * its conditions have all been fired.</P>
 *
 * <P>Other <CODE>Event</CODE>s which have registered as <CODE>ActionProcessor</CODE> but whose conditions have not
 * all been fired will be saved to an internal list of pending <CODE>Event</CODE>s.  Once conditions are established on
 * the item in this list, which will cause the all the preconditions to have been fired, an internal method
 * (in package-private scope only <I>Event</I> may call this method) will be invoked to remove the <CODE>Event</CODE>
 * from the pending list and enqueue it for firing.</P>
 *
 * <P>When an <CODE>Event</CODE> is added to the enabled queue, the <CODE>ActionProcessor</CODE>'s
 * {@link com.bradetec.sonicmq.util.action.ActionProcessor#waitForFire() waitForFire} method is notified.  When this
 * occurs the Event is de-queued from the enabled <CODE>Event</CODE> queue and its <CODE>Action</CODE> is invoked.</P>
 *
 * <P>An <CODE>Action</CODE> should try to do a minimal amount of work and or risk deadlocking either during its
 * {@link com.bradetec.sonicmq.util.action.Action#exec() exec} or
 * {@link com.bradetec.sonicmq.util.action.Action#prepareToFire() prepareToFire} operations.
 * For example, if an <CODE>Action</CODE> were to be associated with a <CODE>MesssageReceiver</CODE> then its internal
 * implementation of <CODE>prepareToFire</CODE> should note its enabling and begin processing, however it should actually
 * perform none of that processing until its {@link com.bradetec.sonicmq.util.action.Action#exec()
 * exec} method has been invoked.  During that exec method, the <CODE>Action</CODE> may work in conjuction with the
 * <MessageReceiver> to lock the <CODE>Destination</CODE> and do its work before unlocking the <CODE>Destination</CODE>
 * again and returning.</P>
 *
 * @see com.bradetec.sonicmq.util.action.Action			Action associated with each <CODE>Event</CODE>
 * @see com.bradetec.sonicmq.util.action.Event					Triggers enabling of an <CODE>Action</CODE>
 * @see com.bradetec.sonicmq.util.action.PreCondition			Enabling condition of an <CODE>Event</CODE>
 * @see com.bradetec.sonicmq.util.action.ActionProcessor#waitForFire()	Waits until the enabled <CODE>Event</CODE>s have been taken
 * @see com.bradetec.sonicmq.util.action.ActionProcessor#waitAndReserveRoom(Event)
 *       Allows <CODE>ActionProcessor</CODE> to block if it reaches it size limit
 *
 **/
public class ActionProcessor extends DebugThread
{
    /**
     * Default byte budget for a processor; the no-name and name-only constructors both use it.
     */
    static final int DEFAULT_MAX_SIZE = Config.LOG_QUEUE_SIZE;

    /**
     * Creates an empty new action processor.  There is a limit to the amount of memory
     * the ActionProcessor can queue.  Once this limit is reached, the
     * {@link #waitAndReserveRoom(Event)} will block until there is room, or until a request to shutdown the
     * processor has been made.
     */
    public ActionProcessor()
    {
        this("Action Processor", DEFAULT_MAX_SIZE);
    }


    /**
     * Creates an empty new action processor with a given name.
     *
     * @param	name	Name (for debugging) assigned to this <CODE>ActionProcessor</CODE>; should be of
     *		the format <COMPONENT_NAME>_<USE>_<SIZE>
     *
     * @see	com.bradetec.sonicmq.util.action.ActionProcessor#ActionProcessor(String, int) to test memory reservation/blocking features
     *
     **/
    public ActionProcessor(String name)
    {
        this(name, DEFAULT_MAX_SIZE);
    }


    /**
     * Creates an empty new action processor with a given name and size.
     *
     * @param	name	Name (for debugging) assigned to this <CODE>ActionProcessor</CODE>; should be of
     *		the format <COMPONENT_NAME>_<USE>_<SIZE>
     * @param maxSize The maximum amount of memory this action processor may use to hold pending actions.
     *
     **/
    public ActionProcessor(String name, int maxSize)
    {
        super(name);
        _maxSize = maxSize;
        m_enabled = new Queue();
        // Enterprise edition keeps pending events in a LinkedList, which allows the same event
        // twice and removes in insertion order; otherwise a HashSet is used, so a duplicate add
        // collapses to one entry.
        m_pending = BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition() ? new LinkedList() : new HashSet();
    }


    /**
     * Creates an empty new event for this action processor.
     *
     * @param	action	Action to be associated with the event
     * @return	New empty event
     *
     **/
    public Event createEvent(Action action)
    {
        return new Event(action);
    }


    /**
     * Creates an empty new event for this action processor.
     *
     * @param	action	Action to be associated with the event.
     * @param   maxPreconditions	Maximum number of preconditions associated with this event.  After the max has been reached,
     *          the {@link Event#addPreCondition(PreCondition)} method will throw an
     *          <code>ArrayIndexOutOfBoundsException</code>
     * @return	New empty event
     *
     **/
    public Event createEvent(Action action, int maxPreconditions)
    {
        return new Event(action, maxPreconditions);
    }

    /**
     * Non-blocking form of waitAndReserveRoom: adds the event's size to the running total only
     * when it fits, and returns false without waiting when it does not.
     */
    public synchronized boolean reserveRoom(Event evt)
    {
        int size = evt.memsize();
        boolean hasRoom = hasRoom(size);
        if (hasRoom)
        {
            _currentSize += size;
        }
        return hasRoom;
    }

    /**
     * Caller must hold this monitor. Example: with a limit of 100 and 90 in use, a 20-byte event
     * is refused, but a 500-byte event is accepted when nothing is in use, so a single oversized
     * event can never block forever.
     */
    private boolean hasRoom(int size)
    {
        // An empty processor always accepts an event, even one larger than the limit
        return _currentSize+size <=_maxSize || _currentSize == 0;
    }

    /**
     * Blocks until the event fits or shutdown starts, then reserves its size. Once shutting down
     * it returns without reserving, so the caller must not assume room was taken.
     */
    public synchronized void waitAndReserveRoom(Event evt) throws InterruptedException
    {
        int size = evt.memsize();
        while (!hasRoom(size) && ! isShuttingDown())
        {
            // Woken by threadMain after each action completes and when the worker exits, both of
            // which lower _currentSize.
            this.wait();
        }

        if (!isShuttingDown())
        {
            _currentSize += size;
        }
    }


    /**
     * Waits until an <CODE>ActionProcessor</CODE>'s enabled <CODE>Event</CODE> queue is
     * empty then returns.  This is particularly useful as a
     * synchronization mechanim for tests or for shutting down.
     *
     * @exception	InterruptedException	If the thread is interrupted by another thread
     *
     **/
    public void waitForFire()
                    throws InterruptedException
    {
        synchronized (m_enabled)
        {
            while (!m_enabled.isEmpty())
            {
                m_enabled.wait();
            }
        }
    }

    /**
     * Adds an action to the list of actions to be fired.This event will be added either to the pending list if
     * its pending list has a non-zero or to the fired list if all of its associated pre-conditions
     * have already occurred.
     *
     * @param	evt	Action event to be fired
     * @param	isReserved	True if room for the event has already been reserved
     *
     **/
    public void addEvent(Event evt, boolean isReserved)
    {
        // When room was not reserved beforehand the size is still counted, even if this takes the
        // total over the limit; no check is made here.
        if (!isReserved)
        {
            synchronized (this)
            {
                _currentSize += evt.memsize();
            }
        }

        // Locking the event keeps isEnabled consistent with firePreCondition, which is
        // synchronized on the event, so the event cannot become enabled between the test and the
        // choice of list.
        synchronized (evt)
        {
            // Must be set before the enabled check, because firePreCondition reads m_processor to
            // decide between enabling the event and failing.
            evt.setActionProcessor(this);
            if (!evt.isEnabled())
            {
                // put the event on the pending queue
                synchronized (this)
                {
                    m_pending.add(evt);
                }
            }
            else
            {
                // Event is enabled immediately, so put it on the enabled queue and
                // wake up any threads that are waiting on enabled events.
                synchronized (m_enabled)
                {
                    m_enabled.enqueue(evt);
                    // Wakes both the worker in threadMain and any callers blocked in waitForFire.
                    m_enabled.notifyAll();
                }
            }
        }
    }

    /**
     * Remove an action to the list of actions to be fired.This event will be removed from the pending list,
     * though it may still be on the enabled queue.
     *
     * @param	evt	Action event to be removed.
     * @return true if event was on the pending queue, false otherwise
     *
     **/
    public synchronized boolean removeEvent(Event evt)
    {
        boolean result =  m_pending.remove(evt);
        if (result)
        {
            _currentSize -= evt.memsize();
        }
        return result;
    }



    /**
     * Package-private method called by an <CODE>Event</CODE> to place itself on the enabled <CODE>Event</CODE> queue.
     * Removes the action from the pending list.
     *
     * @param	evt	Action to be enabled.
     *
     **/
    void enable(Event evt)
    {
        synchronized (this)
        {
            m_pending.remove(evt);
        }

        // Event is enabled so put it on the enabled queue and
        // wake up any threads that are waiting on enabled events.
        synchronized (m_enabled)
        {
            m_enabled.enqueue(evt);
            m_enabled.notifyAll();
        }
    }


    /**
     * To make a subclass of {@link progress.message.zclient.DebugThread} you need to override
     * the method threadMain.  Once this method has returned, the thread will stop.  Here, an action processor
     * waits for events on the enabled queue, de-enqueues them and executes their <CODE>Action</CODE>s.
     *
     * @see	progress.message.zclient.DebugThread
     *
     **/
    @Override
    public void threadMain()
    {
        try
        {
            // Loops until interrupted. Interrupting while blocked on the queue ends the loop
            // immediately; an interrupt arriving during an action ends it on the next check.
            while (!Thread.interrupted())
            {
                Event evt = null;
                synchronized (m_enabled)
                {
                    try
                    {
                        // Block until an event is enqueued.
                        while (m_enabled.isEmpty())
                        {
                            m_enabled.wait();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        // Interrupted while waiting, so stop the thread.
                        return;
                    }
                    // Wakes waitForFire callers as soon as the queue is empty, which can be before
                    // the dequeued action has finished running.
                    evt = (Event)m_enabled.dequeue();

                    //Calling notifyAll on the enabled queue will wake up any threads that are waiting
                    // using waitForFire().  This allows the background thread to completely process
                    // any given event.
                    m_enabled.notifyAll();
                }

                if (DEBUG)
                    debug("ActionProcessor exec: "+evt.getAction());

                // Execute the action triggered by the dequeued event.
                try
                { // do this to avoid spurious errors at exit when threads try to use a db after it's been closed.
                // If the broker is exiting, a RuntimeException from the action is swallowed and
                // the thread interrupts itself so the loop stops; otherwise the exception
                // propagates and ends the thread.
                evt.getAction().exec();
                }
                catch(RuntimeException ex)
                {
                  if(!Broker.exiting) throw ex;
                  interrupt();
                }
                synchronized (this)
                {
                    // Releases the event's bytes and wakes producers blocked in
                    // waitAndReserveRoom. This is skipped when an exception propagates, but the
                    // finally block then resets the total.
                    _currentSize -= evt.memsize();
                    this.notifyAll();
                }
            }
        }
        finally
        {
            synchronized (this)
            {
                // On exit the accounting is zeroed so that blocked producers re-check, and an
                // empty processor always has room.
                _currentSize = 0;
                this.notifyAll();
            }
        }
    }

    private Collection   m_pending;         // Queue of <CODE>Event</CODE>s which have not yet been fired
    private Queue        m_enabled;         // Queue of <CODE>Event</CODE>s that have been fired and are
                                            // ready to have their action executed.
    private final int    _maxSize;          // max amount of memory allowed on this queue
    /**
     * Guarded by this processor's monitor; m_enabled is guarded by its own monitor.
     */
    private int          _currentSize;      // The number of bytes currently being used for pending actions

}
