package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.util.EAssertFailure;
import progress.message.zclient.QOP;

/**
  * SecDBReinitEvent represents the "regenesis" event of
  * re-initing the security DB. This class is used only to
  * update the SubjectSpace. The data needed to accomplish
  * this update are the old permissions and ACLs that need
  * to be deleted from the SubjectSpace. These old data
  * are passed to the constructor and stored inside this class.
  */
public final class SecDBReinitEvent extends SecurityEvent
{
    private Hashtable m_acls;  // table of old Vectors of SubjectAclEntry
    private Hashtable m_qops;  // table of old QOP's
    
    // ------------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------------
    SecDBReinitEvent(SecurityBean source,
                     long         starttime, 
                     int          vtime,
                     Hashtable    acls,     // table of Vectors of SubjectAclEntry
                     Hashtable    qops)     // table of QOPs
    {
        super(source, starttime, vtime);
        m_acls = acls;
        m_qops = qops;
    }
    
    // ------------------------------------------------------------------------
    // SecurityEvent methods
    // ------------------------------------------------------------------------
    
    void callProcessMethod(SecurityCache cache) 
    {
        // do nothing!
    }

    /**
     * This method will update the ss with this event's definitions.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss) 
    {
        // First, delete the old ACLs
        
        Enumeration enu = m_acls.keys();
        // Keys are subject names, and each value is a Vector of the SubjectAclEntry objects that
        // applied to that subject before the reinit.
        while (enu.hasMoreElements())
        {
            String subject = (String)enu.nextElement();
            Vector acls = (Vector)m_acls.get(subject);
            // Each stored ACL entry of the subject is removed one at a time; walking from the end
            // keeps the indices of entries still to visit unchanged.
            for (int i=acls.size()-1; i>=0; i--)
            {
                ss.removeSubjectObject(subject, 
                                       (SubjectAclEntry)acls.elementAt(i));
            }
        }
        
        // Now do the same for the QOPs
        
        enu = m_qops.keys();
        while (enu.hasMoreElements())
        {
            String subject = (String)enu.nextElement();
            ss.removeSubjectObject(subject, 
                                   (QOP)m_qops.get(subject));
        }
        
        // The old entries must be removed before the policies are loaded again, or the old and the
        // new definitions would both be present afterwards.
        ss.resetCache();
        ss.loadPolicies();
        
    }
    
    short getType()
    {
        // This event is never written to the log, so it has no type code and readEvent cannot
        // produce it.
        return -1;
    }
    
    void serialize(ObjectOutput out) throws IOException 
    {
        // This event exists only to update the subject space in memory, so writing it to a stream
        // is treated as an assertion failure.
        throw new EAssertFailure("Attempted to serialize SecDBReinitEvent");
    }
    
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException 
    {      
        throw new EAssertFailure("Attempted to unserialize SecDBReinitEvent");
    }

}
