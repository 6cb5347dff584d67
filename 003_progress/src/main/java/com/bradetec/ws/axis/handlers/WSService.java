package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.axis.DebugObjects;

import org.apache.axis.Handler;
import org.apache.axis.SimpleChain;
import org.apache.axis.handlers.soap.MustUnderstandChecker;
import org.apache.axis.handlers.soap.SOAPService;

/** 
 * Apache Axis compatible service invoked for arriving to ESB HTTP requests. 
 * Every SOAP message prepared by ESB is sent through this chain.
 */
public class WSService extends SOAPService {
	
	private LogHandler m_logHandler;
	
	public WSService( Handler pivot) {
		
		super();		
		
		// The log handler exists only when protocol debugging is on, and the same instance is used
		// in both chains.
		if (DebugObjects.getProtocolDebug().getDebug())
			m_logHandler = new LogHandler(BrokerComponent.getBrokerComponent().getBrokerName() + ".wsinbound.log");

		// communication list - link handlers
		SimpleChain requestChain = new SimpleChain();
		
		// very first - log and other "side effect" handlers
		if ( m_logHandler != null) 
			requestChain.addHandler(m_logHandler);
				
		// 1st capture blobal policy for all messages
		requestChain.addHandler( new PolicyFromOperationContextHandler() );
				
		// 2nd - retrieve the endpoint policy
		requestChain.addHandler( new PolicyFromWSDLHandler() );

		// 3rd - security
		requestChain.addHandler( new SecurityHandler() );
		
		// 4th - addressing (interceptive layer)
		requestChain.addHandler( new AddressingHandlerWrapper() );
			
		// 5th - reliability
		requestChain.addHandler( new RMHandler() );
				
		// last - "real time" processing
		requestChain.addHandler( new AddressingToJMSHandler() ); 

		// message delivery from the endpoint
		SimpleChain responseChain = new SimpleChain();
		
		// first (through call direction) nullify the recoder
		responseChain.addHandler( new NullifyRecorder() );

		// The response chain runs in call order, so the JMS policy comes before RM, addressing,
		// the SOAP body fix and security.
		responseChain.addHandler( new PolicyFromJMSHandler() );
			
		responseChain.addHandler( new RMHandler() );
			
		responseChain.addHandler( new AddressingHandlerWrapper() );
		
		// 1st update response policy for ws messages header
		responseChain.addHandler( new PolicyFromOperationContextHandler() );
		
		// 1.5 - fix up the body/header order of the message
		responseChain.addHandler( new SOAPFixer() );
			
		// 2nd security
		responseChain.addHandler( new SecurityHandler() );
			
		// Logged last, after security has processed the response.
		if ( m_logHandler != null)
			responseChain.addHandler(m_logHandler);
				
		// must understand checker (not added to a chain)
		MustUnderstandChecker muc = new MustUnderstandChecker(this);
		muc = null;

		initHandlers( requestChain, pivot, responseChain );
	}
	
	
	private void initHandlers( Handler requestHandler,  
			                   Handler pivotHandler,
			                 Handler globalHandler) {

		// The response chain is passed in the global-handler position, and the pivot comes from
		// the constructor argument.
		init( requestHandler, null, pivotHandler, null, globalHandler);
	    this.init();
	}
}
