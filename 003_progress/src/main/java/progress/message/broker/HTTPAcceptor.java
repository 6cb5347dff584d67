/*
 * Serves as an acceptor for HTTP-style protocols. The constructors resolve a bind address and
 * choose a socket factory from the protocol, and createServerSocket later opens the server socket
 * through that factory, passing the direct-inbound holder in the acceptor's properties. Inbound
 * configuration is kept as one HttpConfigManager per protocol entry name.
 * setHTTPDirectInboundHolder and addProtocolEntry fill that table, and the URL-entry methods look
 * a manager up by its parent entry name and forward to it. Managers are created only once
 * AcceptorHolder knows an acceptor under m_acceptorConfigID, so setAcceptorConfigID has to come
 * first. A registered connection handler, if there is one, gets a protocol factory for each entry
 * added later.
 */
package progress.message.broker;

import com.bradetec.net.http.HttpConfigManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;

public class HTTPAcceptor extends Acceptor implements IAcceptor
{

    /**
     * Set by setHTTPDirectInboundHolder and handed to the socket factory through m_properties when
     * createServerSocket runs.
     */
    HTTPDirectInboundHolder m_httpDirectInboundHolder;

    /**
     * Maps a protocol entry name to its HttpConfigManager; the first manager registered under a
     * name is kept and later ones are ignored.
     */
    private Hashtable m_configManagers = new Hashtable();

    /**
     * Key looked up in AcceptorHolder; while no acceptor is found under it, no config managers are
     * created.
     */
    private String m_acceptorConfigID = null;
    
    /**
     * Stays null until registerConnectionHandler is called, and until then addProtocolEntry loads
     * no protocol factory.
     */
    private HttpConnectionHandler m_connectionHandler = null; 

    // Default values for the HTTP parameters
    static volatile String s_DEFAULT_HTTP_DEBUG = null;
    /**
     * Each default stays null until setDefaultHTTPParams first runs; volatile so that other
     * threads reading them see the latest write.
     */
    static volatile String s_DEFAULT_HTTP_MIN_THREADS = null;
    static volatile String s_DEFAULT_HTTP_MAX_THREADS = null;
    static volatile String s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = null;
    static volatile String s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = null;
    static volatile String s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = null;

    public HTTPAcceptor(
        String adminURL, 
        String acceptorURL, 
        String exposedURL, 
        boolean enabled, 
        String hostName, 
        String bindAddress, 
        Properties props)
        throws ESocketConfigException
    {
        // Defaults the protocol to "http"; everything else is done by the full constructor.
        this(adminURL, acceptorURL, exposedURL, "http", enabled, hostName, bindAddress, props);
    }
    
    public HTTPAcceptor(
        String adminURL, 
        String acceptorURL, 
        String exposedURL, 
        String protocol, 
        boolean enabled, 
        String hostName, 
        String bindAddress, 
        Properties props)
        throws ESocketConfigException
    {
        super(adminURL,acceptorURL, exposedURL,protocol, enabled, hostName, bindAddress, props);

        m_name = adminURL;

        // Fills in a bind address only when none was given but a host name was; with neither,
        // m_bindAddr stays null.
        if (m_bindAddr == null && m_hostname != null) {
            try {
                // if bindToSpecifiedIpOrHostOnly is set, bind to the
                // specific address, else bind to ANY.
                if (m_bindToSpecifiedIpOrHostOnly) {
                    m_bindAddr = ProgressInetAddress.getByName(m_hostname);
                } else {
                    m_bindAddr = ProgressInetAddress.getLocalAnyLocalAddress();
                }

                ProgressInetAddress.showIPAddressDiagnostic(
                    "HTTPAcceptor " + m_name + " bindAddress = " + m_bindAddr + ", hostname = " + m_hostname, null);
            }
            catch (UnknownHostException e) {
                // On a failed lookup m_bindAddr stays null and construction continues; only a
                // diagnostic is emitted.
                ProgressInetAddress.showIPAddressDiagnostic(
                    "HTTPAcceptor " + m_name + " unable to determine bindAddress for host " + m_hostname, e);

            }
        }
        
        // The property is "HTTP" whatever protocol string the full constructor was given.
        m_properties.put("PROTOCOL", "HTTP");
        
        // The factory is chosen from m_protocol, so the protocol argument decides which factory
        // createServerSocket later uses.
        int socketType = ProgressSocketFactory.getType(m_protocol);
        m_socketFactory = ProgressSocketFactory.getFactory(socketType);
        
    }

    /**
     * Replaces every default at once, and each null argument falls back to a fixed value. For
     * example, a call with only min set to 8 stores "8" as the minimum thread count and resets the
     * rest, such as max to "512" and debug to "false". In order, the arguments set debug, minimum
     * threads, maximum threads, thread idle timeout, connection cleanup interval, client idle
     * timeout, client read timeout and broker read timeout.
     */
    public static void setDefaultHTTPParams(
        Boolean  debug,
        Integer  min,
        Integer  max,
        Long     ito,
        Long     cito,
        Long     rcio,
        Long     rto,
        Long     rsto)
    {
        String  val;

        val = ( debug != null ) ? debug.toString() : "false";
        s_DEFAULT_HTTP_DEBUG = new String(val);
        
        val = ( min != null ) ? min.toString() : String.valueOf( 2 );
        s_DEFAULT_HTTP_MIN_THREADS = new String(val);

        val = ( max != null ) ? max.toString() : String.valueOf( 512 );
        s_DEFAULT_HTTP_MAX_THREADS = new String(val);
        
        val = ( ito != null ) ? ito.toString() : "60000";
        s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = new String(val);

        val = ( cito != null ) ? cito.toString() : "60000";
        s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = new String(val);

        val = ( rcio != null ) ? rcio.toString() : String.valueOf(10000L);
        s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = new String(val);

        val = ( rto != null ) ? rto.toString() : String.valueOf(50500L);
        s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = new String(val);

        val = ( rsto != null ) ? rsto.toString() : String.valueOf(20000L);
        s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = new String(val);
        
   }

    
    /*
     * Set up the InBound holder
     */
    public void setHTTPDirectInboundHolder(HTTPDirectInboundHolder inboundHolder)
    {
        m_httpDirectInboundHolder = inboundHolder;
        
        // Builds one config manager per protocol entry in the holder; an entry whose name is
        // already registered keeps its first manager.
        Enumeration entries = m_httpDirectInboundHolder.getHTTPDirectInboundProtocolHolders();
        
        while (entries.hasMoreElements())
        {
            HTTPDirectInboundProtocolHolder protocolEntry = (HTTPDirectInboundProtocolHolder)entries.nextElement();

            Properties props = new Properties();
            props.put("HTTP_INBOUND_HOLDER", protocolEntry);

            // Checked for each entry, so with no acceptor under m_acceptorConfigID the holder is
            // stored but no managers are made.
            if (AcceptorHolder.getAcceptorHolder().getAcceptor(m_acceptorConfigID) != null)
            {
                HttpConfigManager mgr = new HttpConfigManager(props, "INBOUND", protocolEntry.getInboundProtocol());

                this.registerConfigManager(protocolEntry.getEntryName(), mgr);
            }
            
        }
    }
    
    
    public HTTPDirectInboundHolder getHTTPDirectInboundHolder()
    {
        return m_httpDirectInboundHolder;
    }
       
    public void createServerSocket()
        throws IOException
    {

        
        // pass the direct inbound holder to the socket factory through the properties
        if(m_httpDirectInboundHolder != null)
        {
        	// Added only when a holder was set; otherwise the key is absent from the properties
        	// the factory receives.
        	m_properties.put("HTTP_DIRECT_INBOUND_HOLDER", m_httpDirectInboundHolder);
        }

        // Uses the bind address chosen in the constructor; a null m_bindAddr is passed on as it
        // is.
        m_serverSocket = m_socketFactory.createProgressServerSocket(
            m_principal,
            m_port,
            m_backlog,
            m_bindAddr,
            m_properties
            );

    }
    

    public void registerConfigManager(String entryName, HttpConfigManager manager)
    {
        // Null or empty names are dropped silently, so their managers never enter the table.
        if (entryName == null || entryName.equals("")) 
        {
            return;
        }

        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.registerConfigManager for protocol entry " 
                                + entryName + " accp_name = " + getAcceptorName()
                                + " prot = " + getProtocol());
        }
    
        // First registration wins; a second manager under the same name is discarded without
        // notice.
        if (!m_configManagers.containsKey(entryName))
        {
            m_configManagers.put(entryName, manager);
        }
        
    }
    

    public void unregisterConfigManager(String entryName)
    {
        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.unregisterConfigManager for entry: " 
                                + entryName + " accp_name = " + getAcceptorName() + " prot = " + getProtocol());
        }
    
        if (m_configManagers.containsKey(entryName))
        {
            m_configManagers.remove(entryName);
        }
    }
    
    
    public HttpConfigManager getConfigManager(String entryName)
    {
        // Guarded because Hashtable.get throws NullPointerException on a null key.
        if (entryName == null) return null;

        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.getConfigManager for entryName " 
                                + entryName + " accp_name = " + getAcceptorName() + " prot = " + getProtocol());
        }
    
        return (HttpConfigManager)m_configManagers.get(entryName);
    }
    
    public void setAcceptorConfigID(String configId)
    {
        m_acceptorConfigID = configId;
    }

    public String getAcceptorConfigID()
    {
        return m_acceptorConfigID;
    }
   
    public void addProtocolEntry(HTTPDirectInboundProtocolHolder protocolHolder)
    {
        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.addProtocolEntry for type " 
                                + protocolHolder.getInboundProtocol() + " accp_name = " + getAcceptorName()
                                + " accep.prot = " + getProtocol());
        }
        
        String  entryNam = protocolHolder.getEntryName();
        // An entry already registered here returns at once, so it is neither added to the inbound
        // holder nor given a protocol factory.
        if (m_configManagers.containsKey(entryNam))
        {
            return;
        }

        // Same acceptor check as in setHTTPDirectInboundHolder: with no acceptor registered under
        // the config ID, no manager is created.
        if (AcceptorHolder.getAcceptorHolder().getAcceptor(m_acceptorConfigID) != null)
        {
            Properties props = new Properties();
            props.put("HTTP_INBOUND_HOLDER", protocolHolder);
            HttpConfigManager mgr = new HttpConfigManager(props, "INBOUND", protocolHolder.getInboundProtocol());

            this.registerConfigManager(protocolHolder.getEntryName(), mgr);
        }

        if (getHTTPDirectInboundHolder() != null)
        {
            getHTTPDirectInboundHolder().addHTTPDirectInboundProtocolHolder(protocolHolder);
        }
        
        HttpXProtocolHandlerFactory  fac = null;

        HttpConnectionHandler  connH = this.getHttpConnectionHandler();
        if ( connH != null )
        {
            // Loading a factory needs a connection handler; without one fac stays null and nothing
            // is inserted.
            fac = connH.loadHttpFactory( protocolHolder, null );
        }
        
        if ( fac != null )
        {
            // The new factory goes in at index 0 of the handler's factories.
            connH.insertProtocolFactory( fac, 0 );
        }
    }
    
    public void removeProtocolEntry(String entryName)
    {
        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.removeProtocolEntry for entry " + entryName);
        }
        
        // Notifies the manager but leaves it in m_configManagers; removing it from the table is
        // the separate unregisterConfigManager call.
        HttpConfigManager mgr = getConfigManager(entryName);

        if (mgr != null)
        {
            mgr.onDeleted();
        }
    }

    public void addURLEntry(HTTPDirectInboundEntry entry, String parentName)
    {
        if (Config.DS_DEBUG)
        {
            System.out.println(" HttpAcceptor.addURLEntry for protocol entry: " + parentName
                                + " accp_name = " + super.getAcceptorName() + " accep.prot = "
                                + super.getProtocol());
        }

        // URL entries are routed by parentName, the protocol entry name; when no manager is
        // registered under it, the entry is not added anywhere.
        HttpConfigManager mgr = getConfigManager(parentName);

        if (mgr != null)
        {
            mgr.addInboundEntry(entry, null);
        }

        if (Config.DS_DEBUG)
        {
            System.out.println("in HttpAcceptor.addURLEntry for entry " + entry.toString());
        }
    }

    public void updateURLEntry(HTTPDirectInboundEntry entry, String parentName, String newURL)
    {

        if (Config.DS_DEBUG)
        {
            System.out.println(" HttpAcceptor.updateURLEntry for protocol entry: " + parentName
                                + " accp_name = " + super.getAcceptorName() + " accep.prot = "
                                + super.getProtocol());
        }

        // As in addURLEntry, an unknown parentName means the URL change is dropped.
        HttpConfigManager mgr = getConfigManager(parentName);

        if (mgr != null)
        {
            mgr.updateInboundEntryURL(entry, newURL);
        }

        if (Config.DS_DEBUG)
        {
            System.out.println("in HttpAcceptor.updateURLEntry for entry " + 
                                entry.toString() + " new url = " + newURL );
        }

    }

    public void removeURLEntry(HTTPDirectInboundEntry entry, String name)
    {
        if (Config.DS_DEBUG)
        {
            System.out.println("HttpAcceptor.removeURLEntry for name " + name
                                + " accp_name = " + super.getAcceptorName() + " accep.prot = "
                                + super.getProtocol());
        }

        // Here the lookup key is the protocol entry name passed as name, not the URL entry itself.
        HttpConfigManager mgr = getConfigManager(name);

        if (mgr != null)
        {
            mgr.removeInboundEntry(entry);
        }
    }

    public void registerConnectionHandler(HttpConnectionHandler connH)
    {
        m_connectionHandler = connH;
    }
    
    
    public HttpConnectionHandler getHttpConnectionHandler()
    {
        return m_connectionHandler;
    }
    
}
