/*
 * Reapplies an ACL when its permission attribute changes in configuration. Each instance holds the
 * principal name and type, the resource name and the ACL type it was built for. itemModified
 * treats the new value as a GRANT or DENY string, looks the principal up again and builds a fresh
 * routing user entry or subject entry carrying that one permission. It then passes that entry to
 * the security bean's setter for the same resource name. Deletion of the attribute is not acted
 * on.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;
import java.security.Principal;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.broker.Config;

public class ACLPermissionChangeHandler implements IAttributeChangeHandler
{
	private String				m_principalName = null;
	private String				m_principalType = null;
	private String				m_resourceName = null;
	private String				m_aclType = null;
	
	/**
	 * The values are stored as given; if any of them is null, every later itemModified call
	 * returns without doing anything.
	 */
	public ACLPermissionChangeHandler( String principalName, String principalType, 
										String resourceName, String aclType)
	{
		m_principalName = principalName;
		m_principalType = principalType;
		m_resourceName = resourceName;
		m_aclType = aclType;
	}
	
	public void itemModified(Object newValue)
	{
		if ( newValue == null || 
			 m_principalName == null || 
			 m_principalType == null ||
			 m_resourceName == null ||
			 m_aclType == null )
		{
			return;
		}
		else
		{
			String permission = ( String )newValue;
			// If the principal is no longer known, the change is dropped without a log. No
			// principal is created here, and the stored name is used exactly as it was supplied.
			Principal p = retrievePrincipal( );
			
			if( p != null )
			{
				// ROUTING_USER_ACL, matched case-insensitively, builds a routing entry; every
				// other ACL type builds a subject entry.
				if( m_aclType.equalsIgnoreCase( "ROUTING_USER_ACL" ) )
				{
					RoutingUserAclEntry ruae = new RoutingUserAclEntry( p, m_resourceName );
					//  Set the permission on the ruae.
					setRoutingUserACLPermission( permission, ruae );
					this.populateRoutingUserAclEntry( ruae );
				}
				else
				{
					SubjectAclEntry sae = new SubjectAclEntry( p );
					// Set the permission on the sae.
					setSubjectACLPermissions( m_aclType, permission, sae );
					// Populate the subject acl...
					this.populateAclEntry( sae ); 
				}
			}// NO WARNINGS LOGGED
		}
	}
	
	/**
	 * EUnknownPrincipal and EDatabaseException are handed to the trace helpers, and an IOException
	 * is caught with no action, so itemModified returns normally in each of these cases.
	 */
	private void populateRoutingUserAclEntry( RoutingUserAclEntry ruae )
	{
		try
		{
			AgentRegistrar.getAgentRegistrar().getSecurityBean().setRoutingUserAclEntry( m_resourceName, ruae );
		}
		catch( EUnknownPrincipal eupe)
		{
			traceEUnknownPrincipal( eupe );
		}
		catch( EDatabaseException edbe)
		{
			traceEDatabaseException( edbe );
		}
		catch ( IOException ioe )
		{
		}
	}

	/**
	 * Same failure handling as populateRoutingUserAclEntry, but for subject entries.
	 */
	private void populateAclEntry( SubjectAclEntry sae  )
	{
		try
		{
			AgentRegistrar.getAgentRegistrar().getSecurityBean().setAclEntry( m_resourceName, sae );
		}
		catch( EUnknownPrincipal eupe)
		{
			traceEUnknownPrincipal( eupe );
		}
		catch( EDatabaseException edbe)
		{
			traceEDatabaseException( edbe );
		}
		catch ( IOException ioe )
		{
		}
	}

	private Principal retrievePrincipal( )
	{
		Principal p = null;
		
		// GROUP, matched case-insensitively, selects a group lookup; any other principal type is
		// looked up as a user.
		if ( m_principalType.equalsIgnoreCase( "GROUP" ) )
		{
			p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );
		}
		else
		{
			p = AgentRegistrar.getAgentRegistrar( ).getSecurityBean().getUser( m_principalName );
		}
		
		return p;		
	}
	
    private static void traceEDatabaseException(EDatabaseException edbe)
	{	// $JL-EXC$ 
	}
	
	private static void traceEUnknownPrincipal( EUnknownPrincipal eupe )
	{	// $JL-EXC$ 
	}
	
	/**
	 * A permission string other than GRANT or DENY leaves the routing entry with neither flag set.
	 */
	private void setRoutingUserACLPermission( String permission, RoutingUserAclEntry ruae)
	{
		if ( permission.equalsIgnoreCase( "GRANT" ) )
			ruae.setPosPermission( );
		else
			if ( permission.equalsIgnoreCase( "DENY" ) )
				ruae.setNegPermission( );
	}
		
	/**
	 * GRANT goes to populatePermissionPart1 and DENY to populatePermissionPart2; other strings add
	 * nothing. A conflict or unknown-permission exception ends the attempt without a log, so the
	 * entry is still written, without that permission.
	 */
	private void setSubjectACLPermissions( 	String aclType, 
											String permission, 
											SubjectAclEntry sae )
	{
		try
		{		
			if( permission.equalsIgnoreCase( "GRANT" ) )
				this.populatePermissionPart1( aclType, sae );
			else
		   	if( permission.equalsIgnoreCase( "DENY" ) )
				this.populatePermissionPart2( aclType, sae );
		}
		catch ( EPermissionConflict ec)
		{	//	$JL-EXC$
		}
		catch ( EUnknownPermission eup )
		{	//	$JL-EXC$
		}		
	}

	/**
	 * Adds the positive permission for the ACL type, matched case-insensitively; for example,
	 * RECEIVE_ACL adds PosReceivePermission.
	 */
	private void populatePermissionPart1( 	String aclType, 
											SubjectAclEntry sae ) 
											throws EPermissionConflict,
												   EUnknownPermission
	{
		if( aclType.equalsIgnoreCase( "PUBLISH_ACL" ) )
			sae.addPermission( SubjectAclEntry.PosPublishPermission );
		else
			if( aclType.equalsIgnoreCase( "SUBSCRIBE_ACL" ) )
				sae.addPermission( SubjectAclEntry.PosSubscribePermission );		
			else
				if( aclType.equalsIgnoreCase( "GUARANTEED_ACL" ) )
					sae.addPermission( SubjectAclEntry.PosGuaranteedPermission );
			    else
				   if( aclType.equalsIgnoreCase( "SEND_ACL" ) )
				   		sae.addPermission( SubjectAclEntry.PosSendPermission );
				   else
				   		if( aclType.equalsIgnoreCase( "RECEIVE_ACL" ) )
				   			sae.addPermission( SubjectAclEntry.PosReceivePermission );
				   		else
				   			if( aclType.equalsIgnoreCase( "BROWSE_ACL" ) )
				   				sae.addPermission( SubjectAclEntry.PosBrowsePermission );
				   			// next statement should never happen as we handle each possible ACL TYPE.
					   		else
					   			BrokerComponent.getComponentContext( ).logMessage( "Unknown ACL type: " + aclType, Config.WARNING );
	}

	/**
	 * The DENY counterpart of populatePermissionPart1; for example, BROWSE_ACL adds
	 * NegBrowsePermission.
	 */
	private void populatePermissionPart2( 	String aclType, 
											SubjectAclEntry sae ) 
											throws EPermissionConflict,
												   EUnknownPermission
	{
		if( aclType.equalsIgnoreCase( "PUBLISH_ACL" ) )
			sae.addPermission( SubjectAclEntry.NegPublishPermission );
		else
			if( aclType.equalsIgnoreCase( "SUBSCRIBE_ACL" ) )
				sae.addPermission( SubjectAclEntry.NegSubscribePermission );		
			else
				if( aclType.equalsIgnoreCase( "GUARANTEED_ACL" ) )
					sae.addPermission( SubjectAclEntry.NegGuaranteedPermission );
			    else
				   if( aclType.equalsIgnoreCase( "SEND_ACL" ) )
				   		sae.addPermission( SubjectAclEntry.NegSendPermission );
				   else
				   		if( aclType.equalsIgnoreCase( "RECEIVE_ACL" ) )
				   			sae.addPermission( SubjectAclEntry.NegReceivePermission );
				   		else
				   			if( aclType.equalsIgnoreCase( "BROWSE_ACL" ) )
				   				sae.addPermission( SubjectAclEntry.NegBrowsePermission );				   				
				   			// next statement should never happen as we handle each possible ACL TYPE.
					   		else
					   			BrokerComponent.getComponentContext( ).logMessage( "Unknown ACL type: " + aclType, Config.WARNING );
	}

	public void itemDeleted()
	{}
}
