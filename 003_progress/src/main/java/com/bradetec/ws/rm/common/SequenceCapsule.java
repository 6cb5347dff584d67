package com.bradetec.ws.rm.common;

/**
 *
 * Wrapper for sequencing content
 * 
 */

public class SequenceCapsule
{
    /**
     * All fields stay as passed in, including null; only m_returnId can change after construction.
     */
    String m_id;
    Long   m_nr;
    Boolean m_last;
    String m_returnId;
    
    /**
     * create instance
     * 
     * @param id
     * @param nr
     * @param last
     */
    public SequenceCapsule(String id, Long nr, Boolean last)
    {
        // The number and last flag are boxed and may be null; toString prints them as "null".
        m_id = id;
        m_nr = nr;
        m_last = last;
    }

    /**
     * set the return identifier
     * 
     * @param returnId of the corresponding incoming message
     */
    public void setReturnId(String returnId)
    {
        // Never set by the constructor, so it stays null until a caller supplies it.
        m_returnId = returnId;
    }

    /**
     * get the return identifier
     * 
     * @return return identifier
     */
    public String getReturnId()
    {
        return m_returnId;
    }
    
    /**
     * get the identifier
     * 
     * @return identifier
     */

    public String getId()
    {
        return m_id;
    }

    /**
     * get the sequence number
     * 
     * @return number
     */
    public Long getNr()
    {
        return m_nr;
    }

    /**
     * indicates if this is the last number in this sequence
     * 
     * @return true if this is the last number, false if not
     */
    public Boolean getLast()
    {
        return m_last;
    }

    /**
     * for logging
     */
    public String toString()
    {
        return "Seq="+m_id+","+m_nr+","+m_last;
    }
    
}


/* eof */
