/*
 * Wraps a WSSecurityHandler so that it runs in every phase of the chain. The delegate is created
 * by reflection when the handler is built, and each phase method hands the message context to the
 * delegate method of the same name. Before each hand-off, a message context property is checked;
 * when it is set, the phase is skipped and only a debug line is written.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.WSSecurityHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;

public class SecurityHandler extends UniversalHandler {
	
	/**
	 * Set once by the constructor and shared by all four phase methods.
	 */
	private WSSecurityHandler m_delegate = null;
	
	public SecurityHandler() {
		
		// the WSS4J delegate is loaded reflectively
		try {
			// Class.forName either returns a class or throws, and any exception here, including a
			// failed cast, is caught below.
			Class handlerClass = Class.forName("com.bradetec.ws.security.wss4j.WSS4JSecurityHandler");
			if (handlerClass != null)
				m_delegate = (WSSecurityHandler)handlerClass.newInstance();
	     } catch(Exception ex) {
	     	ex.printStackTrace();
	     }
	}
	
	public void invoke(MessageContext mc) throws AxisFault {
		
		debug( getClass().getName() + ": invoking the security handler..." + mc.hashCode());
		// UniversalHandler.invoke picks one of the four handle methods from isClient and
		// getPastPivot.
		super.invoke(mc);
	}	
	
	public void handleServerRequest(MessageContext mc) throws AxisFault {
		
		if (suppressSecurity(mc)) {
			debug( getClass().getName() + ": suppressing handling of inbound request..."  + mc.hashCode());
			return;
		}
		debug( getClass().getName() + ": processing inbound request..." + mc.hashCode() );
		m_delegate.handleServerRequest(mc);
	}

	public void handleServerResponse(MessageContext mc) throws AxisFault {
		if (suppressSecurity(mc)) {
			debug( getClass().getName() + ": suppressing handling of inbound reply..."  + mc.hashCode());
			return;
		}
		debug( getClass().getName() + ": processing inbound reply..."+ mc.hashCode() );
		m_delegate.handleServerResponse(mc);
	}
	
	public void handleClientRequest(MessageContext mc) throws AxisFault {
		
		if (suppressSecurity(mc)) {
			debug( getClass().getName() + ": suppressing handling of outbound request..."  + mc.hashCode());
			return;
		}
		debug( getClass().getName() + ": processing outbound request..." + mc.hashCode());
		m_delegate.handleClientRequest(mc);	
	}

	public void handleClientResponse(MessageContext mc) throws AxisFault {
		if (suppressSecurity(mc)) {
			debug( getClass().getName() + ": suppressing handling of inbound reply..."  + mc.hashCode());
			return;
		}
		debug(getClass().getName() + ": processing outbound reply..." + mc.hashCode() );
		m_delegate.handleClientResponse(mc);	
	}	
	
	private boolean suppressSecurity(MessageContext mc) {
		// security processing is suppressed when the message context
		// property is set to "true"
		String p = (String) mc.getProperty("COM_SONIC_WSS_SUPRESS");		
		// The comparison ignores case, so "TRUE" suppresses but "yes" or an absent property leaves
		// processing on.
		return (p != null) && (p.equalsIgnoreCase("true"));		
	}
}
