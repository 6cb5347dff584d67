/*
 * Base for interbroker events: each subclass supplies process, and the enqueue vtime stored by
 * setEnqueueVTime is read back by getEnqueueVTime.
 */
package progress.message.interbroker;

import progress.message.zclient.DebugObject;

abstract class IBEvent extends DebugObject
{
    private long m_enqueueVTime;
	
	IBEvent(String debugname)
    {
        super( debugname);
	}
    
	IBEvent()
    {
    	super();
    }
    
    void setEnqueueVTime(long vtime)	
    {
    	m_enqueueVTime = vtime;
    }

    public abstract void process( Interbroker interbroker);
    
    long getEnqueueVTime()	
    {
    	return m_enqueueVTime;
    }
	
}
