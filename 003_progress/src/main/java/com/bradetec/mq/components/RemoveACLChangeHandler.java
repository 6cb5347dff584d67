package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IClientContextTracker;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.security.SecurityCache;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;
import progress.message.broker.Config;

/**
 *          This class converts the config change item deleted notification
 *          of an ACL entry into a removal of that entry from the security bean.
 *          If the principal of the entry is external and no other ACL entry
 *          refers to it, the principal is removed from the security bean too.
 *          A user still in use by a client context is not removed.
 *
 */

public class RemoveACLChangeHandler implements IAttributeChangeHandler
    {

    /**
     * The name of the principal.
     */     
    private String          m_principalName         = null;
    
    /**
     * The type of the principal.
     */     
    private String          m_principalType         = null;

    /**
     * The subject of the ACL entry (topic, destination) 
     * for which the group is being removed.
     */     
    private String          m_resourceName          = null;

    /**
     * The ACL entry's type (publish, subscribe, etc).
     */     
    private String          m_aclType               = null;

    /**
     * Constructor
     * 
     * @param principalName       The name of the principal.
     * @param principalType       The type of the principal.
     * @param resourceName        The subject of the ACL entry (topic, destination) 
     *                            for which the group is being removed.
     * @param aclType             The ACL entry's type (publish, subscribe, etc.).
     */
    public RemoveACLChangeHandler( String   principalName,
                                   String   principalType,
                                   String   resourceName,
                                   String   aclType )
        {

        m_principalName         = principalName;
        m_principalType         = principalType;
        m_resourceName          = resourceName;
        m_aclType               = aclType;

        }

    
    /**
     * This method is called when the ACL for the principal is removed.
     * The corresponding ACL entry is deleted from the security bean.
     */
    public void itemDeleted( )
        {

        // The principal is looked up by type, so a name shared by a user and a group resolves to
        // the configured type only.
        Principal p = null;
        if (m_principalType.equalsIgnoreCase( "GROUP" ))
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );
        else
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( m_principalName );
        
        // A principal missing from the security bean is rebuilt as an external, ACL-created one so
        // the deletion can still match entries by name.
        if (p == null)
            {
            if (m_principalType.equalsIgnoreCase( "GROUP" ))
                {
                p = new ProgressGroup( m_principalName );
                ((ProgressPrincipal)p).setInternalPrincipal(false);
                ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);
                }
            else
                {
                // The password is empty because this user exists only to carry the name into the
                // ACL removal.
                p = new ProgressPasswordUser( m_principalName, "" );
                ((ProgressPrincipal)p).setInternalPrincipal(false);
                ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);
                }
            }

        // Always true after the block above.
        if (p != null)
            {
            // Routing user ACLs are kept separately from subject ACLs and removed by a different
            // call.
            if (m_aclType.equals( "ROUTING_USER_ACL" ))
                {
                try {AgentRegistrar.getAgentRegistrar().getSecurityBean().delRoutingUserAclEntry( m_resourceName, p );}
                catch (IOException ioe)
                    {
                    SessionConfig.logMessage( ioe.getMessage(),
                                              ioe,
                                              SessionConfig.getLevelInfo() );
                    }
                }
            else
                {
                 try
                    {
                    // The grant and deny entries are built and removed separately because the
                    // entry's sign is not known here; removing both clears whichever one exists.
                    SubjectAclEntry delEntryPos = new SubjectAclEntry(p);
                    SubjectAclEntry delEntryNeg = new SubjectAclEntry(p);

                    setSubjectACLPermissions( m_aclType, "GRANT",  delEntryPos );
                    setSubjectACLPermissions( m_aclType, "DENY",   delEntryNeg );

                    // An IOException from the grant removal is logged and the deny removal
                    // still runs.
                    try
                        {
                        AgentRegistrar.getAgentRegistrar().getSecurityBean().delAclEntry( m_resourceName, delEntryPos );
                        }
                    catch (IOException ioe)
                        {
                        SessionConfig.logMessage( ioe.getMessage(),
                                                  ioe,
                                                  SessionConfig.getLevelInfo() );
                        }
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delAclEntry( m_resourceName, delEntryNeg );
                    }
                catch (IOException ioe)
                    {
                    SessionConfig.logMessage( ioe.getMessage(),
                                              ioe,
                                              SessionConfig.getLevelInfo() );
                    }
                }

            // only external principals may need to be removed as well
            try
                {
                // Only a principal flagged as external triggers the cleanup check; internal ones
                // are kept even when their last ACL is gone.
                if (!((ProgressPrincipal)p).isInternalPrincipal())
                    removeExternalPrincipal();
                }
            catch (Exception e)
                {
                // A cleanup failure is only logged at info level, so the ACL removal above still
                // counts as done.
                SessionConfig.logMessage( e.getMessage(),
                                          e,
                                          SessionConfig.getLevelInfo() );
                }

            // Fields are cleared so that a repeated itemDeleted call fails on a null field instead
            // of removing the entries again.
            m_principalName         = null;
            m_principalType         = null;
            m_resourceName          = null;
            m_aclType               = null;

            }
            
        }

    /**
     * This method provides no change abilities, therefore it is empty.
     */
    public void itemModified( Object newValue )
        {

        //empty method

        }


    /**
     * Removes the external principal of the deleted ACL entry
     * from the security bean. There are three steps to 
     * executing the removal:
     *      a) The principal cannot be internal.
     *      b) Ensure that no other SUBJECT or ROUTING USER ACLs refer
     *         to this principal. If there is one that refers to this
     *         principal, we should not go ahead with the removal.
     *      c) Remove the external principal from the security bean.
     *
     * @return true if we have removed the external principal, false if not.
     */
    private final boolean removeExternalPrincipal()
        {
        // Without a security cache the other ACL references cannot be checked, so nothing is
        // removed.
        SecurityCache cache = Broker.getBroker().getSecurityCache();
        if(cache == null)
            return(false);

        /* step a) */
        if ( m_principalType.equalsIgnoreCase( "GROUP" ) )
            {
            
            // This lookup assumes the principal is still in the security bean; a null result
            // throws, and the caller logs it.
            ProgressGroup g = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup(m_principalName); 
            if (g.isInternalPrincipal())
                return(false);

            }
        else 
            {
                    
            ProgressPasswordUser p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(m_principalName);
            if (p.isInternalPrincipal())
                return(false);

            }

        /* Step b) */ 
        boolean isAdditionalACLEntryExists = false;

        // Any remaining subject ACL naming the same principal keeps the principal; the scan stops
        // at the first match.
        Hashtable subjectACLEntries = cache.getSubjectACLEntries();
        if(subjectACLEntries != null && !subjectACLEntries.isEmpty())
            {
            Iterator iter = subjectACLEntries.keySet().iterator();
            while(iter.hasNext())
                {
                String key = (String)iter.next();
                // System subjects and management subjects are skipped, so ACLs on them never keep
                // a principal alive.
                if((key == null) || (SessionConfig.isSystemSubject(key)) || (key.startsWith("SonicMQ.mf")))
                    continue;
                try {
                    Object value = subjectACLEntries.get(key);
                    traceKeyAndValue(key, value);
                    // A value that is not a Vector, or holds other types, is skipped by the catch
                    // below instead of ending the scan.
                    Enumeration enumeration = ((Vector)value).elements();
                    while(enumeration.hasMoreElements())
                        {
                        SubjectAclEntry subjectACLEntry = (SubjectAclEntry)enumeration.nextElement();
                        if(subjectACLEntry == null)
                            continue;
                        Principal principal = subjectACLEntry.getPrincipal();
                        // Matching is by name only, so a user and a group with the same name count
                        // as the same reference.
                        isAdditionalACLEntryExists = 
                            checkAdditionalACLEntry(isAdditionalACLEntryExists, principal);
                        }
                    }
                catch(Exception e)
                    {
                    // Continue-on-error
                    }
                if(isAdditionalACLEntryExists)
                    break;
                }
            }
    
        // The routing user scan is skipped once a subject ACL has already matched.
        Hashtable routingUserACLEntries = cache.getRoutingUserACLEntries();
        if(routingUserACLEntries != null && !routingUserACLEntries.isEmpty()
            && !isAdditionalACLEntryExists)
            {    
            Iterator iter = routingUserACLEntries.keySet().iterator();
            while(iter.hasNext())
                {
                String key = (String)iter.next();
                if((key == null) || (SessionConfig.isSystemSubject(key)) || (key.startsWith("SonicMQ.mf")))
                    continue;
                try {
                    Object value = routingUserACLEntries.get(key);
                    traceKeyAndValue(key, value);
                    Enumeration enumeration = ((Vector)value).elements();
                    while(enumeration.hasMoreElements())
                        {
                        RoutingUserAclEntry routingUserAclEntry = 
                            (RoutingUserAclEntry)enumeration.nextElement();
                        if(routingUserAclEntry == null)
                            continue;
                        Principal principal = routingUserAclEntry.getPrincipal();
                        isAdditionalACLEntryExists = 
                            checkAdditionalACLEntry(isAdditionalACLEntryExists, principal);
                        }
                    }
                catch(Exception e)
                    {
                    // Continue-on-error
                    }
                if(isAdditionalACLEntryExists)
                    break;
                }

            }
        
        // Another ACL still refers to the principal, so it stays.
        if(isAdditionalACLEntryExists)
            return false;


        /* Step c) */
        if ( m_principalType.equalsIgnoreCase( "GROUP" ) )
            {
            
            ProgressGroup g = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup(m_principalName); 

            // Only groups created because of an ACL entry are deleted; groups configured directly
            // are kept.
            if ((g != null) && g.isCreatedDueToACLEntry())
                {

                try
                    {
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delGroup( m_principalName );
                    return(true);
                    }
                catch (IOException ioe)
                    { return(false); }

                }
            else
                {
                return(false);
                }
            }
        else 
            {
                    
            ProgressPasswordUser p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(m_principalName);
            
            if ((p != null) && p.isCreatedDueToACLEntry())
                {
                // The flag is cleared and the user is put back in the cache before the removal
                // below, which is tried for every external user whether created by an ACL or not.
                p.setCreatedDueToACLEntry( false );
                    
                Broker.getBroker().getSecurityCache().addUser(p);
                }

            // A missing user yields a null name, which is still passed to the usage check and the
            // removal.
            String userName = (p == null) ? null : p.getName();

            IClientContextTracker ccTracker = AgentRegistrar.getClientContextTracker();
            if(ccTracker != null)
                {
                // A user with one or more live client contexts is kept so current sessions keep
                // their principal.
                if(ccTracker.getCurrentClientContextUsage(userName) > 0)
                    return false;
                else
                    {
                    if(AgentRegistrar.getAgentRegistrar().removeExternalUserFromSecBean(userName))
                        return true;
                    else
                        return false;
                    }
                }
            else
                {
                // With no client context tracker, usage cannot be checked and the user is removed
                // directly.
                if(AgentRegistrar.getAgentRegistrar().removeExternalUserFromSecBean(userName))
                    return true;
                else
                    return false;
                }
            }
        
        }
        
    
    private void traceKeyAndValue(String key, Object value)
        {
        }
        
   
    /**
     * Once a match is found the result stays true; a null principal leaves it unchanged.
     */
    private boolean checkAdditionalACLEntry(boolean isAdditionalACLEntryExistsParam,
        Principal principal)
        {
        boolean isAdditionalACLEntryExists = isAdditionalACLEntryExistsParam;
        if(principal != null)
            {
            if(principal.getName().equals(m_principalName))
                isAdditionalACLEntryExists = true;
            }                
        return isAdditionalACLEntryExists;
        }
        
        
    /**
     * Sets the permission of a Subject ACL entry. 
     * 
     * @param type          The type of ACL entry (publish, subscribe, etc).
     * @param permission    GRANT for a positive permission, otherwise a negative one.
     * @param sae           The ACL entry the permission is added to.
     */
    private void setSubjectACLPermissions( String          type,
                                           String          permission,
                                           SubjectAclEntry sae )
        {

        // Each ACL type maps to one permission value; a deny value is the negated grant value
        // minus one, for example publish grant 1 and deny -2, browse grant 8 and deny -9.
        try
            {
            if (permission.equalsIgnoreCase( "GRANT" ))
                {
                
                // Send and receive reuse the publish and subscribe values, so a queue ACL and a
                // topic ACL of the same kind build the same entry.
                if (type.equalsIgnoreCase( "PUBLISH_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosPublishPermission );
                else if (type.equalsIgnoreCase( "SUBSCRIBE_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosSubscribePermission );
                else if (type.equalsIgnoreCase( "GUARANTEED_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosGuaranteedPermission );
                else if (type.equalsIgnoreCase( "SEND_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosSendPermission );
                else if (type.equalsIgnoreCase( "RECEIVE_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosReceivePermission );
                else if (type.equalsIgnoreCase( "BROWSE_ACL" ))
                    sae.addPermission( SubjectAclEntry.PosBrowsePermission );
                else
                    {            
                    // An unknown type adds no permission, so the entry removed later matches
                    // nothing.
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: "+type,
                                                                     Config.WARNING );
                    }
                
                }
            else
                {
                
                if (type.equalsIgnoreCase( "PUBLISH_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegPublishPermission );
                else if (type.equalsIgnoreCase( "SUBSCRIBE_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegSubscribePermission );
                else if (type.equalsIgnoreCase( "GUARANTEED_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegGuaranteedPermission );
                else if (type.equalsIgnoreCase( "SEND_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegSendPermission );
                else if (type.equalsIgnoreCase( "RECEIVE_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegReceivePermission );
                else if (type.equalsIgnoreCase( "BROWSE_ACL" ))
                    sae.addPermission( SubjectAclEntry.NegBrowsePermission );
                else
                    {           
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: "+type,
                                                                     Config.WARNING );
                    }
                
                }
            
            }
        catch (EPermissionConflict epc)
            { ; }
        catch (EUnknownPermission eup)
            { ; }

        }


    }
