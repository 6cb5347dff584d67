package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.QOP;
import progress.message.zclient.SecurityLogic;
import progress.message.broker.Config;

/**
 * Turns a newly added (or replaced) quality of protection configuration element into the
 * security bean's QoP for its resource, then binds the handlers that later change or remove it.
 */
public class QoPConfigChangeHelper
{
	public static void handleConfigurationChange(	IComponentContext	context,
												IElementChange		elementChange,
												String				configID,
												ConfigurationChangeBindHelper	bindHelper )
	{
		// A replaced element carries the whole new definition, so it is applied like a new one.
		if ( elementChange.getChangeType( ) == 0 || elementChange.getChangeType( ) == 3 )
		{
			QoPConfigChangeHelper.handleNewQoP( context, elementChange, bindHelper );
		}
	}

	public static void handleNewQoP(	IComponentContext	context,
										IElementChange		elementChange,
										ConfigurationChangeBindHelper	bindHelper ) throws EAssertFailure
	{
		IElement newElement = ( IElement ) elementChange.getElement( );

		IAttributeSet das = newElement.getAttributes( );
		if ( das == null )
		{
			return;
		}

		String qopName = ( String )das.getAttribute( "QOP" );
		String resourceType = ( String )das.getAttribute( "RESOURCE_TYPE" );
		String resourceName = ( String )das.getAttribute( "RESOURCE_NAME" );
		// If any of the three attributes is missing, nothing is set and no handler is bound.
		if ( qopName == null || resourceType == null || resourceName == null )
		{
			return;
		}

		// Queue names must be given without the "$Q." prefix, as at load time.
		if ( resourceType.equalsIgnoreCase( "queue" ) )
		{
			// EAssertFailure reaches the caller unchecked, and nothing is set or bound for this
			// element.
			if ( resourceName.startsWith( "$Q." ) )
				throw new EAssertFailure( "RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q." );
			// The converted name is the key the security bean and both bound handlers use.
			resourceName = QueueUtil.queueNameToSecSubject( resourceName );
		}

		int qopType;
		if ( qopName.equalsIgnoreCase( "NONE" ) )
			qopType = SecurityLogic.QOP_NONE;
		else if ( qopName.equalsIgnoreCase( "INTEGRITY" ) )
			qopType = SecurityLogic.QOP_INTEGRITY;
		else if ( qopName.equalsIgnoreCase( "PRIVACY" ) )
			qopType = SecurityLogic.QOP_PRIVACY;
		else
			return; // not a quality the broker knows

		try
		{
			AgentRegistrar.getAgentRegistrar( ).getSecurityBean( ).setQOP( resourceName, new QOP( qopType ) );
			// the root subject's QoP is also kept under the root subject name, as at load time
			if ( resourceName.equals( "#" ) )
				AgentRegistrar.getAgentRegistrar( ).getSecurityBean( ).setQOP( "$SonicMQ-Root-Subject", new QOP( qopType ) );
		}
		catch ( IOException ioe )
		{
			context.logMessage( "Failed to set the quality of protection of " + resourceName, ioe, Config.WARNING );
			// When the bean rejects the QoP, no handler is bound.
			return;
		}

		// Handlers are bound only after the bean has accepted the QoP, so they always refer to a
		// subject it knows.
		bindHelper.bindRemoveQoPChangeHandler( resourceName, das );
		bindHelper.bindQoPTypeChangeHandler( resourceName, das );
	}
}
