package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.QOP;

/**
  * This is the sub-class of SecurityEvent for a QOP delete.
  * It holds the subject and the QOP that is removed. 
  */
public final class DelQOPEvent extends SecurityEvent
{    
    DelQOPEvent(SecurityBean source,
                long         starttime, 
                int          vtime,
                String       subject,
                QOP          qop)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_qop     = qop;
    }

    DelQOPEvent()
    {
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processDelQOPEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        // Removes the QOP held by the event from the subject, then resets the cache so lookups see
        // the change.
        ss.removeSubjectObject(m_subject, m_qop);
        ss.resetCache();
    }

    short getType()
    {
        return DEL_QOP_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        out.writeUTF(m_subject);
        // Written with Java serialization, so the QOP class must be serializable and present on
        // the reader.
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
            // This method may only throw IOException, so a missing QOP class becomes an unchecked
            // error.
            throw new NoClassDefFoundError(e.toString());
        }
    }
}
