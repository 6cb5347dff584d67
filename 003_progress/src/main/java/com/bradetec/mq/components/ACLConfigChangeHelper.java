/*
 * Applies a newly added ACL configuration element to the broker's security state.
 * handleConfigurationChange passes only change type 0 on to handleNewACL. handleNewACL reads the
 * element's attributes and maps the resource to an internal subject name. It then looks up or
 * creates the user or group principal in the security cache and stores either a routing user ACL
 * entry or a subject ACL entry through the security bean. Afterwards it asks the bind helper to
 * attach handlers, so that later permission edits and removal of the same ACL reach the broker;
 * the subject branch also binds extra ACL change handlers first.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

public class ACLConfigChangeHelper
{	
	//  Handle any new ACL changes
	public static void handleConfigurationChange(	IComponentContext	context, 
												IElementChange		elementChange, 
												String				configID,
												ConfigurationChangeBindHelper	bindHelper )
	{
		// Change type 0 is the only value routed onward, and it is treated as a new ACL; any other
		// type makes this call return with no effect.
		if ( elementChange.getChangeType( ) == 0)
		{
			ACLConfigChangeHelper.handleNewACL( context, elementChange, bindHelper );
		}
	}

	/**
	 * Throws EAssertFailure for a queue resource whose name starts with "$Q."; other unmappable
	 * resources are only logged and skipped. ACL_TYPE, PRINCIPAL_TYPE, RESOURCE_TYPE,
	 * RESOURCE_NAME, PRINCIPAL_NAME and PERMISSION are dereferenced without null checks, so each
	 * must be present in the element.
	 */
	public static void handleNewACL(	IComponentContext	context, 
										IElementChange		elementChange,
										ConfigurationChangeBindHelper	bindHelper ) throws EAssertFailure
	{
		IElement newElement = ( IElement ) elementChange.getElement( );
				
		IAttributeSet das = newElement.getAttributes( );
		// An element with no attribute set is ignored: nothing is stored and no handler is bound.
		if ( das != null )
		{
			// Get principal names, permission, etc...
			String aclType = ( String )das.getAttribute( "ACL_TYPE" );
			String principalName = ( String )das.getAttribute( "PRINCIPAL_NAME" );
			String principalType = ( String )das.getAttribute( "PRINCIPAL_TYPE" );
			String resourceType = ( String )das.getAttribute( "RESOURCE_TYPE" );
			String resourceName = ( String )das.getAttribute( "RESOURCE_NAME" );
			String permission = ( String )das.getAttribute( "PERMISSION" );
			
			// The type is compared case-insensitively but the prefix case-sensitively, so a queue
			// named "$Q.orders" is rejected while "$q.orders" passes this check.
			if( resourceType.equalsIgnoreCase( "queue" )
									&& resourceName.startsWith( "$Q." ) )
				throw new EAssertFailure( "RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q." );
			
			// A null result means the type and name pair could not be mapped, so the method logs a
			// warning and returns before any principal is touched or any handler is bound.
			String internalName = DraDestUtil.resourceToSecSubject( resourceType, resourceName );
			if( internalName == null )
			{
				String s = "RESOURCE_NAME " + resourceName + " with " + "RESOURCE_TYPE" +
										" " + resourceType + " contains error";
				BrokerComponent.getComponentContext( ).logMessage(s, Config.WARNING);
				return;
			}
					
			// From here on resourceName holds the internal subject form, which is what goes into
			// the ACL tables and what the bind helper receives.
			resourceName = internalName;
			
			Principal p = null;
					
			// Group names are looked up as given, while any other principal type is treated as a
			// user whose dots become '$', so "ops.admin" is looked up as "ops$admin". The replaced
			// form is also what is later passed to the bind helper.
			if ( principalType.equalsIgnoreCase( "GROUP" ) )
			{
				p = AgentRegistrar.getAgentRegistrar( ).getSecurityBean().getGroup( principalName );
			}
			else
			{
				principalName = principalName.replace( '.', '$' );
				p = AgentRegistrar.getAgentRegistrar( ).getSecurityBean().getUser( principalName );
			}
			
			if( p == null )
			{ 
				// The FINEST message is logged only when the external-authentication bit is set in
				// the broker trace mask; it shows the name with '$' turned back into '.'.
				if( ( BrokerComponent.getBrokerComponent( ).getTraceMask( ).intValue( ) &
											BrokerComponent.TRACE_EXTERNAL_AUTHENTICATION ) > 0 )
				{
					Object[] obj = new Object[ 1 ];
					obj[ 0 ] = principalName.replace( '$', '.' );
					
					String s = prMessageFormat.format( progress.message.broker.prAccessor.getString( "STR365" ), obj );
					BrokerComponent.getComponentContext( ).logMessage( s, Config.FINEST );
				}
						
				// An unknown principal is created as non-internal, flagged as created by an ACL
				// entry, and added to the security cache; a user gets an empty password string and
				// no external groups. A principal type that is neither USER nor GROUP leaves p
				// null here.
				if( principalType.equalsIgnoreCase( "USER" ) )
				{
					p = new ProgressPasswordUser( principalName, "" );
					( ( ProgressPasswordUser )p ).setInternalPrincipal( false );						
					( ( ProgressPasswordUser )p ).setCreatedDueToACLEntry( true );
					( ( ProgressPasswordUser )p ).setExternalGroups( null );					
							
					Broker.getBroker( ).getSecurityCache().addUser( ( ProgressPasswordUser )p );
				}
				else
					if( principalType.equalsIgnoreCase( "GROUP" ) )
					{
						p = new ProgressGroup( principalName );
						( ( ProgressGroup )p ).setInternalPrincipal( false );
						( ( ProgressGroup )p ).setCreatedDueToACLEntry( true );
						
						Broker.getBroker( ).getSecurityCache().addGroup( ( ProgressGroup )p );
						
					}
			}
			else
			{
						// Here we take care of case when sync'ed with MM user/group
						// is updated from engine and not MM before external user/group is
						// created
						// in that case, the newly created flag has to set to true also
				if ( ( ( ProgressPrincipal )p ).isInternalPrincipal( ) &&
					 !( ( ProgressPrincipal )p ).isCreatedDueToACLEntry( ) )
				{
					( ( ProgressPrincipal )p ).setCreatedDueToACLEntry( true );
							
					// The principal is re-added to the cache after its flag changes. The GROUP
					// check picks the cast, so the cached object must be a ProgressGroup for
					// groups and a ProgressPasswordUser otherwise.
					if( principalType.equalsIgnoreCase( "GROUP" ) )
						Broker.getBroker( ).getSecurityCache().addGroup( ( ProgressGroup )p );
					else
						Broker.getBroker( ).getSecurityCache().addUser( ( ProgressPasswordUser )p );
				}
			}
			
			// Craft the aclentry and finish attaching the change handlers
					
			if( aclType.equals( "ROUTING_USER_ACL" ) )
			{
				//  Make sure the broker allows DRA.
				if( ! Config.ENABLE_ROUTING)
				{
					//  Log a warning that we don't allow DRA users and get out of here...
					String displayString = progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3");
					// The warning names the licensed product. Returning here also skips binding
					// the permission and removal handlers, so a routing ACL seen while routing is
					// disabled gets no handlers at all.
					Object[] args = {BrokerLicenseMgr.getLicenseMgr().getProductName()};
					String warning = MessageFormat.format(displayString, args);
					context.logMessage(warning, Config.WARNING );
					return;
				}
				// A permission other than GRANT or DENY, compared case-insensitively, leaves the
				// routing entry with neither flag set.
				RoutingUserAclEntry ruae = new RoutingUserAclEntry( p, resourceName );
				
				if ( permission.equalsIgnoreCase( "GRANT" ) )
					ruae.setPosPermission( );
				else
					if ( permission.equalsIgnoreCase( "DENY" ) )
						ruae.setNegPermission( );
								
				try
				{
					// If storing throws IOException, the exception goes to traceIOException and
					// the permission and removal handlers below are still bound.
					AgentRegistrar.getAgentRegistrar( ).getSecurityBean().setRoutingUserAclEntry( resourceName, ruae );
				}
				catch( IOException ioe)
				{				
						traceIOException( ioe );
				}							
			}
			else
			{
				// The permission bits come from setSubjectACLPermissions. A null p is rejected
				// just below with a NullPointerException that names this method.
				SubjectAclEntry sae = new SubjectAclEntry( p );
										
				// Set what the permissions on this string
				//
					setSubjectACLPermissions( sae, aclType, permission );
							
				// Set up the permission parts
				// Add it to the principals ACL subject list
				// Put it into the static ACL table
				// 
				if (p == null) {
					throw new NullPointerException("Principal is null at " + ACLConfigChangeHelper.class.getName() + ".handleNewACL( IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper )");
				}
				( ( ProgressPrincipal )p ).addAclSubject( resourceName );
				
				try
				{
					// addAclSubject has already recorded the resource on the principal before this
					// store. If the store throws IOException, the extra ACL change handlers are
					// skipped, but the permission and removal handlers are still bound.
					AgentRegistrar.getAgentRegistrar( ).getSecurityBean().setAclEntry( resourceName, sae );
					
					//  Bind the change handlers for this acl...
					bindHelper.bindACLChangeHandlers(principalName, principalType, resourceName, aclType, das);
				}
				catch( IOException ioe)
				{
						traceIOException( ioe );
				}
							
				
				
			}
			
			//  Bind a handler to allow the permission to be changed...
			bindHelper.bindACLPermissionChangeHandler(principalName, principalType, resourceName, aclType, das);
			
			//  Bind a handler to allow this acl to be removed...
			bindHelper.bindRemoveACLChangeHandler(principalName, principalType, resourceName, aclType, das);			
		}
		
	}
	
	private static void traceIOException( IOException ioe )
	{}
		
	/**
	 * Each of six ACL types maps to a Pos constant under GRANT and to a Neg constant under DENY,
	 * for example SEND_ACL with DENY adds NegSendPermission. An unknown type is logged as a
	 * warning, and any other permission string adds nothing. EPermissionConflict and
	 * EUnknownPermission are caught with no action, so the entry is still stored, just without
	 * that permission.
	 */
	private static void setSubjectACLPermissions( SubjectAclEntry sae,
									String aclType, 
									String permission )
	{
		// Add the permission...
		try
		{
			if( permission.equalsIgnoreCase( "GRANT" ) )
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
									else
										BrokerComponent.getComponentContext( ).logMessage( "Unknown ACL type: " + aclType, Config.WARNING );
			}
			else
				if( permission.equalsIgnoreCase( "DENY" ) )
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
										else
											BrokerComponent.getComponentContext( ).logMessage( "Unknown ACL type: " + aclType, Config.WARNING );
				}
		}
		catch( EPermissionConflict ec )
		{
		}
		catch( EUnknownPermission eup )
		{
		}
	}
}
