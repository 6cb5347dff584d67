/*
 * Adds URL entries to an HTTP acceptor when new URL reference attributes appear under a handler in
 * configuration. For each new attribute, itemModified resolves the referenced element through the
 * static context, which init must have set, because it is used without a null check. It builds an
 * entry with the ConfigPropertiesPopulator method chosen by the handler type and registers the
 * entry on the acceptor under the handler name. Deleted attributes are not acted on.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;

//********************************************************************************************
//************************** Handles acceptor/directurl **************************
public class AddNewAcceptorDirectURLHandler implements IAttributeChangeHandler
{
	private boolean TRACE = false;
		
	private static volatile IComponentContext	s_context = null;
	private static volatile ConfigurationChangeBindHelper	s_bindHelper = null;
		
	private HTTPAcceptor			m_httpAcceptor = null;
	private String		m_handlerName = null;
	private String		m_handlerType = null;
		
	public static void init( IComponentContext context )
	{
			
		s_context = context;
	}
		
	/**
	 * parentName becomes the handler name under which entries are registered. handlerType must be
	 * DIRECT, SOAP, WS or JMS, matched case-sensitively, for any entry to be built.
	 */
	public AddNewAcceptorDirectURLHandler(	ConfigurationChangeBindHelper	bindHelper,
											String parentName,
											String handlerType,
											HTTPAcceptor httpAcceptor )
	{
		s_bindHelper = bindHelper;
		m_httpAcceptor = httpAcceptor;
		m_handlerName = parentName;
		m_handlerType = handlerType;
	}
		
	public void itemModified(Object newValue)
	{
		if (TRACE) System.out.println("AddNewAcceptorDirectURLHandler.itemModified: handlerName = " + m_handlerName);
			
		if ( newValue == null ) return;
			
		IDeltaAttributeSet delta = ( IDeltaAttributeSet ) newValue;
			
		String newURLs[] = delta.getNewAttributesNames( );
			
		for( int i = 0; i < newURLs.length; i++ )
		{
			String attributeName = newURLs[ i ];
			
			if (TRACE) System.out.println("AddNewAcceptorDirectURLHandler.itemModified: attributeName = " + attributeName);
					
			try
			{				
				// A NotModifiedAttException from getNewValue skips only this attribute and the
				// loop continues.
				Object obj = delta.getNewValue( attributeName );
				Reference urlRef = ( Reference )obj;
							
				String urlCID = urlRef.getElementName( );					
				IElement urlConfigElem = s_context.getConfiguration( urlCID, true );
					
				HTTPDirectInboundEntry entry = null;
				// For an unrecognised handler type, or when processing throws, entry stays null
				// and is not passed to addURLEntry.
				try
				{
					// SOAP and WS share one builder.
					if ( m_handlerType.equals("DIRECT"))
						entry = ConfigPropertiesPopulator.processDirectURLEntry( s_context, urlConfigElem,
										m_handlerName, m_httpAcceptor );	
					else if ( m_handlerType.equals("SOAP") || m_handlerType.equals("WS"))
						entry = ConfigPropertiesPopulator.processSOAPURLEntry( s_context, urlConfigElem,
										m_handlerName, m_httpAcceptor );	
					else if ( m_handlerType.equals("JMS"))
						entry = ConfigPropertiesPopulator.processJMSURLEntry( s_context, urlConfigElem,
										m_handlerName, m_httpAcceptor );	
				}
				catch(Exception e)
				{
					// Any builder exception is printed and leaves entry null, so one bad URL does
					// not stop the remaining attributes from being processed.
					e.printStackTrace();
				}
				
				if ( entry == null )
					System.err.println("AddNewAcceptorDirectURLHandler.itemModified: no URL entry for attributeName = " + attributeName);
				else
					m_httpAcceptor.addURLEntry( entry, m_handlerName );
			}
			catch ( NotModifiedAttException nmae )
			{
				if (TRACE) System.out.println("AddNewAcceptorDirectURLHandler.itemModified: exception");
			}			
		}
	}

	public void itemDeleted()
	{}		
}
