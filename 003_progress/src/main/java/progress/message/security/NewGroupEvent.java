package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;

/**
  * This is the sub-class of SecurityEvent for a new group.
  * It holds the new, empty ProgressGroup. 
  */
public final class NewGroupEvent extends SecurityEvent
{
    NewGroupEvent(SecurityBean  source,
                  long          starttime, 
                  int           vtime,
                  ProgressGroup group)
    {
        super(source, starttime, vtime);
        m_group = group;
    }

    NewGroupEvent()
    {
    }

    void callProcessMethod(SecurityCache cache) 
    {
        cache.processNewGroupEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // A new group has no ACL entries yet.
    }

    short getType()
    {
        return NEW_GROUP_TYPE;
    }

    void serialize(ObjectOutput out) throws IOException 
    {
        super.serialize(out);
        // Only the name is written; a new group has no members or entries to carry.
        out.writeUTF(m_group.getName());
    }

    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        super.unserialize(in, cache);
        // Always a new ProgressGroup, never looked up in the cache as the other events do.
        m_group = new ProgressGroup(in.readUTF());
    }
}
