package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IPointCut;

/**
 * This is a convenience class that implements empty methods for all methods
 * in IPointCut that are relevant to agents. It can be extended to override
 * only those methods that are applicable to the interceptor it represents.
 */
public abstract class AgentPointCut implements IPointCut
{
    /**
     * No-op defaults; subclasses override only the callbacks they need.
     */
    public void onNewConnection( IContext context ){}
    public void onNewSession( IContext context ){}
    public void onNewQueueMessage( IContext context ){}
    public void onNewTempQueue( IContext context ){}
    public void onNewTopicMessage( IContext context ){}
    public void onMessageDelivery( IContext context ){}
}
