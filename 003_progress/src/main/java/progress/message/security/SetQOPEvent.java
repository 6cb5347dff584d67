package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

import progress.message.broker.AgentSubjectSpace;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.QOP;
import progress.message.zclient.SessionConfig;

/**
  * This is the sub-class of SecurityEvent for a QOP set.
  * It holds the subject and the QOP. 
  */
public final class SetQOPEvent extends SecurityEvent
{    
   /**
     * Creates a new SetQOPEvent. This is the "live"
     * constructor, called when the event originates locally. 
     */
    SetQOPEvent(SecurityBean source,
                long         starttime, 
                int          vtime,
                String       subject,
                QOP          qop)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_qop     = qop;
    }
  
    /**
      * Creates a new, uninitialized SetQOPEvent.
      * Note that an uninitialized SecurityEvent is only valid for
      * use with readObject()! 
      */
    SetQOPEvent()
    {
    }
    
    // ------------------------------------------------------------------------
    // SecurityEvent methods
    // ------------------------------------------------------------------------
    
    void callProcessMethod(SecurityCache cache) 
    {
        cache.processSetQOPEvent(this);
    }
    
    /**
     * This method will update the ss with this event's definitions.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        try {
            // A subject with invalid syntax is logged as a warning rather than thrown, so one bad
            // entry does not stop the replay, and the cache is still reset.
            ss.put(m_subject, m_qop);
        } catch (EInvalidSubjectSyntax e) {
            String pattern = prAccessor.getString("STR134");
            Object[] args = {m_subject};
            SessionConfig.logMessage(MessageFormat.format(pattern, args), SessionConfig.getLevelWarning());
        }
        ss.resetCache();
    }
    
    short getType()
    {
        return SET_QOP_TYPE;
    }
    
    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // The QOP is written as a whole serialized object, unlike the ACL events, which write
        // names and permission bytes.
        out.writeObject(m_qop);
    }
    
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        try {
            super.unserialize(in, cache);
            m_subject = in.readUTF();
            m_qop     = (QOP)in.readObject();
        }
        catch (ClassNotFoundException e) {
            // A missing QOP class is a setup error rather than bad data, so it is raised as an
            // Error instead of an IOException.
            throw new NoClassDefFoundError(e.toString());
        }
    }
    
}
