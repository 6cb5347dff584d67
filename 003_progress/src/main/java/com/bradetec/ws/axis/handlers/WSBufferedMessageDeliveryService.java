package com.bradetec.ws.axis.handlers;

import org.apache.axis.Handler;
import org.apache.axis.SimpleChain;
import org.apache.axis.handlers.soap.MustUnderstandChecker;
import org.apache.axis.handlers.soap.SOAPService;

public class WSBufferedMessageDeliveryService extends SOAPService {
	public WSBufferedMessageDeliveryService(Handler pivot) {
		super();
		SimpleChain requestChain = new SimpleChain();		
		requestChain.addHandler(new AddressingToJMSHandler());  

		SimpleChain responseChain = new SimpleChain();
		responseChain.addHandler(new PolicyFromJMSHandler());
		init(requestChain, null, pivot, null, responseChain);
		
		// The checker is built with this service and then discarded; the constructor call is kept
		// only for its side effects.
		MustUnderstandChecker muc = new MustUnderstandChecker(this);
		muc = null;

	}
	
	private void initHelper(Handler requestHandler, Handler responseHandler, 
			                Handler pivotHandler, Handler faultHandler,
			                Handler globalHandler) {

		// Only the request, pivot and global handlers are passed; the response and fault handlers
		// given to this method are not used.
		init(requestHandler, null, pivotHandler, null, globalHandler);
	    this.init();
	}
}
