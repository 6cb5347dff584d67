package com.bradetec.sonicmq.util.action;

/**
 * The interface Action indicates an action that can be fired by the {@link com.bradetec.sonicmq.util.action.ActionProcessor}  when
 * its associated {@link com.bradetec.sonicmq.util.action.Event} is enabled.
 * An Action is associated with a Event using the {@link com.bradetec.sonicmq.util.action.Event#Event(Action) Event}
 * constructor.  The <CODE>Action</CODE> is executed by by the <CODE>ActionProcessor</CODE> which the <CODE>Event</CODE>
 * has been put in position in.  All of <CODE>Action</CODE>s for a give <CODE>ActionProcessor</CODE> are executed in
 * the same Thread.
 *
 **/
public interface Action
{
    /**
     * Executes the <CODE>Action</CODE>.
     */
    void exec();

    /**
     * This method is to allow the Action to prepare itself for firing.
     */
    void prepareToFire();

    /**
     * This method is to allow the Action to inform the ActionProcessor that it uses some nonzero amount of memory.
     * This will be used to determine when a <CODE>ActionProcessor</CODE> has reached its limit.
     * @return	The numbers of bytes which have been allocated for this action and will be deallocated
     *          once the action has been processed.
     */
    int memsize();
}
