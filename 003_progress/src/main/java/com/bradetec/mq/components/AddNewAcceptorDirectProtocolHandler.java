/*
 * Keeps an HTTP acceptor's direct protocol entries in step with configuration as protocol
 * reference attributes are added or deleted. itemModified takes a delta and first removes the
 * entries for deleted attribute names. For each new attribute it then resolves the referenced
 * protocol element, builds an inbound protocol holder through ConfigPropertiesPopulator and adds
 * it to the acceptor. The caller-supplied names table maps each attribute name to its entry name
 * so later deletions can find the entry. The context is static and set by init; until then nothing
 * is added or removed.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.util.Hashtable;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundProtocolHolder;

//********************************************************************************************
//************************** Handles acceptor/directprotocol **************************
public class AddNewAcceptorDirectProtocolHandler implements IAttributeChangeHandler
	{
		/**
		 * When true, progress is printed to standard output.
		 */
		private static boolean TRACE = false;
		
		private static volatile IComponentContext	s_context = null;
		private static volatile ConfigurationChangeBindHelper	s_bindHelper = null;
		
		private HTTPAcceptor			m_httpAcceptor = null;
		private Hashtable			 m_names;
		
		public static void init( IComponentContext context )
		{
			if (TRACE)
			{
				if (context == null) System.out.println("Null context");
				else  System.out.println("not null context");
			}
			s_context = context;
		}
		
		public AddNewAcceptorDirectProtocolHandler(	ConfigurationChangeBindHelper	bindHelper,
													HTTPAcceptor httpAcceptor,
													Hashtable names )
		{
			// The bind helper is static, so each new instance replaces the value seen by every
			// instance.
			s_bindHelper = bindHelper;
			m_httpAcceptor = httpAcceptor;
			m_names = names;
		}
		
		public void itemModified(Object newValue)
		{
			if (TRACE) System.out.println("AddNewAcceptorDirectProtocolHandler.itemModified:  " + m_httpAcceptor.getURL());
			
			if ( newValue == null ) return;
						
			IDeltaAttributeSet delta = ( IDeltaAttributeSet ) newValue;
			
			// Removals happen inside retrieveProtocols before the new names are returned, so a
			// name reported as both deleted and new is removed and then added again.
			String newProtocols[] = retrieveProtocols( delta );
						
			for( int i = 0; i < newProtocols.length; i++ )
			{
				String attributeName = newProtocols[ i ];
				populateProtocolEntryAndNames( attributeName, delta );
			}
		}

		private void populateProtocolEntryAndNames( 	String attributeName, IDeltaAttributeSet delta )
		{
			try
			{
				// A NotModifiedAttException here skips only this attribute, leaving the acceptor
				// and the names table unchanged for it.
				Object obj = delta.getNewValue( attributeName );
				Reference protocolRef = ( Reference )obj;
				
				String protocolCID = protocolRef.getElementName( );					
				if (TRACE) System.out.println("protocolCID: " + protocolCID);
				if (TRACE) System.out.println("s_context: " + s_context);
					
				if( s_context != null )
				{
					IElement protocolConfigElem = s_context.getConfiguration( protocolCID, true );
						
					// Now we need to process Direct Protocol
					HTTPDirectInboundProtocolHolder iph = ConfigPropertiesPopulator.processHTTPDirectProtocol( s_context, protocolConfigElem, m_httpAcceptor );
					m_httpAcceptor.addProtocolEntry( iph );
					// removeProtocolEntry later needs the entry name rather than the attribute
					// name, which is why the mapping is recorded.
					m_names.put(attributeName, iph.getEntryName( ));
				}
			}
			catch ( NotModifiedAttException nmae )
			{
				if (TRACE) System.out.println("AddNewAcceptorDirectURLHandler.itemModified:");
			}			
		}

		private String[] retrieveProtocols( IDeltaAttributeSet delta )
		{
			String newProtocols[] = delta.getNewAttributesNames( );
			String oldProtocols[] = delta.getDeletedAttributesNames( );
			
			for( int i = 0; i < oldProtocols.length; i++ )
			{
				String attributeName = oldProtocols[ i ];
				if (s_context != null)
				{
					// A deleted name with no recorded entry is ignored.
					String eName = (String)m_names.get(attributeName);
					if (eName != null)
					{
						m_httpAcceptor.removeProtocolEntry(eName);
						m_names.remove(attributeName);
					}
				}
			}
			

			return newProtocols;	
		}
		
		public void itemDeleted()
		{}

		
	}
