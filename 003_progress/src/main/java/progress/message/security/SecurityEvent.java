package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;

/**
  * This is the parent class of all events which represent 
  * changes to the security system instance. A set of events
  * stored together defines, therefore, the entire set of
  * security system conditions. A particular instance of
  * the security system is described by these events from
  * start "until now." 
  * 
  * Events represent changes to the following classes in
  * the system:
  * <ul>
  * <li> ACLs
  * <li> QOPs
  * <li> Principal 
  * </ul>
  * For detailed documentation of these changes, see the specific
  * subclasses. 
  *
  * Events can be written to and read from object streams.
  */
public abstract class SecurityEvent
{    
    // ------------------------------------------------------------------------
    // class variables
    // ------------------------------------------------------------------------

    /**
      * The time when the source cache for this event was initialized
      * (i.e. what instance of the security subsystem issued this
      * event).
      */
    private Long m_starttime;
    
    /**
      * The order of this event relative to the other events
      * of the same starttime.
      */
    private Integer m_vtime;
    
    /**
      * The ProgressPasswordUser target of the event..
      */
    protected ProgressPasswordUser m_user;
    
    /**
      * The ProgressGroup target of the event..
      */
    protected ProgressGroup m_group;
    
    /**
      * The subject_name of the target of the event..
      */
    protected String m_subject;
    
    /**
      * The SubjectAclEntry target of the event..
      */
    protected SubjectAclEntry m_aclEntry;
    
    /**
      * The QOP target of the event..
      */
    protected QOP m_qop;
    
    // security constants
    static final short SET_QOP_TYPE            = 1;
    /**
     * These codes are written to the stream as shorts and used by readEvent to select the class,
     * so an existing value must never be renumbered or reused.
     */
    static final short DEL_QOP_TYPE            = 2;
    static final short NEW_ACL_ENTRY_TYPE      = 3;
    static final short UPDATE_ACL_ENTRY_TYPE   = 4;
    static final short DEL_ACL_ENTRY_TYPE      = 5;
    static final short NEW_USER_TYPE           = 6;
    static final short UPDATE_USER_TYPE        = 7;
    static final short DEL_PRINCIPAL_TYPE      = 8;
    static final short NEW_GROUP_TYPE          = 9;
    static final short ADD_GROUP_MEMBER_TYPE   = 10;
    static final short REMOVE_GROUP_MEMBER_TYPE= 11;
    static final short DEL_ROUTING_USER_ACL_ENTRY_TYPE = 12;
    static final short NEW_ROUTING_USER_ACL_ENTRY_TYPE = 13;
    
    // ------------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------------
    
	/**
      * Creates a new SecurityEvent. This is the "live" constructor,
      * called when the event originates locally. 
	  */
    protected SecurityEvent(SecurityBean source,
                            long         starttime, 
                            int          vtime)
    {
        m_starttime = new Long(starttime);
        m_vtime     = new Integer(vtime);
    }
    
	/**
      * Creates a new, uninitialized SecurityEvent. Note that
      * an uninitialized SecurityEvent is only valid for
      * use with readObject()! 
	  */
    protected SecurityEvent()
    {
    }
    
    // ------------------------------------------------------------------------
    // attributes
    // ------------------------------------------------------------------------
    
    /**
      * Returns the starttime of the log in which this event was created.
      */
    public long getStartTime()
    {
        // This fails with a NullPointerException on an event built with the uninitialized
        // constructor that has not yet been read.
        return m_starttime.longValue();
    }
    
    /**
      * Returns the virtual order of this event relative to the 
      * global log. See getStartTime() method for more information.
      */
    public int getVTime()
    {
        return m_vtime.intValue();
    }
    
	/**
      * Return the ProgressPasswordUser target of the event, or
      * null if none.
      */
    public ProgressPasswordUser getUser()
    {
        return m_user;
    }
    
    /**
      * Return the ProgressGroup target of the event, or
      * null if none.
      */
    public ProgressGroup getGroup()
    {
        return m_group;
    }
    
    /**
      * Return the subject_name target of the event, or
      * null if none.
      */
    public String getSubject()
    {
        return m_subject;
    }
    
    /**
      * Return the SubjectAclEntry target of the event, or
      * null if none.
      */
    public SubjectAclEntry getAclEntry()
    {
        return m_aclEntry;
    }
    
    /**
      * Returns the QOP target of the event, or null if none.
      */
    public QOP getQOP()
    {
        return m_qop;
    }
    
    // ------------------------------------------------------------------------
    // abstract methods
    // ------------------------------------------------------------------------
    
    /**
      * This method will call the specific method in the cache
      * to process the event. This uses the Visitor design pattern
      * to remove "business logic" from the body of this class.
      */
    abstract void callProcessMethod(SecurityCache cache);
    
    /** 
      * This method will update the subject space with the event's data.
      */
    public abstract void updateSubjectSpace(AgentSubjectSpace ss);
    
	/**
	  * Method that writes the data for this event to the output stream
      */
    void serialize(ObjectOutput out)  throws IOException 
    {
        // The type code is written first so readEvent can pick the class before any other field is
        // read; subclasses append their own fields after the call to super.
        out.writeShort(getType());
        out.writeLong(m_starttime.longValue());
        out.writeInt(m_vtime.intValue());
    }
    
	/**
	  * Method that reads this instance from the input stream
      */
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException
    {      
        // Start time and vtime are read in the same order serialize writes them; a subclass has to
        // call this first and then read its own fields in its write order.
        m_starttime = new Long(in.readLong());
        m_vtime     = new Integer(in.readInt());
    }
    
    /**
	  * Method that returns the type code for this event
      */
    abstract short getType();
    
	/**
	  * Static method to fetch an event of the correct type from
	  * the input stream. All subclasses will be created using their
      * "uninitialized" constructor, then the event will be read
      * in before it's returned. 
      */
    public static SecurityEvent readEvent(ObjectInput    in,
                                          SecurityCache  cache) throws IOException
    {
        SecurityEvent evt = null;
        short type = in.readShort();
        // The uninitialized constructor is used and the fields are filled by unserialize, which
        // may need the cache to resolve principals by name.
        switch (type) {
        case SET_QOP_TYPE:
            evt = new SetQOPEvent();
            break;
        case DEL_QOP_TYPE:
            evt = new DelQOPEvent();
            break;
        case NEW_ACL_ENTRY_TYPE:
            evt = new NewAclEntryEvent();
            break;
        case UPDATE_ACL_ENTRY_TYPE:
            evt = new UpdateAclEntryEvent();
            break;
        case DEL_ACL_ENTRY_TYPE:
            evt = new DelAclEntryEvent();
            break;
        case NEW_USER_TYPE:
            evt = new NewUserEvent();
            break;
        case UPDATE_USER_TYPE:
            evt = new UpdateUserEvent();
            break;
        case DEL_PRINCIPAL_TYPE:
            evt = new DelPrincipalEvent();
            break;
        case NEW_GROUP_TYPE:
            evt = new NewGroupEvent();
            break;
        case ADD_GROUP_MEMBER_TYPE:
            evt = new AddGroupMemberEvent();
            break;
        case REMOVE_GROUP_MEMBER_TYPE:
            evt = new RemoveGroupMemberEvent();
            break;            
        case DEL_ROUTING_USER_ACL_ENTRY_TYPE:
            evt = new DelRoutingUserAclEntryEvent();
            break;
        case NEW_ROUTING_USER_ACL_ENTRY_TYPE:
            evt = new NewRoutingUserAclEntryEvent();
            break;
        // An unknown code stops the read with an IOException, since the length of the rest of the
        // event cannot be known.
        default:
            // unknown event type
            String pattern = prAccessor.getString("STR133");
            Object[] args = {Integer.toString(type)};
            throw new IOException(MessageFormat.format(pattern, args));
        }
        evt.unserialize(in, cache);
        return evt;
    }
}
