package progress.message.security;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.EStartupFailure;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EGeneralException;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.util.DraDestUtil;
import progress.message.zclient.Connection;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
  * This class mediates data access to the security cache.
  * All changes to the security data go through this class,
  * which applies them to the cache and fires SecurityEvents
  * to any registered SecurityListeners.
  *
  * @see SecurityCache
  */
public class SecurityBean 
{
    /**
      * The name of the public group. Publically known.
      */
    public static final String PUBLIC_GROUP = "PUBLIC";
    
    /**
      * The name of the administrators group. 
      * (publically known)
      */
    public static final String ADMIN_GROUP = "Administrators";
    
    /**
      * The name of the DTC administrators group. 
      * (publically known)
      */
    public static final String TXN_ADMIN_GROUP = "TxnAdministrators";
  
    /**
      * The name of the brokers group.
      */
    public static final String BROKER_GROUP = "$ISYS-BROKERS";
    
    // the local security cache
    protected SecurityCache m_cache;
    
    // the listeners    
    protected Vector        m_listeners       = new Vector();
    
    /**
      * Factory method for creating a SecurityBean.
      * The connection argument is not used.
      */    
    public static SecurityBean createLocalBean(Connection serverConnection) throws EStartupFailure
    {
        try {
            return createLocalBean();
        }        
        catch (EGeneralException e) {
            String pattern = prAccessor.getString("STR096");
            Object[] args = {e};
            throw new EStartupFailure(MessageFormat.format(pattern, args));
        }
    }
        
    /**
      * Factory method for creating a SecurityBean for runtime
      */    
    public static SecurityBean createLocalBean() throws EStartupFailure
    {
        try {
            return new SecurityBean();
        }
        catch (EGeneralException e) {
            String pattern = prAccessor.getString("STR097");
            Object[] args = {e};
            throw new EStartupFailure(MessageFormat.format(pattern, args));
        }
    }
    
    private SecurityBean() throws EGeneralException
    {        
        // The cache belongs to the broker and is shared; this bean makes itself the cache's parent
        // and sets the cache's start time from the broker database log time.
        m_cache = Broker.getBroker().getSecurityCache();
        m_cache.setParent(this);
        m_cache.setStartTime(AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getLogTime());
    }
    
    /**
      * Does nothing for the local SecurityBean.
      */    
    public void startServer() throws EGeneralException
    {
    }
        
    /**
      * Add a listener for SecurityEvents
      */
    public synchronized void addSecurityListener(SecurityListener listener)
    {
        m_listeners.addElement(listener);
    }
    
    /**
      * Remove a listener for SecurityEvents
      */
    public synchronized void removeSecurityListener(SecurityListener listener)
    {
        m_listeners.removeElement(listener);
    }
    
    /** 
      * Return the starttime of the log. The starttime must be viewed
      * as a token which represents the identity of the log. All
      * entries in the log, therefore, are in the "context" of this
      * starttime. An integer value must also be determined to
      * individuate events which might be issued to the log simultaneously, 
      * but the combination of the two values uniquely identifies
      * the event.
      */
    public synchronized long getStartTime()
    {
        return m_cache.getStartTime();
    }
    
    /**
      * Returns a Vector of Strings of the secured subjects
      */
    public synchronized Vector getSecureSubjects()
    {
        return m_cache.getSecureSubjects();
    }
    
    /**
      * Returns the QOP for a subject
      */
    public synchronized QOP getQOP(String subject)
    {
        return m_cache.getQOP(subject);
    }
    
    /**
      * Returns a Vector of SubjectAclEntries for this subject
      */
    public synchronized Vector getAclEntries(String subject)
    {
        return m_cache.getAclEntries(subject);
    }
    
    /**
     * Return a vector of RoutingUserAclEntry.
     */
    public Vector getRoutingUserACLs(String node) {
        // Unlike the other readers this is not synchronized, so it can run while an event is being
        // applied.
        return m_cache.getRoutingUserACLs(node);
    }
    
    /**
      * Returns a boolean indicating whether the specified routing node has the 
      * specified principal in its ACLs
      */
    public synchronized boolean isRoutingUserAuthorized(String node, Principal principal) {
        return m_cache.isRoutingUserAuthorized(node, principal);
    }
    
    /**
      * Return the SubjectAclEntry for the specified (subject, Principal).
      * Return null if it does not exist
      */
    public synchronized SubjectAclEntry getAclEntry(String subject, Principal prin) {
        Vector acls = m_cache.getAclEntries(subject);
        // Entries are matched by principal only, and the last match in the Vector wins.
        for (int i=acls.size()-1; i>=0; i--) {
            SubjectAclEntry sae = (SubjectAclEntry) acls.elementAt(i);
            if (sae.getPrincipal().equals(prin)) return sae;
        }
        return null;
    }
    
    /**
      * Returns Vector of user names that start with prefix.
      * Uses ProgressPasswordUser.getRoutingNodeName to distinguished
      * admin user and routing user.
      * if prefix is empty(="") gets all of the users
      * @see getRoutingUserNames that only returns routing users.
      */
    public synchronized Vector getUserNames(String prefix) {
        // An empty prefix matches every name; a null prefix throws.
        boolean getAll = (prefix.length() == 0);

        Vector ret = new Vector();
        Enumeration prins = m_cache.getPrincipals();
        while (prins.hasMoreElements()) {
            Object p = prins.nextElement();
            if (p instanceof ProgressPasswordUser) {
                String routingNodeName = ((ProgressPasswordUser)p).getRoutingNodeName();
                // Users with a routing node name are routing users and are left out here;
                // getRoutingUserNames returns only those.
                if (routingNodeName == null) {
                    String userName = ((ProgressPasswordUser)p).getName();
                    addElement(getAll, userName, prefix, ret);
                }
            }
        }
        return ret;
    }
    
    /**
      * Returns Vector of routing user names and routing node names that start with prefix
      */
    public synchronized Vector getRoutingUserNames(String prefix) {
        Vector ret = new Vector();
        boolean getAll = (prefix.length() == 0);

        Enumeration prins = m_cache.getPrincipals();
        while (prins.hasMoreElements()) {
            Object p = prins.nextElement();
            if (p instanceof ProgressPasswordUser) {
                String routingNodeName = ((ProgressPasswordUser)p).getRoutingNodeName();
                if (routingNodeName != null) {
                  String userName = ((ProgressPasswordUser)p).getName();
                  if (getAll || userName.startsWith(prefix)) {
                        // Each result is a two-element array holding the user name and then the
                        // routing node name.
                        String[] routingUserInfo = new String[2];
                        routingUserInfo[0] = userName;
                        routingUserInfo[1] = routingNodeName;
                        
                        ret.addElement(routingUserInfo);
                  }
                }
            }
        }        
        
        return ret;
    }
    
    /**
      * Returns ProgressPasswordUser
      * Returns null when no user corresponds to name
      */
    public synchronized ProgressPasswordUser getUser(String name) {
        ProgressPrincipal p = m_cache.getPrincipal(name);
        if (p instanceof ProgressPasswordUser) return (ProgressPasswordUser)p;
        return null;
    }    

    /**
      * Returns Vector of group names
      */
    public synchronized Vector getGroupNames() {
        return getGroupNames("");
    }
    
    /**
      * Returns Vector of group names that start with prefix
      */
    public synchronized Vector getGroupNames(String prefix) {
        Vector ret = new Vector();
        boolean getAll = (prefix.length() == 0);

        Enumeration prins = m_cache.getPrincipals();
        while (prins.hasMoreElements()) {
            Object p = prins.nextElement();
            if (p instanceof ProgressGroup) {
                String name = ((ProgressGroup)p).getName();
                addElement(getAll, name, prefix, ret);
            }
        }
        return ret;
    }
   
    /**
      * Returns Vector of external (non built-in) group names
      */
    public synchronized Vector getExternalGroupNames(){
        return getExternalGroupNames("");
    }
      
    /**
      * Returns Vector of external (non built-in) group names that start with prefix
      */   
    private synchronized Vector getExternalGroupNames(String prefix){
        Vector   ret      = new Vector();
        boolean  getAll   = (prefix.length() == 0);
        Enumeration prins = m_cache.getPrincipals();
        while (prins.hasMoreElements()) {
            Object p = prins.nextElement();
            // Built-in groups are skipped, so only groups created by administrators are listed.
            if ((p instanceof ProgressGroup) && (!(((ProgressGroup)p).isInternalPrincipal()))) {

                String name = ((ProgressGroup)p).getName();
                addElement(getAll, name, prefix, ret);
            }
        }
        return ret;        
    }
    
    private void addElement(boolean getAll, String name, String prefix, Vector ret)
    {
        if (getAll || name.startsWith(prefix)) {
            ret.addElement(name);
        }
    }
    
    /**
      * Returns ProgressGroup
      * Returns null when no group corresponds to name
      */
    public synchronized ProgressGroup getGroup(String name) {
        ProgressPrincipal p = m_cache.getPrincipal(name);
        if (p instanceof ProgressGroup) return (ProgressGroup)p;
        return null;
    }    
    
    // ------------------------------------------------------------------
    // these methods alter the security data and fire a new
    // SecurityEvent.
    // ------------------------------------------------------------------   
    
    /**
      * Set the QOP for the given subject. There will be only
      * one QOP per subject. 
      * @return void
      * @param subject_name The name of the subject for which the acl
      *                     should be changed
      * @param qop The quality of protection for the subject
      */
    public synchronized void setQOP(String subject_name,
                                    QOP    qop) throws IOException 
    {
        newEvent(m_cache.prepareSetQOPEvent(subject_name, qop));
    }
    
    /**
      * Delete the QOP for the given subject. There will be only
      * one QOP per subject. 
      * @return void
      * @param subject_name The name of the subject for which the acl
      *                     should be changed
      */
    public synchronized void delQOP(String subject_name) throws IOException 
    {
        traceSubject(subject_name);
        newEvent(m_cache.prepareDelQOPEvent(subject_name));
    }
    
    /**
      * Set routing user ACL entry for this routing node 
      * If the user already have an entry, change the (pos, neg) permissions
      */ 
    public synchronized void setRoutingUserAclEntry(String nodeName, RoutingUserAclEntry aclEntry)
    throws EUnknownPrincipal, IOException {
        newEvent(m_cache.prepareSetRoutingUserAclEntryEvent(nodeName, aclEntry));
    }

    /**
      * Set (add or replace) an ACL entry for the given subject 
      * @return void
      * @param subject_name The name of the subject for which the acl
      *                     should be changed
      * @param sae The SubjectAclEntry
      * @exception EUnknownPrincipal Thrown if the SubjectAclEntry
      *                             contains a Principal which is
      *                             unknown to the database
      */
    public synchronized void setAclEntry(String          subject_name,
                                         SubjectAclEntry sae) 
           throws EUnknownPrincipal,
                  IOException
    {
        traceSubject(subject_name);
        // The null check comes first, so a null subject name falls through to the plain single
        // event.
        if ((null != subject_name) &&
            (subject_name.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL)))
        {
            newEvent(m_cache.prepareSetAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL , sae));
            newEvent(m_cache.prepareSetAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, sae));
        }
        else
        {
            newEvent(m_cache.prepareSetAclEntryEvent(subject_name, sae));
        }
        // An entry on "#" is copied to the root subject too, so both carry the same permissions;
        // delAclEntry removes both in the same way.
        if ( null != subject_name && subject_name.equals("#") ) {
        	newEvent(m_cache.prepareSetAclEntryEvent("$SonicMQ-Root-Subject", sae));
        }
    }
    
    private void traceSubject(String subject_name) {
        
    }
    
    /**
      * Delete the ACL entry for the given subject. A specific
      * ACL entry is deleted from the subject. The sae instance
      * passed into this method must be a valid SubjectAclEntry
      * from the ACL list of the subject.
      * @return void
      * @param subject_name The name of the subject from which the
      *                     SubjectAclEntry should be removed
      * @param sae The SubjectAclEntry
      */
    public synchronized void delAclEntry(String          subject_name,
                                         SubjectAclEntry sae) 
           throws IOException
    {
        // This mirrors setAclEntry exactly, so that an entry set through the URL wildcard or "#"
        // is removed from every subject it was written to.
        if ((null != subject_name) &&
            (subject_name.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL)))
        {
            newEvent(m_cache.prepareDelAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, sae));
            newEvent(m_cache.prepareDelAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, sae));
        }
        else
        {
            newEvent(m_cache.prepareDelAclEntryEvent(subject_name, sae));
        }
        if ( null != subject_name && subject_name.equals("#") ) {
        	newEvent(m_cache.prepareDelAclEntryEvent("$SonicMQ-Root-Subject", sae));
        }
    }
    
    /**
      * Discard the routing user ACL entry for this routing node
      */ 
    public synchronized void delRoutingUserAclEntry(String nodeName, Principal principal) throws IOException {
        newEvent(m_cache.prepareDelRoutingUserAclEntryEvent(nodeName, principal));
    }

    /**
      * Add a new ProgressPasswordUser. 
      *
      * @param user The user
      */
    public synchronized void setUser(ProgressPasswordUser user) 
           throws EPrincipalExists,
                  EPrincipalConflict,
                  IOException
    {     
        newEvent(m_cache.prepareSetUserEvent(user));
    }
       
    /**
      * Delete a ProgressPasswordUser. If the user specified
      * does not exist, this request is ignored.
      * @param name The name of the user to discard
      */
    public synchronized void delUser(String name) throws IOException 
    {
        // A name that is unknown or belongs to a group produces no event, so the delete is
        // silently ignored.
        if (getUser(name) != null) {
            newEvent(m_cache.prepareDelPrincipalEvent(name));
        }
    }
    
    /**
      * Add a new ProgressGroup. 
      *
      * @param name The name of the group
      */
    public synchronized void newGroup(String name) throws EPrincipalExists, IOException 
    {     
        newEvent(m_cache.prepareNewGroupEvent(name));
    }
    
    /**
      * Delete a ProgressGroup. If the group specified
      * does not exist, this request is ignored.
      *
      * @param name The name of the group to discard
      */
    public synchronized void delGroup(String name) throws IOException 
    {     
        // A name that is unknown or belongs to a user produces no event, so the delete is silently
        // ignored.
        if (getGroup(name) != null) {
            newEvent(m_cache.prepareDelPrincipalEvent(name));
        }
    }
    
    /**
      * Add a ProgressPasswordUser to a ProgressGroup
      *
      * @param groupname The name of the group
      * @param username The name of the user
      * @exception EUnknownPrincipal Thrown if the groupname or
      *                             username do not exist as
      *                             Principals in the DB
      */
    public synchronized void addGroupMember(String groupname,
                                            String username) 
           throws EUnknownPrincipal,
                  IOException
    {     
        newEvent(m_cache.prepareAddGroupMemberEvent(groupname, username));
    }

    /**
      * Remove a ProgressPasswordUser from a ProgressGroup.
      *
      * @param groupname The name of the group
      * @param username The name of the user
      */
    public synchronized void removeGroupMember(String groupname,
                                               String username) 
           throws EUnknownPrincipal,
                  IOException
    {     
        newEvent(m_cache.prepareRemoveGroupMemberEvent(groupname, username));
    }
    
    /**
      * Does nothing.
      */
    public synchronized void setStartTime(long starttime) 
           throws EDatabaseException,
                  EGeneralException
    {
    }

    /**
      * Determines if the SecurityEvent identified by starttime and
      * vtime has been committed. Always returns true.
      */
    synchronized boolean wasEventCommitted(long starttime,
                                           int  vtime) 
           throws EDatabaseException
    {
        // There is no separate commit record, so every event counts as committed.
        return true;
    }
    
    /**
     * A name conflicts when any principal, user or group, already has it.
     */
    boolean isUserConflict(String name) throws EDatabaseException
    {
        return (m_cache.getPrincipal(name) != null);
    }
    
    protected void fireSecurityEvent(SecurityEvent evt)
    {
        // The size is read once; a listener added during the loop is not called for this event.
        // This method is not synchronized itself and relies on callers that hold the lock.
        int size = m_listeners.size();
        for (int i=0; i<size; i++) {
        ((SecurityListener)m_listeners.elementAt(i)).securityUpdate(evt);
        }
    }
    
    /**
      * Sends a new security event into the system: applies it to
      * the local cache and then notifies the listeners. A null
      * event is ignored.
      */
    private void newEvent(SecurityEvent evt) throws IOException
    {
        // A null event from the prepare method means there is nothing to apply; otherwise the
        // cache is updated before listeners are told, so a listener reading the cache sees the
        // change.
        if (evt != null) {
            m_cache.processEvent(evt);
            fireSecurityEvent(evt);
        }
    }
}
