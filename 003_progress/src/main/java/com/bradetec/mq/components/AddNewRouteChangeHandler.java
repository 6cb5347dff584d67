/*
 * Creates routing connections for route references added to the configuration at run time.
 * itemModified resolves each new Reference to its configuration element through the component
 * context and hands it to createRoute. createRoute builds a RoutingConnectionInfo whose settings
 * depend on the element type, binds a change handler for it, and registers it in the broker's
 * routing configuration together with an optional HTTP direct outbound entry. The static init must
 * be called before itemModified, since the shared context is used both to resolve elements and to
 * log.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.text.MessageFormat;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 *
 *         A attribute change handler implementation to process a new
 * route reference.
 *  
 */
public class AddNewRouteChangeHandler implements IAttributeChangeHandler{
    private boolean m_securityEnabled = true;
    
    private boolean TRACE = false;
	
	private static volatile IComponentContext s_context = null;
    /**
     * Static and replaced by each constructor call, so every instance uses the helper passed to
     * the most recent one.
     */
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;
    
    public static void init(IComponentContext context) {
        s_context = context;
    }
    
    public AddNewRouteChangeHandler(ConfigurationChangeBindHelper bindHelper, boolean securityEnabled) {
        s_bindHelper = bindHelper;
        m_securityEnabled = securityEnabled;
    }

    public void itemDeleted() {}

    public void itemModified(Object newValue) {	
        if (newValue == null) {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String [] newRoutes = delta.getNewAttributesNames();

		//if there's a non-zero number of routes, but routing is not supported
		//log a warning (and add it to the broker log)
		if (!Config.ENABLE_ROUTING && newRoutes.length > 0) {  
			// With routing disabled, a non-empty batch of new routes is refused as a whole: one
			// warning naming the licensed product is logged and no route is created.
			String warning = 
				MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED1"), 
						                         BrokerLicenseMgr.getLicenseMgr().getProductName());
            s_context.logMessage(warning,Config.WARNING);
        	return;	
		}		
		
		for(int i=0;i<newRoutes.length;i++) {
			String attributeName = newRoutes[i];
			try {
				Object obj = delta.getNewValue(attributeName);
				// Each new value is a Reference whose element name identifies the route's
				// configuration element, which is fetched through the context and passed to
				// createRoute.
				Reference routeRef = (Reference)obj;
	            String routeCID = routeRef.getElementName();
	            IElement routeConfigElem = s_context.getConfiguration(routeCID,true);
	            createRoute(routeConfigElem);	
			} catch (NotModifiedAttException nmae) {
				// An unmodified reference is skipped, and the only effect is a trace line when
				// TRACE is on.
				if (TRACE) System.out.println("AddNewRouteChangeHandler.itemModified:");
			}
			
		}		
    }
		
	/**
	 * Builds and registers one route. NODE_NAME keys the connection, the common fields are set
	 * first, the element type then picks a branch for type-specific settings, and the bind and
	 * registration steps run last for every type.
	 */
	private void createRoute(IElement routeCE) {
		
        // An element type matching none of the branches still yields a registered connection, with
        // only the node, broker, user, password and proxy set and no outbound entry.
        String elementType = routeCE.getIdentity().getType();
		IAttributeSet rdas = routeCE.getAttributes();
		String nodeName = (String) rdas.getAttribute("NODE_NAME");
		RoutingConnectionInfo r = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(nodeName);
        HTTPDirectOutboundEntry httpOutBoundEntry = null;
        
		// A node that already has a routing connection is left alone: nothing is rebuilt, bound or
		// registered, so re-adding an existing route has no effect.
		if(r != null){
			return;
		}
		r = new RoutingConnectionInfo(nodeName);		
		
		String brokerName = (String)rdas.getAttribute("BROKER");
		r.setOutboundBrokerName(brokerName);
		
		String userName = (String)rdas.getAttribute("USER_NAME");
		// An absent user name or password becomes an empty string rather than null before being
		// set on the connection.
		if(userName == null)
			userName = "";		
        // Only for MQ_ROUTE_SONIC, every dot in the user name becomes a dollar sign, so "dom.user"
        // is sent as "dom$user".
        if (elementType.equals("MQ_ROUTE_SONIC") && (userName.indexOf(".")!= -1 )){
            userName = userName.replace('.','$');
        }
		
		String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
		if(userPwd == null)
			userPwd = "";
			
		r.setUserName(userName);
		r.setPassword(userPwd);	
        
        // A proxy is attached only when the proxy host read from the route attributes is non-blank
        // after trimming. Otherwise the connection gets no proxy configuration.
        IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);       
        if(pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0){
            r.setProxyConfig(pConfig);
        }
        
        String url = null;
        Boolean groupByUrl = null;
            
		// Sonic routes take a URL list plus optional tuning values. Each tuning setter is called
		// only when its attribute is present, except PROPAGATE_JMSXUSERID, which is always set and
		// defaults to true when absent.
		if(elementType.equals("MQ_ROUTE_SONIC")){
			String urls = (String)rdas.getAttribute("URLS");
			Integer timeout = (Integer)rdas.getAttribute("IDLE_TIMEOUT");
			Long subExpiration = (Long)rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
			Boolean loadBalancing = (Boolean)rdas.getAttribute("LOAD_BALANCING");
			Boolean sequentialAccess = (Boolean)rdas.getAttribute("SEQUENTIAL");			
			Boolean advertiseRoutes = (Boolean)rdas.getAttribute("ADVERTISE");
            Boolean staticRouting = (Boolean)rdas.getAttribute("STATIC_ROUTING");
			String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
			Boolean propagateJMSXUserID = (Boolean)rdas.getAttribute("PROPAGATE_JMSXUSERID");
			// by default the JMSXUserID property is propagated
			if (propagateJMSXUserID == null){
				propagateJMSXUserID = Boolean.TRUE;
			}			
			
			r.setConnectionURLs(urls);
			if(subExpiration != null)
				r.setGlobalSubscriptionExpiration(subExpiration);
			if(timeout != null)
				r.setTimeout(timeout);
			if(loadBalancing != null)
				r.setLoadBalance(loadBalancing);
			if(sequentialAccess != null)
				r.setSequentialLoadBalancing(sequentialAccess);
			if(advertiseRoutes != null)
				r.setForwardRoutings(advertiseRoutes);
			if(staticRouting != null)
                r.setStaticRouting(staticRouting);
			if(routingAcceptor != null)
				r.setRoutingAcceptor(routingAcceptor);
			r.setPropagateJMSXUserID(propagateJMSXUserID);		
		}else if(elementType.equals("MQ_ROUTE_DIRECT")){
			// The four direct branches (DIRECT, SOAP, WS and JMS) share one shape: a single URL, a
			// route type constant, GROUP_BY_URL defaulting to true when absent, an optional
			// routing acceptor, and an HTTP direct outbound entry created with the matching kind
			// string.
			url = (String)rdas.getAttribute("URL");
			groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
            String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");			
			r.setConnectionURLs(url);
			r.setRouteType(RoutingConnectionInfo.ROUTE_TYPE_DIRECT);
            if(groupByUrl != null){
                r.setGroupByUrl(groupByUrl);
            }else{
                r.setGroupByUrl(true);
            }
            if(routingAcceptor != null)
				r.setRoutingAcceptor(routingAcceptor);
            httpOutBoundEntry = ConfigPropertiesPopulator.createHttpDirectOutbouondEntry(
                                              rdas, nodeName, "DIRECT");
		}else if(elementType.equals("MQ_ROUTE_DIRECT_SOAP")){
			url = (String)rdas.getAttribute("URL");
			groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
			String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
			r.setConnectionURLs(url);
			r.setRouteType(RoutingConnectionInfo.ROUTE_TYPE_SOAP);
            if(groupByUrl != null){
                r.setGroupByUrl(groupByUrl);
            }else{
                r.setGroupByUrl(true);
            }
            if(routingAcceptor != null)
				r.setRoutingAcceptor(routingAcceptor);
            httpOutBoundEntry = ConfigPropertiesPopulator.createHttpDirectOutbouondEntry(
                                              rdas, nodeName, "SOAP");
		}
        else if(elementType.equals("MQ_ROUTE_DIRECT_WS")){
			url = (String)rdas.getAttribute("URL");
			groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
			String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
			r.setConnectionURLs(url);
			r.setRouteType(RoutingConnectionInfo.ROUTE_TYPE_WS);
            if(groupByUrl != null){
                r.setGroupByUrl(groupByUrl);
            }else{
                r.setGroupByUrl(true);
            }
            if(routingAcceptor != null)
				r.setRoutingAcceptor(routingAcceptor);
            
            // WS-Security parameters
            IAttributeSet wss = (IAttributeSet)rdas.getAttribute("WSS_PARAMETERS");
            // Credentials are read only from inside WSS_PARAMETERS, so without that set no
            // Username or X.509 token is configured.
            IAttributeSet credentials = null;
            
            if(wss != null){
                credentials = (IAttributeSet)wss.getAttribute("CREDENTIALS");
                
                String issuerName = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
                if (issuerName != null){
                    r.setDestinationX509IssuerName(issuerName);
                }
                String serialNumber = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
                if (serialNumber != null){
                    r.setDestinationX509SerialNumber(serialNumber);
                }
            }
            
            // WSS credentials: X.509 cert and/or Username token
            if (credentials != null){
                // set Username token
                String utName = (String)credentials.getAttribute("USERNAMETOKEN_USERNAME");
                // A Username token is applied only when both name and password are non-empty. A
                // name without a password logs a warning through BrokerComponent's context and
                // leaves the token unset, and an empty name skips the token silently.
                if(utName != null && utName.length() > 0){
                    String utPwd = (String)credentials.getAttribute("USERNAMETOKEN_PASSWORD");
                    if(utPwd != null && utPwd.length() != 0){
                        r.setUsernameTokenName(utName);
                        r.setUsernameTokenPassword(utPwd.toCharArray());
                    }else{
                        BrokerComponent.getComponentContext().logMessage(
                                "Password of Username token for the routing node " 
                                + r.getRoutingNodeName() + " cannot be null or empty string.", Config.WARNING);
                    }
                }
                
                // set X.509 cert
                String x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
                // The X.509 token follows the same rule: alias and private key password must both
                // be non-empty, or a warning is logged and neither is set. Both passwords are
                // handed over as char arrays.
                if(x509Alias != null && x509Alias.length() > 0){
                    String x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
                    if(x509Pwd != null && x509Pwd.length() != 0){
                        r.setX509Alias(x509Alias);
                        r.setX509Password(x509Pwd.toCharArray());
                    }else{
                        BrokerComponent.getComponentContext().logMessage(
                               "Private key password of X.509 token for the routing node " 
                                + r.getRoutingNodeName() + " cannot be null or empty string.", Config.WARNING);
                    }
                }
            }
            
            // WS-RM
            IAttributeSet rmas = (IAttributeSet)rdas.getAttribute("WSRM_PARAMETERS");
            // WS-RM idle timeout and sequence expiration are each set only when present, so an
            // absent value leaves whatever the connection already holds.
            if (rmas != null){
                Integer idleTimeout = (Integer)rmas.getAttribute("IDLE_TIMEOUT");
                Integer sequenceExpiration = (Integer)rmas.getAttribute("SEQUENCE_EXPIRATION");
                if(idleTimeout != null)
                    r.setRmIdleTimeout(idleTimeout.intValue());
                if(sequenceExpiration != null)
                    r.setRmSequenceExpiration(sequenceExpiration.intValue());
            }
		
            httpOutBoundEntry = ConfigPropertiesPopulator.createHttpDirectOutbouondEntry(
                                                  rdas, nodeName, "WS");
		}
        else if(elementType.equals("MQ_ROUTE_DIRECT_JMS")){
            url = (String)rdas.getAttribute("URL");
            groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
            String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");            
            r.setConnectionURLs(url);
            r.setRouteType(RoutingConnectionInfo.ROUTE_TYPE_JMS);
            if(groupByUrl != null){
                r.setGroupByUrl(groupByUrl);
            }else{
                r.setGroupByUrl(true);
            }            
            if(routingAcceptor != null)
                r.setRoutingAcceptor(routingAcceptor);
            httpOutBoundEntry = ConfigPropertiesPopulator.createHttpDirectOutbouondEntry(
                            rdas, nodeName, "JMS");
        }
        
		
		//hook up config change handler
		s_bindHelper.bindRouteConfigChangeHandler(r, rdas);
		// The change handler is bound before the connection is registered. The info message is
		// logged only when an outbound entry exists, and only the direct branches assign one, so
		// url then holds that branch's URL.
		AgentRegistrar.getAgentRegistrar().getRoutingConfig().setRoutingConnection(r, httpOutBoundEntry);
		if (httpOutBoundEntry != null) {
		    s_context.logMessage("HttpDirect outbound route \"" + nodeName 
		                + "\" is created for url \"" + url + "\"", 
		                Config.INFO);
		}
	}

}
