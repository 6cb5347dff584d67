/*
 * Records whether one principal may send to one node, starting out denied. The permission flag is
 * changed through synchronized setters and read back the same way. copyForPrincipal and
 * copyForNode make altered copies that keep the flag. Equality and hashing look only at the
 * principal, so entries for the same principal but different nodes count as equal in sets and
 * maps.
 */
package progress.message.broker;

import java.security.Principal;
import java.util.Objects;

import progress.message.zclient.Group;

/**
 * Auxiliary class to carry across all the data required for a single
 * user and node pair.
 */
public final class RoutingUserAclEntry {
	Principal m_principal;
	String m_node;
	boolean m_canSend;
	boolean m_isGroup;
	boolean m_includesGroupPerms;

	public static boolean GRANT = true;
	public static boolean DENY = false;

	public RoutingUserAclEntry(Principal principal, String node) {
		m_principal = principal;
		m_node = node;
		m_canSend = DENY;
		// Set once here, and set again in copyData whenever the principal is replaced, so it
		// always matches the current principal.
		m_isGroup 	= (principal instanceof Group); 
	}
	
	public Principal getPrincipal() {
		return m_principal; 
	}
	
	public String getNode() {
		return m_node; 
	}


	public synchronized void setPermission(boolean allow) {
		m_canSend = allow;
	}

	public synchronized void setPosPermission() {
		m_canSend = GRANT;
	}
	
	public synchronized void setNegPermission() {
		m_canSend = DENY;
	}


	public synchronized boolean getPermission() {
		return m_canSend;
	}

	

	public boolean checkPermission() {
		return m_canSend;
	}
	
	
	public RoutingUserAclEntry copyForPrincipal(Principal p) {
		return copyData(p, m_node);
	}
	
	public RoutingUserAclEntry copyForNode(String n) {
		return copyData(m_principal, n);
	}
	
	/**
	 * Starts from copy() so the permission flag carries over. It then swaps in the given principal
	 * and node and recomputes the group flag for the new principal.
	 */
	private RoutingUserAclEntry copyData(Principal p, String n)  {
		RoutingUserAclEntry newEntry = copy();
		newEntry.m_principal = p;
		newEntry.m_isGroup   = (p instanceof Group);
		newEntry.m_node = n;
		return newEntry;
	}
	
	private RoutingUserAclEntry copy()  {
		RoutingUserAclEntry copyEntry = new RoutingUserAclEntry(m_principal, m_node);
		copyEntry.m_isGroup = m_isGroup;
		copyEntry.m_node    = m_node;
		copyEntry.m_canSend = m_canSend;
		return copyEntry;
	}

	
	// override equality and hashCode so that only the
	// Principal is used for comparison
	public boolean 	equals(Object obj) {
		return (obj instanceof RoutingUserAclEntry && ((RoutingUserAclEntry)obj).getPrincipal().equals(m_principal));
	}
	
	public int hashCode() {
		return Objects.hash(m_principal);
	}

} // END: RoutingUserAclEntry
