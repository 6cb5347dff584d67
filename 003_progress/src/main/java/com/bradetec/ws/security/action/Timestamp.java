/*
 * Timestamp action with a time-to-live and its own required flag.
 */
package com.bradetec.ws.security.action;

public class Timestamp 
    extends AbstractAction 
    implements Action 
{
    private long m_ttl;
    private boolean m_timestampRequired = false;
    
    public int getType() 
    {
        return Action.TIMESTAMP;
    }
    
    public Timestamp()
    {
    }
    
    /**
     * new Timestamp(300) picks the int version constructor, so pass 300L to set the time-to-live;
     * this constructor keeps the SP 2002 default.
     */
    public Timestamp(long age)
    {
        m_ttl = age;
    }
    
    public Timestamp(int spVersion)
    {
        super(spVersion);
    }
    
    public long getTTL()
    {
        return m_ttl;
    }
    
    public void requireTimestamp()
    {
        m_timestampRequired = true;
    }
}
