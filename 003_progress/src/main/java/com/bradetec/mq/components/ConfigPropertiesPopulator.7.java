package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.AttributeName;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import progress.message.broker.mqtt.MqttAcceptor;
import progress.message.broker.mqtt.MqttSSLAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public abstract class ConfigPropertiesPopulator {
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;
    // Creates the acceptor described by acceptorConfig, registers it with the holder
    // and fills in its buffer size properties.
    private static Acceptor processAcceptor( IComponentContext context, AcceptorHolder holder, IElement acceptorConfig, 
                                             Properties mainProps, String primaryAcceptorConfigID, 
                                             String interbrokerAcceptorConfigID, boolean isFTPeer )
        throws ESocketConfigException
    {
        IAttributeSet das               = acceptorConfig.getAttributes ();
        String        acceptorName      = (String) das.getAttribute ("ACCEPTOR_NAME");
        String        acceptorType      = (String) das.getAttribute ("ACCEPTOR_TYPE");
        String        acceptorURL       = (String) das.getAttribute ("ACCEPTOR_URL");
        String        acceptorExternalURL = (String) das.getAttribute ("ACCEPTOR_EXTERNAL_URL");
        String        acceptorConfigID  = acceptorConfig.getIdentity().getName();
        // By default, assume the acceptor is not the primary or interbroker acceptor.  
        boolean isPrimaryAcceptor = false;
        boolean isInterbrokerAcceptor = false;
        
        // If the acceptor's config ID, is that of the primary acceptor, note it as such
        if ( acceptorConfigID.equals( primaryAcceptorConfigID ) )
            isPrimaryAcceptor = true;
        
        // If the acceptor's config ID is that of the interbroker acceptor, note it as such
        if ( acceptorConfigID.equals( interbrokerAcceptorConfigID ) )
            isInterbrokerAcceptor = true;

        // This stays null for an unrecognised type, or for MQTT without an enterprise license.
        // Callers must handle a null return.
        Acceptor      acceptor         = null;
        // Store our acceptor properties.
        AttributeName an               = null;
        Properties    acceptorProps    = new Properties();

        // The following determines if the broker is using the "Dynamic Host Binding" mode and if so, 
        // what the "privateHost" and "publicHost" strings are.  The broker is using the "Dynamic Host Binding" 
        // mode if the "USE_DYNAMIC_HOST_BINDING" property is true.  The "privateHost" and "publicHost" strings 
        // are used only if "Dynamic Host Binding" is enabled.
        String privateHost = null;
        String publicHost  = null;
        
        Boolean useDynamicHost = (Boolean)mainProps.get( "USE_DYNAMIC_HOST_BINDING" );
        
        // If the broker is using the "Dynamic Host Binding" mode
        boolean dynHostBinding;
        // The assignment inside the condition also sets dynHostBinding, which every acceptor
        // constructor receives. The key must be present in mainProps, because a missing key makes
        // useDynamicHost null and the unboxing throws a NullPointerException.
        if ( dynHostBinding = useDynamicHost.booleanValue( ) )
        {
            // Retrieve the current "privateHost" and "publicHost" from the system properties.
            privateHost  = System.getProperty( "bradetec.mf.privateHost" );
            // getPublicHost throws EAssertFailure when neither host property is non-empty. That
            // failure only happens with dynamic host binding on; otherwise both hosts stay null.
            publicHost   = getPublicHost( privateHost );
        }
        
        Object paramVal = null;
        
        // Buffer size properties (with defaults)

        Integer streamSendMax  = null;
        Integer streamSendMin  = (Integer)mainProps.get( "AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE" );
        Integer streamSendInit  = (Integer)mainProps.get( "AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE" );

        Integer streamRcvMax  = null;
        Integer streamRcvMin  = (Integer)mainProps.get( "AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE" );
        Integer streamRcvInit  = (Integer)mainProps.get( "AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE" );

        acceptorProps.put( "TCP_NODELAY", mainProps.get( "TCP_NODELAY" ) );

        Integer socketSendMax = (Integer)mainProps.get( "TCP_SEND_BUFFER_SIZE" );
        if ( socketSendMax == null )
            socketSendMax = new Integer( Config.SOCKET_MAX_SEND_BUFFER_SIZE );

        Integer socketSendMin  = (Integer)mainProps.get( "TCP_MIN_SEND_BUFFER_SIZE" );
        Integer socketSendInit  = (Integer)mainProps.get( "TCP_INITIAL_SEND_BUFFER_SIZE" );

        Integer socketRcvMax  = (Integer)mainProps.get( "TCP_RECEIVE_BUFFER_SIZE" );
        if ( socketRcvMax == null )
            socketRcvMax = new Integer( Config.SOCKET_MAX_RCV_BUFFER_SIZE );

        Integer socketRcvMin  = (Integer)mainProps.get( "TCP_MIN_RCV_BUFFER_SIZE" );
        Integer socketRcvInit  = (Integer)mainProps.get( "TCP_INITIAL_RCV_BUFFER_SIZE" );
        
        String value;

        // Always carry ENABLE_TLSV1_ONLY to the acceptor.
        value = (String)mainProps.get( "ENABLE_TLSV1_ONLY" );
        if ( value != null )
            acceptorProps.put( "ENABLE_TLSV1_ONLY", value );

        // Always carry ENABLE_SSLV3_ONLY to the acceptor.
        value = (String)mainProps.get( "ENABLE_SSLV3_ONLY" );
        if ( value != null )
            acceptorProps.put( "ENABLE_SSLV3_ONLY", value );
        
        String protocol = "tcp";
        int index = acceptorURL.indexOf( "://" );
        if ( index > -1 )
            protocol = acceptorURL.substring( 0, index );
            
        if ( acceptorType.equals ("TCPS") )
        {
            streamSendMax  = retrieveStreamSendMax( das );
            streamRcvMax  = retrieveStreamRcvMax( das, paramVal );

            if ( "ssl".equalsIgnoreCase( protocol ) )
            {
                an       = new AttributeName ("SSL_PARAMETERS");
                IAttributeSet spas = (IAttributeSet)das.getAttribute (an);

                getSSLAttributes( spas, acceptorProps, mainProps );
                
                //create the ssl acceptor
                acceptor = new SSLAcceptor (acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            }
            else
            {
                //create the insecure acceptor
                acceptor = new TCPIPAcceptor (acceptorName, acceptorURL, 
                                              acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            }
        }
        // This is a plain if, not an else-if, so a TCPS acceptor also falls through this test.
        // Only the chain below starting with TUNNELING is exclusive.
        if ( acceptorType.equals( "MQTT" ) )
        {
            streamSendMax  = retrieveStreamSendMax( das );
            streamRcvMax  = retrieveStreamRcvMax( das, paramVal );

            // Allow MQTT acceptor only for enterprise edition.
            boolean isEnterprise = BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition();
            // Without an enterprise license nothing is registered and acceptor stays null. The
            // buffer properties are still filled in and null is returned.
            if ( isEnterprise )
            {
                if ( "mqtts".equalsIgnoreCase( protocol ) )
                {
                    an       = new AttributeName ("SSL_PARAMETERS");
                    IAttributeSet spas = (IAttributeSet)das.getAttribute (an);

                    getSSLAttributes( spas, acceptorProps, mainProps );
                    
                    //create the ssl acceptor
                    acceptor = new MqttSSLAcceptor(acceptorName, acceptorURL, 
                                                acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                    holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
                }
                else
                {
                    //create the insecure acceptor
                    acceptor = new MqttAcceptor(acceptorName, acceptorURL, 
                                                acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps);
                    
                    holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
                }
            }
            else
            {
                // Log level 2 is passed with the message.
                BrokerComponent.getComponentContext().logMessage(
                  "MQTT protocol is only supported with Enterprise Edition license, ignoring MQTT acceptor = " + acceptorName, 
                  2 );
            }
        }
        
        else if ( acceptorType.equals ("TUNNELING") )
        {
        	// When the per-connection sizes are not configured, TUNNELING uses 128 KB for "http"
        	// and 8 KB for any other scheme, including "https". Example: 128 * 1024 = 131072
        	// bytes.
        	streamSendMax  = (Integer)das.getAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
            if ( streamSendMax == null )
            	if ( "http".equalsIgnoreCase( protocol ) )
            		streamSendMax = new Integer( 128 * 1024 );
            	else
            		streamSendMax = new Integer( 8 * 1024 );
            
            streamRcvMax  = (Integer)das.getAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
            if ( streamRcvMax == null )
            	if ( "http".equalsIgnoreCase( protocol ) )
            		streamRcvMax = new Integer( 128 * 1024 );
            	else
            		streamRcvMax = new Integer( 8 * 1024 );

        	// Both flags are always present in acceptorProps for tunneling acceptors. The defaults
        	// are no legacy server and pipelining enabled.
        	paramVal = das.getAttribute ("USE_LEGACY_HTTP_SERVER");
        	if (paramVal == null)
        		paramVal = new Boolean (false);
        	acceptorProps.put ("USE_LEGACY_HTTP_SERVER", paramVal);
        	
        	paramVal = das.getAttribute ("ENABLE_HTTP_PIPELINING");
        	if (paramVal == null)
        		paramVal = new Boolean (true);
        	acceptorProps.put ("ENABLE_HTTP_PIPELINING", paramVal);

            if ( "https".equalsIgnoreCase( protocol ) )
            {
                an = new AttributeName( "SSL_PARAMETERS" );
                IAttributeSet spas = (IAttributeSet)das.getAttribute( an );
                
                getSSLAttributes( spas, acceptorProps, mainProps );
                getHTTPAttributes( null, acceptorProps, mainProps );
                
                acceptor = new HTTPSAcceptor( acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                
                holder.addAcceptor( acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor );
            }
            else
            {
                // Plain HTTP tunneling replaces the TCP socket and stream min/initial values with
                // their HTTP-specific counterparts. These are then clamped by the common code at
                // the end of the method.
                socketSendMax  = (Integer)mainProps.get( "HTTP_SOCKET_SEND_BUFFER_SIZE" );
                if ( socketSendMax == null )
                    socketSendMax = new Integer( SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE );

                socketSendMin  = (Integer)mainProps.get( "HTTP_SOCKET_MIN_SEND_BUFFER_SIZE" );
                socketSendInit  = (Integer)mainProps.get( "HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE" );

                socketRcvMax  = (Integer)mainProps.get( "HTTP_SOCKET_RECEIVE_BUFFER_SIZE" );
                if ( socketRcvMax == null )
                    socketRcvMax = new Integer( SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE );

                socketRcvMin  = (Integer)mainProps.get( "HTTP_SOCKET_MIN_RCV_BUFFER_SIZE" );
                socketRcvInit  = (Integer)mainProps.get( "HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE" );
                
                streamSendMin = (Integer)mainProps.get( "AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE" );
                streamSendInit = (Integer)mainProps.get( "AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE" );
                streamRcvMin = (Integer)mainProps.get( "AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE" );
                streamRcvInit = (Integer)mainProps.get( "AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE" );
                
                getHTTPAttributes( null, acceptorProps, mainProps );
                
                acceptor = new HTTPAcceptor( acceptorName, acceptorURL, 
                                            acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                
                holder.addAcceptor( acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor );
            }
        }
        else if ( acceptorType.equals ("DIRECT") )
        {
            // DIRECT takes its stream maximums from broker-wide properties rather than from the
            // acceptor's own attributes.
            streamSendMax  = (Integer)mainProps.get( "AGENT_SENDER_OUTPUT_BUFFER_SIZE" );
            if ( streamSendMax == null )
                streamSendMax = new Integer( Config.MAX_SEND_IO_BUFFER_SIZE ); 
            
            streamRcvMax  = (Integer)mainProps.get( "AGENT_LISTENER_INPUT_BUFFER_SIZE" );
            if ( streamRcvMax == null )
                streamRcvMax = new Integer( Config.MAX_RCV_IO_BUFFER_SIZE ); 

            if ( "https".equalsIgnoreCase( protocol ) )
            {
                // If URL is "https://", create underlying HTTPSAcceptor.
                getHTTPAttributes( null, acceptorProps, mainProps );
                an = new AttributeName( "SSL_PARAMETERS" );
                IAttributeSet spas = (IAttributeSet)das.getAttribute( an );
                getSSLAttributes( spas, acceptorProps, mainProps );
                acceptor = new HTTPSAcceptor( acceptorName, acceptorURL, 
                                              acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                acceptor.setFTPeerAcceptor( isFTPeer );
            }
            else
            {
                // If URL is "http://", create underlying HTTPAcceptor; force "legacy" server
                acceptorProps.put( "USE_LEGACY_HTTP_SERVER", new Boolean( true ) );
                getHTTPAttributes( null, acceptorProps, mainProps );
                acceptor = new HTTPAcceptor( acceptorName, acceptorURL, 
                                             acceptorExternalURL, dynHostBinding, privateHost, publicHost, acceptorProps );
                acceptor.setFTPeerAcceptor( isFTPeer );
            }
            
            an = new AttributeName ("PROTOCOLS");
            IAttributeSet hdas = (IAttributeSet)das.getAttribute( an );
            // The cast assumes that HTTPSAcceptor is an HTTPAcceptor, since both branches above
            // feed into it.
            HTTPAcceptor httpAcceptor = (HTTPAcceptor)acceptor;
            httpAcceptor.setAcceptorConfigID( acceptorConfigID );

            // Protocol handlers are bound before the acceptor is registered with the holder. The
            // direct parameters are applied only after registration.
            s_bindHelper.bindAddNewAcceptorDirectProtocolHandler( hdas, httpAcceptor );

            holder.addAcceptor (acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            
            getHTTPDirectParams( context, hdas, httpAcceptor );
        }
        
        // Store the buffer sizes in the acceptor properties; each minimum is capped
        // at its maximum and each initial size is raised to at least its minimum.

        acceptorProps.put( "MAX_SEND_IO_BUFFER_SIZE", streamSendMax );

    	// The minimum is clamped after the maximum is final, so any branch that changed the
    	// maximum is honoured. Example: max 8192, configured min 16384, so min becomes 8192.
    	if ((streamSendMin == null) || (streamSendMin.intValue() > streamSendMax.intValue()))
    		streamSendMin = streamSendMax;
        acceptorProps.put( "MIN_SEND_IO_BUFFER_SIZE", streamSendMin );
        
        // The initial size is raised to the minimum only after that minimum has been clamped, so
        // the result always satisfies initial >= min. Example: min 8192, initial 4096, so initial
        // becomes 8192. The initial size is never capped at the maximum; a configured initial
        // above the maximum is stored unchanged.
        if ((streamSendInit == null) || (streamSendInit.intValue() < streamSendMin.intValue()))
        	streamSendInit = streamSendMin;
        acceptorProps.put( "INITIAL_SEND_IO_BUFFER_SIZE", streamSendInit );

        acceptorProps.put( "MAX_RCV_IO_BUFFER_SIZE", streamRcvMax );

        // Same clamping as on the send side: a missing minimum, or one above the maximum, becomes
        // the maximum.
        if ((streamRcvMin == null) || (streamRcvMin.intValue() > streamRcvMax.intValue()))
        	streamRcvMin = streamRcvMax;
        acceptorProps.put( "MIN_RCV_IO_BUFFER_SIZE", streamRcvMin );
        
        if ((streamRcvInit == null) || (streamRcvInit.intValue() < streamRcvMin.intValue()))
        	streamRcvInit = streamRcvMin;
        acceptorProps.put( "INITIAL_RCV_IO_BUFFER_SIZE", streamRcvInit );

        acceptorProps.put( "SOCKET_MAX_SEND_BUFFER_SIZE", socketSendMax );

        // Socket sizes follow the same min/initial rule. In the non-SSL TUNNELING case the
        // HTTP_SOCKET_* values have replaced the TCP_* values by this point.
        if ((socketSendMin == null) || (socketSendMin.intValue() > socketSendMax.intValue()))
        	socketSendMin = socketSendMax;
        acceptorProps.put( "SOCKET_MIN_SEND_BUFFER_SIZE", socketSendMin );
        
        if ((socketSendInit == null) || (socketSendInit.intValue() < socketSendMin.intValue()))
        	socketSendInit = socketSendMin;
        acceptorProps.put( "SOCKET_INITIAL_SEND_BUFFER_SIZE", socketSendInit );

        acceptorProps.put( "SOCKET_MAX_RCV_BUFFER_SIZE", socketRcvMax );

        if ((socketRcvMin == null) || (socketRcvMin.intValue() > socketRcvMax.intValue()))
        	socketRcvMin = socketRcvMax;
        acceptorProps.put( "SOCKET_MIN_RCV_BUFFER_SIZE", socketRcvMin );
        
        if ((socketRcvInit == null) || (socketRcvInit.intValue() < socketRcvMin.intValue()))
        	socketRcvInit = socketRcvMin;
        acceptorProps.put( "SOCKET_INITIAL_RCV_BUFFER_SIZE", socketRcvInit );

        return acceptor;
    }
    
    private static String getPublicHost( String privateHost ) throws EAssertFailure
    {
        String publicHost = System.getProperty( "bradetec.mf.publicHost");
        
        // At least one of the "bradetec.mf.privateHost" or "bradetec.mf.publicHost"
        // properties must be non-empty; otherwise the hosts have not been determined.
        if ( ( privateHost != null && privateHost.length() != 0 ) ||
             ( publicHost != null && publicHost.length()  != 0 ) ) 
            return publicHost;
        else
            throw new EAssertFailure( "\"bradetec.mf.privateHost\", \"bradetec.mf.publicHost\"" + " have not been determined" );
    }
    
    // Configured receive buffer size of the connection, 8 KB if not set.
	private static Integer retrieveStreamRcvMax ( IAttributeSet das, Object paramVal )
	{
		Integer streamRcvMax;
		streamRcvMax = (Integer)das.getAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
		if ( streamRcvMax == null )
		    streamRcvMax = new Integer( 8 * 1024 );
		return streamRcvMax;
	}

	// Configured send buffer size of the connection, 8 KB if not set.
	private static Integer retrieveStreamSendMax ( IAttributeSet das )
	{
		Integer streamSendMax;
		streamSendMax  = (Integer)das.getAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
		if ( streamSendMax == null )
		    streamSendMax = new Integer( 8 * 1024 );
		return streamSendMax;
	}
	
	private static void getDefaultHTTPAttributes( IAttributeSet hpas, Properties mainProps )
	{
		// Obtain miscellaneous HTTP property overrides
		// - determine how many http threads are available
		mainProps.remove( "HTTP_MIN_THREADS" );
		Integer httpMinThreads = (Integer)hpas.getAttribute( "HTTP_MIN_THREADS" );
		putHttpMinThreads( httpMinThreads, mainProps );

		mainProps.remove( "HTTP_MAX_THREADS" );
		Integer httpMaxThreads = (Integer)hpas.getAttribute( "HTTP_MAX_THREADS" );
		putHttpMaxThreads( httpMaxThreads, mainProps );

		// - Thread idle timeout
		mainProps.remove( "HTTP_THREAD_IDLE_TIMEOUT" );
		Long httpThreadIdleTimeout = (Long)hpas.getAttribute( "HTTP_THREAD_IDLE_TIMEOUT" );
		putHttpThreadIdleTimeout( mainProps, httpThreadIdleTimeout );

		// - Connection cleanup interval
		mainProps.remove( "HTTP_CONNECTION_CLEANUP_INTERVAL" );
		Long httpConnectionCleanupInterval = (Long)hpas.getAttribute( "HTTP_CONNECTION_CLEANUP_INTERVAL" );
		putHttpConnectionCleanupInterval( httpConnectionCleanupInterval, mainProps );

		// - Client idle timeout
		mainProps.remove( "HTTP_CLIENT_IDLE_TIMEOUT" );
		Long httpClientIdleTimeout = (Long)hpas.getAttribute( "HTTP_CLIENT_IDLE_TIMEOUT" );
		putHttpClientIdleTimeout( httpClientIdleTimeout, mainProps );

		// - retrieve and set client read timeout
		mainProps.remove( "HTTP_CLIENT_READ_TIMEOUT" );
		Long httpClientReadTimeout = (Long)hpas.getAttribute( "HTTP_CLIENT_READ_TIMEOUT" );
		putHttpClientReadTimeout( httpClientReadTimeout, mainProps );

		// - retrieve and set broker read timeout
		mainProps.remove( "HTTP_BROKER_READ_TIMEOUT" );
		Long httpBrokerReadTimeout = (Long)hpas.getAttribute( "HTTP_BROKER_READ_TIMEOUT" );
		putHttpBrokerReadTimeout( httpBrokerReadTimeout, mainProps );
		
		// - Get HTTP_DEBUG
		mainProps.remove( "HTTP_DEBUG" );
		Boolean httpDebug = (Boolean)hpas.getAttribute( "HTTP_DEBUG" );
	    // HTTP_DEBUG is stored as a String, "true" or "false", not as a Boolean.
	    if ( httpDebug != null )
	    	mainProps.put( "HTTP_DEBUG", httpDebug.toString() );
	    else
	    	// Default if no Config entry for HTTP_DEBUG
	    	mainProps.put( "HTTP_DEBUG", "false" );
	}
}
