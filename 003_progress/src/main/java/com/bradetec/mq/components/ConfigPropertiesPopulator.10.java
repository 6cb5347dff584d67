package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.broker.RoutingConnectionInfo;

public abstract class ConfigPropertiesPopulator
{
    /**
     * Each HTTP tuning value comes from hpas when present there, otherwise from the same key in
     * mainProps. A value absent from both is left out of httpProps, except HTTP_DEBUG, which is
     * always set.
     */
    private static void getHTTPAttributes (IAttributeSet hpas,
                                           Properties httpProps,
                                           Properties mainProps)
    {
        // With no HTTP attribute set, every value is taken from mainProps alone, under the same
        // rules as the per-key fallback below.
        if (hpas == null)
        {
            // mainProps must hold these keys as Integer or Long objects. Any other type throws
            // ClassCastException here.
            Integer httpMinThreads = (Integer)(mainProps.get("HTTP_MIN_THREADS"));
            // Numeric values are stored as Integer or Long objects through put.
            // Properties.getProperty returns null for non-String values, so readers must use get
            // and cast.
            putHttpMinThreads(httpMinThreads, httpProps);

            Integer httpMaxThreads = (Integer)(mainProps.get("HTTP_MAX_THREADS"));
            putHttpMaxThreads(httpMaxThreads, httpProps);

            Long httpThreadIdleTimeout = (Long)(mainProps.get("HTTP_THREAD_IDLE_TIMEOUT"));
            putHttpThreadIdleTimeout(httpProps, httpThreadIdleTimeout);

            Long httpConnectionCleanupInterval = (Long)(mainProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL"));
            putHttpConnectionCleanupInterval(httpConnectionCleanupInterval, httpProps);

            Long httpClientIdleTimeout = (Long)(mainProps.get("HTTP_CLIENT_IDLE_TIMEOUT"));
            putHttpClientIdleTimeout(httpClientIdleTimeout, httpProps);

            Long httpClientReadTimeout = (Long)(mainProps.get("HTTP_CLIENT_READ_TIMEOUT"));
            putHttpClientReadTimeout(httpClientReadTimeout, httpProps);

            Long httpBrokerReadTimeout = (Long)(mainProps.get("HTTP_BROKER_READ_TIMEOUT"));
            putHttpBrokerReadTimeout(httpBrokerReadTimeout, httpProps);

            String httpDebug = (String)mainProps.get("HTTP_DEBUG");
            httpDebug= checkIsNull(httpDebug);
            httpProps.setProperty("HTTP_DEBUG", httpDebug);

            return;
        }

        //HTTP_MIN_THREADS
        Integer httpMinThreads = (Integer) hpas.getAttribute("HTTP_MIN_THREADS");
        if (httpMinThreads == null)
        {
            httpMinThreads = (Integer)(mainProps.get("HTTP_MIN_THREADS"));
        }
        putHttpMinThreads(httpMinThreads, httpProps);

        //HTTP_MAX_THREADS
        Integer httpMaxThreads = (Integer) hpas.getAttribute("HTTP_MAX_THREADS");
        if (httpMaxThreads == null)
        {
            httpMaxThreads = (Integer)(mainProps.get("HTTP_MAX_THREADS"));
        }
        putHttpMaxThreads(httpMaxThreads, httpProps);

        //HTTP_THREAD_IDLE_TIMEOUT
        Long httpThreadIdleTimeout = (Long) hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
        if (httpThreadIdleTimeout == null)
        {
            httpThreadIdleTimeout = (Long)(mainProps.get("HTTP_THREAD_IDLE_TIMEOUT"));
        }
        putHttpThreadIdleTimeout(httpProps, httpThreadIdleTimeout);


        //HTTP_CONNECTION_CLEANUP_INTERVAL
        Long httpConnectionCleanupInterval = (Long) hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
        if (httpConnectionCleanupInterval == null)
        {
            httpConnectionCleanupInterval = (Long)(mainProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL"));
        }
        putHttpConnectionCleanupInterval(httpConnectionCleanupInterval, httpProps);

        //HTTP_CLIENT_IDLE_TIMEOUT
        Long httpClientIdleTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        if (httpClientIdleTimeout == null)
        {
            httpClientIdleTimeout = (Long)(mainProps.get("HTTP_CLIENT_IDLE_TIMEOUT"));
        }
        putHttpClientIdleTimeout(httpClientIdleTimeout, httpProps);

        //HTTP_CLIENT_READ_TIMEOUT
        Long httpClientReadTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
        if (httpClientReadTimeout == null)
        {
            httpClientReadTimeout = (Long)(mainProps.get("HTTP_CLIENT_READ_TIMEOUT"));
        }
        putHttpClientReadTimeout(httpClientReadTimeout, httpProps);

        //HTTP_BROKER_READ_TIMEOUT
        Long httpBrokerReadTimeout = (Long) hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
        if (httpBrokerReadTimeout == null)
        {
            httpBrokerReadTimeout = (Long)(mainProps.get("HTTP_BROKER_READ_TIMEOUT"));
        }
        putHttpBrokerReadTimeout(httpBrokerReadTimeout, httpProps);

        //HTTP_DEBUG
        String httpDebug = null;
        // In hpas the flag is a Boolean and is turned into "true" or "false". In mainProps it is
        // expected as a String already.
        Boolean bHttpDebug = (Boolean) hpas.getAttribute("HTTP_DEBUG");
        if (bHttpDebug != null)
        {
            httpDebug = bHttpDebug.toString();
        }
        else
        {
            httpDebug = (String)mainProps.get("HTTP_DEBUG");
            httpDebug= checkIsNull(httpDebug);
        }
        httpProps.setProperty("HTTP_DEBUG", httpDebug);
    }

    /**
     * Maps a missing debug setting to "false", so HTTP_DEBUG is never null; setProperty would
     * throw on a null value.
     */
    private static String checkIsNull(String dataParam) {
        String data= dataParam;
        if (data== null)
        {
            data= "false";
        }
        return data;
    }

    /**
     * Skips null so that an unset value leaves the key absent. Properties would throw
     * NullPointerException on a null value.
     */
    private static void putHttpMinThreads(Integer httpMinThreads, Properties httpProps) {
        if(httpMinThreads != null)
        {
            httpProps.put("HTTP_MIN_THREADS", httpMinThreads);
        }
    }

    private static void putHttpMaxThreads(Integer httpMaxThreads, Properties httpProps) {
        if(httpMaxThreads != null)
        {
            httpProps.put("HTTP_MAX_THREADS", httpMaxThreads);
        }
    }

    private static void putHttpThreadIdleTimeout(Properties httpProps, Long httpThreadIdleTimeout) {
        if(httpThreadIdleTimeout != null)
        {
            httpProps.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);
        }
    }

    private static void putHttpConnectionCleanupInterval(Long httpConnectionCleanupInterval, Properties httpProps) {
        if(httpConnectionCleanupInterval != null)
        {
            httpProps.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);
        }
    }

    private static void putHttpClientIdleTimeout(Long httpClientIdleTimeout, Properties httpProps) {
        if(httpClientIdleTimeout != null)
        {
            httpProps.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);
        }
    }

    private static void putHttpClientReadTimeout(Long httpClientReadTimeout, Properties httpProps) {
        if(httpClientReadTimeout != null)
        {
            httpProps.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);
        }
    }

    private static void putHttpBrokerReadTimeout(Long httpBrokerReadTimeout, Properties httpProps) {
        if(httpBrokerReadTimeout != null)
        {
            httpProps.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
        }
    }

    private static void getRoutingConfig(IComponentContext context, IElement rce,
                                         Properties props, boolean securityEnabled,
                                         AttributesHolder attributesHolder,
                                         ConfigurationChangeBindHelper bindHelper)
    {
        Vector routes = new Vector();
        HTTPDirectOutboundHolder oh = null;
        HTTPDirectOutboundProtocolHolder odph = null;
        HTTPDirectOutboundProtocolHolder osph = null;
        HTTPDirectOutboundProtocolHolder ojph = null;
        HTTPDirectOutboundProtocolHolder owph = null; //WS component

        IAttributeSet das = rce.getAttributes();
        if (das == null)
        {
            // With no attribute set or no ROUTES set, props is left without ROUTES_VECTOR; an
            // empty vector is stored only when ROUTES exists.
            return;
        }

        IAttributeSet routesAS = (IAttributeSet) das.getAttribute("ROUTES");
        if (routesAS == null)
        {
            return;
        }

        // The top-level route set and its add-route handler are registered before the license
        // check, so they stay bound even when routing is refused below.
        attributesHolder.setTopLevelRouteAttributeSet(routesAS);

        bindHelper.bindAddNewRouteChangeHandler(routesAS, securityEnabled);

        // The license manager is optional. Without one, routing is not restricted.
        BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
        // Counts configured routes, so that the license warning is logged only when some route
        // would actually be refused.
        boolean routesDefined = !routesAS.getAttributes().isEmpty();

        if (routesDefined
            &&  (lm != null) && !lm.isRoutingAllowed())
        {
            // When routes exist but the license forbids routing, a warning is logged and the
            // method returns before ROUTES_VECTOR or HTTP_OUTBOUND_HOLDER are put, so callers see
            // no routes at all rather than an empty vector.
            String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED1"), new Object[] {lm.getProductName()});
            context.logMessage(warning, 2);
            return;
        }

        Iterator it = routesAS.getAttributes().values().iterator();
        while(it.hasNext())
        {
            // Each entry in ROUTES is taken to be a Reference to a route element. Another value
            // type throws ClassCastException.
            Reference ref = (Reference) it.next();

            String routeCID = ref.getElementName();
            IElement routeCE = context.getConfiguration(routeCID, true);
            IAttributeSet rdas = routeCE.getAttributes();
            String elementType = routeCE.getIdentity().getType();

            // Element types not matched by any branch are skipped silently and produce no route.
            if (elementType.equals("MQ_ROUTE_SONIC"))
            {
                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = "";
                String userPwd = "";
                // Without security the Sonic route always sends an empty user name and password,
                // whatever the configuration holds.
                if (securityEnabled)
                {
                    userName = ((String)rdas.getAttribute("USER_NAME"));
                    if (userName == null)
                    {
                        userName = "";
                    }

                    // Only Sonic routes with security enabled get this rewrite; for example
                    // "a.b.c" becomes "a$b$c". Direct route user names are passed through
                    // unchanged.
                    if( userName.indexOf(".") != -1 )
                    {
                        userName = userName.replace('.','$');
                    }

                    userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                    if (userPwd == null)
                    {
                        userPwd = "";
                    }
                }
                String urls = ((String)rdas.getAttribute("URLS"));
                Integer timeout = (Integer)rdas.getAttribute("IDLE_TIMEOUT");
                Long subExpiration = (Long)rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                Boolean loadBalancing =  (Boolean)rdas.getAttribute("LOAD_BALANCING");
                if (loadBalancing == null)
                {
                    loadBalancing = new Boolean(false);
                }
                Boolean sequentialAccess = (Boolean)rdas.getAttribute("SEQUENTIAL");
                if (sequentialAccess == null)
                {
                    sequentialAccess = new Boolean(false);
                }
                Boolean advertiseRoutes = (Boolean)rdas.getAttribute("ADVERTISE");
                if (advertiseRoutes == null)
                {
                    advertiseRoutes = new Boolean(false);
                }
                Boolean staticRouting = (Boolean)rdas.getAttribute("STATIC_ROUTING");
                if (staticRouting == null)
                {
                    staticRouting = new Boolean(false);
                }
                Boolean propagateJMSXUserID = (Boolean)rdas.getAttribute("PROPAGATE_JMSXUSERID");
                if (propagateJMSXUserID == null)
                {
                    // Unlike the other route flags, which default to false, JMSXUserID propagation
                    // defaults to true when unset.
                    propagateJMSXUserID = Boolean.TRUE;
                }

                // Sonic routes use the constructor without a route type, unlike the direct, SOAP,
                // WS and JMS routes below.
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName);

                populateRoutingConnectionInfo(r, brokerName, urls, userName, userPwd);

                // Values left unset here keep whatever defaults RoutingConnectionInfo gives them.
                if (subExpiration != null)
                {
                    r.setGlobalSubscriptionExpiration(subExpiration.longValue());
                }
                if (timeout != null)
                {
                    r.setTimeout(timeout.intValue());
                }
                if (loadBalancing != null)
                {
                    r.setLoadBalance(loadBalancing.booleanValue());
                }
                if (sequentialAccess != null)
                {
                    r.setSequentialLoadBalancing(sequentialAccess.booleanValue());
                }
                if (advertiseRoutes != null)
                {
                    r.setForwardRoutings(advertiseRoutes.booleanValue());
                }
                if( staticRouting != null )
                {
                    r.setStaticRouting( staticRouting.booleanValue() );
                }
                if( routingAcceptor != null )
                {
                    r.setRoutingAcceptor( routingAcceptor );
                }
                r.setPropagateJMSXUserID( propagateJMSXUserID.booleanValue() );


                populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);

            }
            else if (elementType.equals("MQ_ROUTE_DIRECT"))
            {
                // The shared outbound holder is created lazily by the first direct-style route and
                // reused after that.
                oh = createHolderHttpOutboundConfig(oh);

                odph = createHTTPDirectOutboundProtocolHolder(odph, rdas);

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean) rdas.getAttribute ("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_DIRECT);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd, groupByUrl, rdas, nodeName, routes);

                // Each direct-style route adds one outbound entry, tagged with its protocol name,
                // to its protocol holder.
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "DIRECT");
                odph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
            else if(elementType.equals("MQ_ROUTE_DIRECT_SOAP"))
            {
                oh = createHolderHttpOutboundConfig(oh);

                // The SOAP protocol holder is created once, on the first SOAP route. DIRECT_TYPE
                // and DIRECT_FACTORY are read only from that route and ignored on later SOAP
                // routes.
                if (osph == null)
                {
                    osph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String soapFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    osph.setOutboundProps(directType, soapFactory);
                }

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_SOAP);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);

                // An unset GROUP_BY_URL means grouping by URL is on for SOAP and WS routes.
                if (groupByUrl != null)
                {
                    r.setGroupByUrl(groupByUrl.booleanValue());
                }
                else
                {
                    r.setGroupByUrl(true);
                }

                populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);

                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "SOAP");
                osph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);

            } //WS component
            else if(elementType.equals("MQ_ROUTE_DIRECT_WS"))
            {
                oh = createHolderHttpOutboundConfig(oh);

                owph = createHTTPDirectOutboundProtocolHolder(owph, rdas);

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_WS);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);

                if (routingAcceptor != null)
                    r.setRoutingAcceptor(routingAcceptor);

                if (groupByUrl != null)
                {
                    r.setGroupByUrl(groupByUrl.booleanValue());
                }
                else
                {
                    r.setGroupByUrl(true);
                }

                populateProxyConfig(rdas, nodeName, r);


                //set WS-Security Parameters
                IAttributeSet wss = (IAttributeSet) rdas.getAttribute("WSS_PARAMETERS");

                IAttributeSet credentials = null;

                // Credentials are looked up only inside WSS_PARAMETERS, so without that set no
                // token is configured.
                if (wss != null)
                {
                    //set Security Credentials
                    credentials = (IAttributeSet)wss.getAttribute("CREDENTIALS");

                    //set Destination Certificate Issuer Name
                    String issuerName = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
                    if (issuerName != null)
                        r.setDestinationX509IssuerName(issuerName);

                    //set Destination Certificate Serial Number
                    String serialNumber = (String)wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
                    if (serialNumber != null)
                        r.setDestinationX509SerialNumber(serialNumber);
                }

                if (credentials != null)
                {
                    //token for UserName Token
                    String utName = (String)credentials.getAttribute("USERNAMETOKEN_USERNAME");
                    // A UsernameToken is applied only when both the name and the password are
                    // non-empty. A name with a missing or empty password is logged at level 2, and
                    // the route is still added without the token.
                    if( utName != null && utName.length() > 0 )
                    {
                        String utPwd  = (String)credentials.getAttribute("USERNAMETOKEN_PASSWORD");
                        if( utPwd != null && utPwd.length() != 0 )
                        {
                            r.setUsernameTokenName( utName );
                            r.setUsernameTokenPassword(utPwd.toCharArray());
                        }
                        else
                        {
                            BrokerComponent.getComponentContext().logMessage( "Password of Username token for the routing node " + r.getRoutingNodeName() + " cannot be null or empty string.", 2);
                        }
                    }

                    //token for X.509
                    String x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
                    // The X.509 token follows the same rule: alias and key password must both be
                    // non-empty, or the alias is dropped and a warning is logged.
                    if( x509Alias != null && x509Alias.length() > 0 )
                    {
                        String x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
                        if( x509Pwd != null && x509Pwd.length() != 0)
                        {
                            r.setX509Alias( x509Alias );
                            r.setX509Password(x509Pwd.toCharArray());
                        }
                        else
                        {
                            BrokerComponent.getComponentContext().logMessage( "Private key password of X.509 token for the routing node " + r.getRoutingNodeName() + " cannot be null or empty string.", 2);
                        }
                    }
                }

                //set WS-ReliableMessaging Parameter
                IAttributeSet rmas = (IAttributeSet) rdas.getAttribute("WSRM_PARAMETERS");

                // WS-ReliableMessaging settings are optional. Each timeout is applied only when
                // present.
                if (rmas != null)
                {
                    Integer idleTimeout = (Integer) rmas.getAttribute("IDLE_TIMEOUT");
                    Integer sequenceExpiration = (Integer) rmas.getAttribute("SEQUENCE_EXPIRATION");

                    if (idleTimeout != null)
                        r.setRmIdleTimeout(idleTimeout.intValue());

                    if (sequenceExpiration != null)
                        r.setRmSequenceExpiration(sequenceExpiration.intValue());
                }

                // WS routes are added to the vector here directly. The other types add theirs
                // through populateAndAddRoutingConnectionInfo or the longer
                // populateRoutingConnectionInfo overload.
                routes.addElement(r);

                //add outbound entry
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "WS");
                owph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
            else if(elementType.equals("MQ_ROUTE_DIRECT_JMS"))
            {
                oh = createHolderHttpOutboundConfig(oh);

                // As with SOAP, the JMS protocol holder takes DIRECT_TYPE and DIRECT_FACTORY only
                // from the first JMS route seen.
                if (ojph == null)
                {
                    ojph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String jmsFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    ojph.setOutboundProps(directType, jmsFactory);
                }

                String nodeName = ((String)rdas.getAttribute("NODE_NAME"));
                String brokerName = ((String)rdas.getAttribute("BROKER"));
                String userName = ((String)rdas.getAttribute("USER_NAME"));
                if (userName == null)
                {
                    userName = "";
                }
                String userPwd = ((String)rdas.getAttribute("USER_PASSWORD"));
                if (userPwd == null)
                {
                    userPwd = "";
                }

                String url = ((String)rdas.getAttribute("URL"));
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");

                //create new
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_JMS);

                populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd, groupByUrl, rdas, nodeName, routes);

                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "JMS");
                ojph.addHTTPDirectOutboundEntry(entry);

                bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
        }

        // The vector is stored even when empty, as long as ROUTES was present and the license
        // check passed.
        props.put("ROUTES_VECTOR", routes);
        // One outbound holder serves all direct route types. It holds at most one protocol holder
        // per type, added in the fixed order direct, SOAP, WS, JMS, and only for types that had at
        // least one route.
        if (oh != null)
        {
            if (odph != null)
                oh.addHTTPDirectOutboundProtocolHolder(odph);
            if (osph != null)
                oh.addHTTPDirectOutboundProtocolHolder(osph);
            if (owph != null)
                oh.addHTTPDirectOutboundProtocolHolder(owph);
            if (ojph != null)
                oh.addHTTPDirectOutboundProtocolHolder(ojph);

            props.put("HTTP_OUTBOUND_HOLDER", oh);
        }

    }
}
