/*
 * Maps the four Axis security callbacks onto two WSS4J handlers: a server request or client
 * response, which is an arriving message, goes to the inbound handler, while a server response or
 * client request, which is a leaving message, goes to the outbound handler. Both handlers are
 * built once in the constructor and reused for every message.
 */
package com.bradetec.ws.security.wss4j;

import com.bradetec.ws.axis.WSSecurityHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;

public class WSS4JSecurityHandler implements WSSecurityHandler {

	public WSS4JSecurityHandler() {
		// Any Throwable while building the handlers is printed and not rethrown, so construction
		// always completes.
		try {
			m_inboundHandler = new WSSInboundHandler();
			m_outboundHandler = new WSSOutboundHandler();
		} 	catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.ws.axis.WSSecurityHandler#handleServerRequest(org.apache.axis.MessageContext)
	 */
	public void handleServerRequest(MessageContext mc) throws AxisFault {
		m_inboundHandler.handleServerRequest(mc);

	}

	/* (non-Javadoc)
	 * @see com.bradetec.ws.axis.WSSecurityHandler#handleServerResponse(org.apache.axis.MessageContext)
	 */
	public void handleServerResponse(MessageContext mc) throws AxisFault {
		m_outboundHandler.handleServerResponse(mc);

	}

	/* (non-Javadoc)
	 * @see com.bradetec.ws.axis.WSSecurityHandler#handleClientRequest(org.apache.axis.MessageContext)
	 */
	public void handleClientRequest(MessageContext mc) throws AxisFault {
		m_outboundHandler.handleClientRequest(mc);

	}

	/* (non-Javadoc)
	 * @see com.bradetec.ws.axis.WSSecurityHandler#handleClientResponse(org.apache.axis.MessageContext)
	 */
	public void handleClientResponse(MessageContext mc) throws AxisFault {
		m_inboundHandler.handleClientResponse(mc);
	}

	private WSSInboundHandler m_inboundHandler = null;
	private WSSOutboundHandler m_outboundHandler = null;
}
