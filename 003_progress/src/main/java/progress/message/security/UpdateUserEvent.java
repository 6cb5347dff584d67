/*
 * Represents a change to one password user, carrying both the current user and the replacement
 * user data built with the new test pattern. The event is dispatched through callProcessMethod to
 * SecurityCache.processUpdateUserEvent, which does the actual update. For transfer, serialize
 * writes the base event fields, the user name, a length-prefixed test pattern and an optional
 * routing node name, and unserialize must read them back in exactly that order. When reading, the
 * current user is resolved by name from the cache, so only the new user's data travels in full.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
 * An <code>UpdateUserEvent</code> represents a request or report that a 
 * user's password has been changed.
 */
public final class UpdateUserEvent extends SecurityEvent {
    
    /**
     * Set by the full constructor or by unserialize; after the no-argument constructor it stays
     * null until unserialize runs.
     */
    private ProgressPasswordUser m_newUser;    // new user data
    
    UpdateUserEvent(SecurityBean source,
		    long starttime,
		    int vtime,
		    ProgressPasswordUser user,
		    ProgressPasswordUser newUser)
    {
	super(source, starttime, vtime);
	// m_user is inherited from SecurityEvent; only the new user's data is stored in this class.
	m_user = user;
	m_newUser = newUser;
    }

    /**
     * Leaves both users unset, so the object is only usable after unserialize has filled them from
     * a stream.
     */
    UpdateUserEvent()
    {
	super();
    }
    
    /**
     * Get the new user data
     */
    ProgressPasswordUser getNewUser()
    {
	return m_newUser;
    }

    void callProcessMethod(SecurityCache cache)
    {
	cache.processUpdateUserEvent(this);
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
    }

    short getType()
    {
	return 7;
    }

    void serialize(ObjectOutput out)
	throws IOException
    {
	super.serialize(out);
	// Only the name of the current user is sent, not its password; unserialize looks the user up
	// again by this name.
	out.writeUTF(m_user.getName());
	byte[] pass = m_newUser.getTestPattern();
	// The length prefix lets the reader size its buffer exactly: a 16-byte pattern is written as
	// the int 16 followed by 16 bytes.
	out.writeInt(pass.length);
	out.write(pass);

	// optional routing node name, preceded by a presence flag byte
	if (m_newUser.getRoutingNodeName() == null)
	    {
		out.writeByte(0);
	    }
	else
	    {
		out.writeByte(1);
		out.writeUTF(m_newUser.getRoutingNodeName());
	    }
    }

    void unserialize(ObjectInput in, SecurityCache cache)
	throws IOException
    {
	super.unserialize(in, cache);
	String username = in.readUTF();
	ProgressPrincipal p;

	// instanceof is false both for a null lookup result and for a principal that is not a password
	// user; either way a placeholder user with an empty password is used instead.
	if ((p = cache.getPrincipal(username)) instanceof ProgressPasswordUser)
	    {
		m_user = (ProgressPasswordUser)p;
	    }
	else
	    {
		m_user = new ProgressPasswordUser(username, "");
	    }

	// A negative length read from a corrupt stream throws NegativeArraySizeException here, before
	// any bytes are consumed.
	byte[] pass = new byte[in.readInt()];
	in.readFully(pass);

	String routingNodeName;

	if (in.readByte() == 0)
	    {
		routingNodeName = null;
	    }
	else
	    {
		routingNodeName = in.readUTF();
	    }

	// The new user always takes the same name as the current user; only the test pattern and
	// routing node name come from the stream.
	m_newUser = new ProgressPasswordUser(username, pass);
	
	m_newUser.setRoutingNodeName(routingNodeName);
    }

}
