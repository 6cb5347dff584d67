/*
 * Holds the same attribute key names and buffer defaults as the AMQP acceptor constants, differing
 * only in the type string and the fixed acceptor type. Interface fields are implicitly public,
 * static and final, so the modifiers written here change nothing.
 */
package com.bradetec.mq.mgmtapi.config.constants;

public interface IAcceptorStompConstants
{
    static final String DS_TYPE = "MQ_ACCEPTOR_STOMP";
	static final String DS_C_VERSION = "107";
	static final String DS_P_VERSION = "10.0";

	static final String ACCEPTOR_URL_ATTR = "ACCEPTOR_URL";
	
	static final String MAX_CONNECTION_SEND_BUFFER_SIZE_ATTR  =  "MAX_CONNECTION_SEND_BUFFER_SIZE";
	static final int MAX_CONNECTION_SEND_BUFFER_SIZE_DEFAULT  =  8192;
	
	static final String ACCEPTOR_TYPE_ATTR = "ACCEPTOR_TYPE";
	static final String ACCEPTOR_TYPE_FIXED = "STOMP";
	
	static final String MAX_CONNECTION_RCV_BUFFER_SIZE_ATTR  =  "MAX_CONNECTION_RCV_BUFFER_SIZE";
	static final int MAX_CONNECTION_RCV_BUFFER_SIZE_DEFAULT  =  8192;
	
	static final String ACCEPTOR_NAME_ATTR = "ACCEPTOR_NAME";
	
	static final String ACCEPTOR_EXTERNAL_URL_ATTR = "ACCEPTOR_EXTERNAL_URL";
	
	static final String SSL_PARAMETERS_ATTR = "SSL_PARAMETERS";
}
