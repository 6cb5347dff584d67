/*
 * Keeps a registry of broker acceptors, grouped by acceptor name, with each group mapping acceptor
 * ids to Acceptor objects. The first holder constructed is published as a process-wide instance
 * that getAcceptorHolder returns. Separate references track the primary and interbroker acceptors,
 * set either through addAcceptor flags or through their setters. destroy shuts every registered
 * acceptor down and empties all state.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class AcceptorHolder {

	/**
	 * Maps acceptor name to an inner Hashtable of acceptor id to Acceptor; removeAcceptor drops a
	 * group once it becomes empty.
	 */
	private Hashtable m_acceptors = new Hashtable( 8 );

	private Acceptor m_primaryAcceptor = null;

	private Acceptor m_interbrokerAcceptor = null;

	private String m_defaultRoutingURL = null;

	/*
	 * We eliminate synchronization on static getAcceptorHolder method by
	 * keeping a static reference to the possibly volatile value
	 */
	private static volatile AcceptorHolder s_acceptorHolder;

	// lock guarding the creation of the single holder instance
	private static final Object ACCEPTORHOLDER_OBJ = new Object();

	/**
	 * Only the first instance is published, by double-checked locking on the volatile field; later
	 * instances work but are never returned by getAcceptorHolder.
	 */
	public AcceptorHolder() {
		if( s_acceptorHolder == null ) {
			synchronized( ACCEPTORHOLDER_OBJ ) {
				if( s_acceptorHolder == null )
					s_acceptorHolder = this;
			} // sync
		} // if
	} // ctor: AcceptorHolder

	/**
	 * Returns null until some holder has been constructed.
	 */
	public static AcceptorHolder getAcceptorHolder() {
		return s_acceptorHolder;
	} // getAcceptorHolder

	/**
	 * The group for a name is created on first use, and a repeated id within the same name
	 * replaces the earlier acceptor. For example, adding ids a1 and a2 under the name TCP gives
	 * one group with two entries.
	 */
	public void addAcceptor( String acceptorName, String acceptorId, Acceptor acceptor, boolean primaryAcceptor,
			boolean bInterbrokerAcceptor ) {

		Hashtable acceptors;

		synchronized( this ) {
			acceptors = (Hashtable)m_acceptors.get( acceptorName );
			if( acceptors == null ) {
				acceptors = new Hashtable( 4 );
				m_acceptors.put( acceptorName, acceptors );
			} // if
			acceptors.put( acceptorId, acceptor );
		} // sync

		// The primary and interbroker references are assigned outside the lock.
		if( primaryAcceptor ) {
			m_primaryAcceptor = acceptor;
		} // if

		if( bInterbrokerAcceptor ) {
			m_interbrokerAcceptor = acceptor;
		} // if
	} // addAcceptor

	/**
	 * Scans the groups until one holds the id, so an unknown id changes nothing. The primary and
	 * interbroker references are left as they are.
	 */
	public void removeAcceptor( String acceptorId ) {

		boolean bFound = false;

		synchronized( this ) {
			Iterator it = m_acceptors.entrySet().iterator();
			while( it.hasNext() && !bFound ) {
				Map.Entry entry = (Map.Entry)it.next();
				Hashtable acceptors = (Hashtable)entry.getValue();
				if( acceptors.containsKey( acceptorId ) ) {
					acceptors.remove( acceptorId );
					if( acceptors.size() < 1 ) {
						m_acceptors.remove( entry.getKey() );
					} // if
					bFound = true;
				} // if
			} // while
		} // sync

	} // removeAcceptor

	/**
	 * Enumerates the inner per-name Hashtables, not Acceptor objects.
	 */
	public Enumeration getAcceptors() {
		return ( m_acceptors.elements() );
	} // getAcceptors

	public Enumeration getAcceptorNames() {
		return ( m_acceptors.keys() );
	} // getAcceptorNames

	public Enumeration getAcceptors( String acceptorName ) {
		Hashtable m = (Hashtable)m_acceptors.get( acceptorName );
		if( m == null )
			return null;

		return ( m.elements() );
	} // getAcceptors by name

	/**
	 * Searches every group without taking the holder lock and returns the first acceptor whose id
	 * matches, or null.
	 */
	public Acceptor getAcceptor( String acceptorId ) {
		Iterator it;
		Enumeration acceptors = m_acceptors.elements();
		while( acceptors.hasMoreElements() ) {
			Hashtable hlst = (Hashtable)acceptors.nextElement();
			it = hlst.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry entry = (Map.Entry)it.next();
				if( entry.getKey().equals( acceptorId ) ) {
					return (Acceptor)entry.getValue();
				} // if
			} // while
		} // while
		return null;
	} // getAcceptor

	public Acceptor getPrimaryAcceptor() {
		return m_primaryAcceptor;
	} // getPrimaryAcceptor

	public String getDefaultRoutingURL() {
		return m_defaultRoutingURL;
	} // getDefaultRoutingURL

	public void setDefaultRoutingURL( String strDefaultRoutingURL ) {
		m_defaultRoutingURL = strDefaultRoutingURL;
	} // setDefaultRoutingURL

	public Acceptor getInterbrokerAcceptor() {
		return m_interbrokerAcceptor;
	} // getInterbrokerAcceptor

	public void setPrimaryAcceptor( Acceptor paAcceptor ) {
		if( m_primaryAcceptor != paAcceptor ) {
			m_primaryAcceptor = paAcceptor;
		} // if
	} // setPrimaryAcceptor

	public void setInterbrokerAcceptor( Acceptor iaAcceptor ) {

		if( m_interbrokerAcceptor != iaAcceptor ) {
			m_interbrokerAcceptor = iaAcceptor;
		} // if
	} // setInterbrokerAcceptor

	/**
	 * Counts names, not acceptors: the TCP example above gives 1.
	 */
	public int count() {
		return m_acceptors.size();
	} // count

	public void destroy() {
		synchronized( this ) {
			Enumeration elms = m_acceptors.elements();
			while( elms.hasMoreElements() ) {
				Hashtable lst = (Hashtable)elms.nextElement();
				Enumeration e2 = lst.elements();
				while( e2.hasMoreElements() ) {
					Acceptor a = (Acceptor)e2.nextElement();
					// Acceptor.shutdown only signals the acceptor thread and returns at once if
					// that thread was never started; it does not wait for it.
					a.shutdown();
				} // while
			} // while
			m_acceptors.clear();
		} // sync
		m_primaryAcceptor = null;
		m_interbrokerAcceptor = null;
		m_defaultRoutingURL = null;
	} // destroy

	/**
	 * Returns the first HTTPAcceptor on that port in enumeration order, or null if none matches.
	 */
	public HTTPAcceptor findHttpAcceptor( int port ) {
		Iterator it;
		HTTPAcceptor hs;
		Enumeration acceptors = m_acceptors.elements();

		while( acceptors.hasMoreElements() ) {
			Hashtable hlst = (Hashtable)acceptors.nextElement();
			it = hlst.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry entry = (Map.Entry)it.next();
				if( entry.getValue() instanceof HTTPAcceptor ) {
					hs = ( (HTTPAcceptor)entry.getValue() );
					if( hs.getPort() == port ) {
						return hs;
					} // if
				} // if
			} // while
		} // while
		return null;
	} // findHttpAcceptor

} // class AcceptorHolder
