/*
 * Loads HTTP routing target factories by reflection, chains them into the routing target factory
 * list and keeps one config manager per route type for adding and removing outbound entries. At
 * startup loadHttpRemoteBrokerFactoryFromDS loads each configured protocol holder's factory, each
 * one wrapping the previous one as its next. Later, dynamicAddHttpOutboundEntry loads a route
 * type's factory on first use. The registrar, router manager and config manager table are static,
 * so every instance shares them.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpConfigManager;
import com.bradetec.net.http.HttpRemoteBrokerFactory;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.DebugObject;
import progress.message.broker.Config;

public class HttpOutboundHelper {

    private static final String DEBUG_NAME = "HttpOutboundHelper";

    /**
     * The table is created when the holder class is first used; it maps an Integer route type to
     * the config manager of the first factory registered for it.
     */
    private static class HTTPConfigManagersLazyHolder {
        private static final
        Hashtable HTTP_CONFIG_MANAGERS = new Hashtable(); // route type -> HttpConfigManager
    }

    /**
     * Static, so every instance uses the values from the most recent constructor call.
     */
    private static volatile AgentRegistrar s_reg = null;
    private static volatile RouterManager s_rm = null;

    /**
     * Both arrays are indexed by route type: index 0 holds null and indexes 1 to 4 pair a protocol
     * name with its factory class, so a route type outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException in loadHttpRemoteBrokerFactory(int).
     */
    private static final String s_HttpProtocol[] = { null, "DIRECT", "JMS", "SOAP", "WS" };
    private static final String s_HttpFactory[] = { null, "com.bradetec.net.http.direct.DirectHttpRemoteBrokerFactory", 
    "com.bradetec.net.http.jms.JmsHttpRemoteBrokerFactory", "com.bradetec.net.http.soap.SoapHttpRemoteBrokerFactory",
    "com.bradetec.net.http.ws.WSHttpRemoteBrokerFactory" };

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own; it only timestamps the
     * class-not-found warning.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL = 
        new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
                }
            };
    /**
     * Head of the factory chain, used as the next factory for one that is loaded dynamically.
     */
    private RoutingTargetFactory m_targetFactory = null;

    HttpOutboundHelper( AgentRegistrar reg, RouterManager rm ) {
       s_reg = reg;
       s_rm = rm;
    }

    /**
     * Invokes element 0 of getConstructors with router manager, registrar, properties and next
     * factory, in that order. Any failure is logged and gives null.
     */
    public HttpRemoteBrokerFactory
    loadHttpRemoteBrokerFactory( String  factoryClassName,
                                          Properties         props,
                                          RoutingTargetFactory  next ) { 

DebugObject.class_debug (DEBUG_NAME, "loadHttpRemoteBrokerFactory for : " + factoryClassName);


        HttpRemoteBrokerFactory httpFactory = null;
        try {
           Class factory = Class.forName( factoryClassName );
           Constructor constructor = factory.getConstructors()[ 0 ];
           Object[] args = new Object[] { s_rm, s_reg, props, next };
           httpFactory = (HttpRemoteBrokerFactory)constructor.newInstance( args );
           if ( httpFactory == null ) return null;
           // Registered only after a successful load, and only if no manager exists yet for its
           // route type.
           registerConfigManager(  httpFactory );
           return httpFactory;

        } catch (ClassNotFoundException cnfe) {
           Object[] obj = new Object[] { factoryClassName,
                 DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())) };
           String msg = prAccessor.getString("RTFACT_CLASS_NOT_FOUND");
           BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, obj),
                 Config.WARNING); 

           return null;
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	   return null;
        }

    }


    public RoutingTargetFactory
    loadHttpRemoteBrokerFactoryFromDS( RoutingTargetFactory  initialFactory )
    {

       Properties props = new Properties();

       RoutingTargetFactory next = initialFactory;
       HTTPDirectOutboundHolder oh =
          Broker.getBroker().getHTTPDirectOutboundHolder();

       if ( oh != null )
       {
          props.put( "HTTP_OUTBOUND_HOLDER", oh );

          Enumeration enumeration = oh.getHTTPDirectOutboundProtocolHolders();
          while ( enumeration.hasMoreElements() )
          {
             HTTPDirectOutboundProtocolHolder nh =
                   (HTTPDirectOutboundProtocolHolder)enumeration.nextElement();
             if ( nh != null && nh.getOutboundFactory() != null )
             {
                String factoryClassName = nh.getOutboundFactory();
                RoutingTargetFactory newFac = loadHttpRemoteBrokerFactory(factoryClassName,props,next );
                if (newFac != null) {
                   next = newFac;

DebugObject.class_debug (DEBUG_NAME, "set next Http factory to: " + factoryClassName);

                }
             }
          }

          oh.clear();
       }

       // Stores and returns initialFactory itself when there is no holder or no factory loads.
       setTargetFactory(next);
       return next;

    }


    private void registerConfigManager( HttpRemoteBrokerFactory  httpFactory )
    { 

DebugObject.class_debug (DEBUG_NAME, "registerHttpConfigManager for protocol " + httpFactory.getRouteType());


	Integer routeTypeObject = httpFactory.getRouteType();
	if (!HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.containsKey(routeTypeObject))
	{
	   HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.put(routeTypeObject, httpFactory.getConfigManager() );
	}
    }

    /**
     * Builds a holder with a single protocol for this route type and loads its factory, chained in
     * front of the current target factory.
     */
    public RoutingTargetFactory
    loadHttpRemoteBrokerFactory( int routeType )
    {

       HTTPDirectOutboundHolder oh =
          new HTTPDirectOutboundHolder();

       HTTPDirectOutboundProtocolHolder ph = new HTTPDirectOutboundProtocolHolder();
       String directType  = s_HttpProtocol[ routeType ];
       String factoryName = s_HttpFactory[ routeType ];

       ph.setOutboundProps(directType, factoryName);
       oh.addHTTPDirectOutboundProtocolHolder(ph);

       Properties props = new Properties();
       props.put( "HTTP_OUTBOUND_HOLDER", oh );

DebugObject.class_debug (DEBUG_NAME, "dynamic load factory for protocol: " + directType);

       return  loadHttpRemoteBrokerFactory( factoryName,props,
                                     m_targetFactory );
    }

    public HttpConfigManager getHttpConfigManager( int routeType )
    {

	// Autoboxed so the lookup matches the table's Integer keys.
	Integer routeTypeObject = routeType;
	if (!HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.containsKey(routeTypeObject))
           return null;
        return (HttpConfigManager)HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.get( routeTypeObject );
    }

    public void
    dynamicAddHttpOutboundEntry( HTTPDirectOutboundEntry httpEntry,
                                 int                     routeType )
    {

       HttpConfigManager httpManager = null;
       String protocolType = httpEntry.getProtocol();

DebugObject.class_debug (DEBUG_NAME, "dynamicAddHttpOutboundEntry for protocolType ==> " + protocolType);

	// Only the first entry for a route type loads a factory; later entries reuse its manager. If
	// the load fails, no manager exists and the entry is not added.
	if (!HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.containsKey(routeType))
        {
DebugObject.class_debug (DEBUG_NAME, "Need to add ConfigManager, contents in the HttpConfigManger table: ");
    
          Enumeration keys = HTTPConfigManagersLazyHolder.HTTP_CONFIG_MANAGERS.keys();
          while (keys.hasMoreElements())
          {
             Integer protocol = (Integer)keys.nextElement();

DebugObject.class_debug (DEBUG_NAME, "\tprotocol = " + protocol.intValue());
          }

	  RoutingTargetFactory newFac = loadHttpRemoteBrokerFactory( routeType );
          if (newFac!=null)
          {
	    setTargetFactory(newFac);
	  }
        }

	httpManager = getHttpConfigManager( routeType );

	if (httpManager != null)
         httpManager.addOutboundEntry(httpEntry);

    }

    public void deleteHttpOutboundEntry( String nodeName, int routeType )
    {
        // With no manager for the route type there is nothing to remove.
        HttpConfigManager httpManager = getHttpConfigManager(routeType);
        if (httpManager !=null)
          httpManager.removeOutboundEntry(nodeName);
    }

   private void setTargetFactory(RoutingTargetFactory fac)
   {
    m_targetFactory = fac;

DebugObject.class_debug (DEBUG_NAME, "setTargetFactory to ==> " + fac);
   }

    public RoutingTargetFactory getTargetFactory() {
	return m_targetFactory;
    }

}
