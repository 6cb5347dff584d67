/*
 * Names the attribute keys and default values that describe an AMQP acceptor as a set of named
 * attributes, all as static constants. The private constructor throws, so even a reflective
 * instantiation fails.
 */
package com.bradetec.mq.mgmtapi.config.constants;

public final class AcceptorAmqpConstants
{
	private AcceptorAmqpConstants()
	{
		throw new UnsupportedOperationException("This class cannot be instantiated");
	}

    public static final String DS_TYPE = "MQ_ACCEPTOR_AMQP";
	public static final String DS_C_VERSION = "107";
	public static final String DS_P_VERSION = "10.0";

	public static final String ACCEPTOR_URL_ATTR = "ACCEPTOR_URL";
	
	public static final String MAX_CONNECTION_SEND_BUFFER_SIZE_ATTR  =  "MAX_CONNECTION_SEND_BUFFER_SIZE";
	/**
	 * The receive buffer default below is the same 8192.
	 */
	public static final int MAX_CONNECTION_SEND_BUFFER_SIZE_DEFAULT  =  8192;
	
	public static final String ACCEPTOR_TYPE_ATTR = "ACCEPTOR_TYPE";
	/**
	 * Fixed value for ACCEPTOR_TYPE_ATTR; the STOMP constants use the same key with STOMP instead.
	 */
	public static final String ACCEPTOR_TYPE_FIXED = "AMQP";
	
	public static final String MAX_CONNECTION_RCV_BUFFER_SIZE_ATTR  =  "MAX_CONNECTION_RCV_BUFFER_SIZE";
	public static final int MAX_CONNECTION_RCV_BUFFER_SIZE_DEFAULT  =  8192;
	
	public static final String ACCEPTOR_NAME_ATTR = "ACCEPTOR_NAME";
	
	public static final String ACCEPTOR_EXTERNAL_URL_ATTR = "ACCEPTOR_EXTERNAL_URL";
	
	public static final String SSL_PARAMETERS_ATTR = "SSL_PARAMETERS";
}
