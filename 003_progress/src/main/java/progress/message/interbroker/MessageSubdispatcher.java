package progress.message.interbroker;

import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 *  This class implements a MessageDispatcher
 *  for the purpose of dispatching based upon a subject
 *  hierarchy.  This is necessary for admin connections
 *  because there are many variations of [StatefulRequest]
 *  messages, and we will need to have an admin program
 *  subscribe to these in order to dispatch them to
 *  Solicitation objects.
 *  <P>
 *  Each type of admin connection establishes a subprefix for
 *  the different types of messages it expects to receive,
 *  and we create a MessageSubdispatcher to dispatch amongst
 *  all the types of messages.
 */
public
class MessageSubdispatcher
    extends MessageHandler
    implements IMessageHandler
{
	/**
	 * The subdispatcher is its own handler and binds a wildcard subject under the prefix. For
	 * example "a.b" becomes "a.b.#" with a dispatch offset of 4, and an empty prefix becomes "#"
	 * with offset 0.
	 */
	public
	MessageSubdispatcher ( String prefix, IMessageHandler default_handler )
		throws
		EGeneralException
	{
		super ( null );
		super.replaceHandler ( this );
		m_default_handler = default_handler;

		if ( prefix.length() == 0 )
		{
			// can't construct sensible subject of the form ".#" 
			// if the prefix is the empty string, so just change the 
			// prefix to "#" rather than ".#"
			m_prefix = "#";
			m_length_prefix = 0;
		}
		else if( prefix.charAt(prefix.length()-1) == '.' )
		{
			m_prefix = prefix + "#";
			m_length_prefix = prefix.length();
		}
		else
		{
			m_prefix = prefix + ".#";
			m_length_prefix = prefix.length() + 1;
		}
		bind ( m_prefix );
	}

	// registers a handler for a subject token following the prefix
	public
	void
	addDispatcher ( String subdispatch, IMessageHandler handler )
	{
		// Keys are matched against the subject text between the prefix and the next '.', or the
		// end of the subject when there is no further '.'.
		m_table.put ( subdispatch, handler );
	}

	@Override
	public
	void
	handleMessage ( Session s, Envelope e )
	{
		Message m = e.getMessage ();
		String subject = m.getSubject ().getSubjectString ();
		String subsection = null;
		// For example, with the prefix "ID.x.#" and the subject "ID.x.DIR.y", the search starts at
		// index 5, so the lookup key is "DIR".
		int index = subject.indexOf ( '.', m_length_prefix );
		if ( index == -1 )
		{
			index = subject.length ();
		}
		try
		{
			subsection = subject.substring ( m_length_prefix, index );
		}
		catch ( StringIndexOutOfBoundsException sioobe )
		{
			// exception means the subject string is shorter
			// than the prefix, therefore we call the default handler
			m_default_handler.handleMessage ( s, e );
			return;

		}

		// An unknown token falls back to the default handler, so no message is ever dropped here.
		Object obj = m_table.get ( subsection );
		if ( obj == null )
		{
			// if we can't find a match, just go to the default handler
			m_default_handler.handleMessage ( s, e );
		}
		else
		{
			IMessageHandler mh = (IMessageHandler)obj;
			mh.handleMessage ( s, e );
		}
	} // handleMessage

	//--

	// This is the default handler in case we receive a StatefulRequest that doesn't match the table.
	private IMessageHandler m_default_handler;
	// This is the prefix we are dispatching amongst the other subjects, e.g. "ID.test.DID.#".
	private String m_prefix;
	// This is a precalculated constant of the length of the prefix.
	private int m_length_prefix;
	// This is a hash table which maps a subject token (such as "ID.DIR") to a message handler.
	private
	Hashtable m_table = new Hashtable ();

} // MessageSubdispatcher
