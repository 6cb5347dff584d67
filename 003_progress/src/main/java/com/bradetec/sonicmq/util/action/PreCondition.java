package com.bradetec.sonicmq.util.action;

/**
 *
 * A PreCondition represents an something that must take place before an <CODE>Event</CODE> can be
 * fired.  When all the preconditions have been met, the <CODE>Event</CODE> is queued to be
 * fired by the <CODE>Event</CODE>'s associated {@link ActionProcessor}.
 *
 * @see com.bradetec.sonicmq.util.action.ActionProcessor  Processor of an <CODE>Event</CODE>
 * @see com.bradetec.sonicmq.util.action.Event  Event associated with a <CODE>PreCondition</CODE>
 *
 **/
public interface PreCondition
{

}
