/*
 * Holds the settings of one HTTP direct inbound URL: the destination and delivery options for
 * incoming messages, which authentication applies, web-service and undelivered-message options,
 * and the trust store used for certificate checks. The constructor fills defaults for null
 * arguments and then rewrites a URL ending in ?WSDL into a WSDL setup. configureWSSecurity stores
 * the keystore settings and builds the trust store, falling back to the broker-wide store or an
 * empty one, and deleteTrustStore drops straight to that fallback. Only the trust store methods
 * are synchronized on the entry; the plain setters and getters are not.
 */
package progress.message.broker;

import com.bradetec.security.cert.BrokerTrustStore;
import com.bradetec.security.cert.EmptyTrustStore;
import com.bradetec.security.cert.TrustStore;

import java.security.KeyStoreException;

public class HTTPDirectInboundEntry
{
    private String m_url;

    private String m_deliveryMode;
    private String m_destinationType;
    private String m_destinationName;
    private int m_priority;
    private long m_ttl;
    private String m_type;
    private String m_username;
    private String m_password;
    private String m_requestMode;

    private boolean m_preserveUndelivered = false;
    private boolean m_notifyUndelivered = false;
    private boolean m_duplicateDetect = false;
    private boolean m_headerAuthentication = false;
    private boolean m_basicAuthentication = false;
    private boolean m_certificateAuthentication = false;
    private boolean m_userPreconfigured = false;
    private boolean m_isWSDLRetrieval = false;

    private String m_soapRoles = null;
    private String m_wsdlLocation = null;
    private String m_keystoreFormat = null;
    private String m_keystoreLocation = null;
    /**
     * Kept as a char array: configureWSSecurity converts the string it is given, while
     * setKeystorePassword stores the caller's array itself.
     */
    private char[] m_keystorePassword  = null;
    /**
     * Defaults to true, unlike the other flags; only a non-null argument to configureWSSecurity or
     * a call to the setter changes it.
     */
    private boolean m_certificateToUsernameMapping = true;
    private String m_x509Alias = null;
    private char[] m_x509Password  = null;

    private String m_undeliveredDestinationType = null;
    private String m_undeliveredDestinationName = null;

    /**
     * Null until createTrustStore or deleteTrustStore runs; after that it holds the entry's own
     * store, the broker store or an empty store.
     */
    private TrustStore m_trustStore = null;
    
    /**
     * Stays 0 when the constructor is given a null timeout.
     */
    private long m_timeout = 0;

    /**
     * url must not be null, since supportWSDLConfiguration calls toUpperCase on it. Null boxed
     * arguments get defaults: priority 4, ttl 60000 and false for each flag.
     */
    public HTTPDirectInboundEntry(
        String  url,
        String  deliveryMode,
        String  destinationType,
        String  destinationName,
        Integer priority,
        Long    ttl,
        String  username,
        String  password,
        String  requestMode,
        Long    timeout,
        Boolean preserveUndelivered, 
        Boolean notifyUndelivered, 
        Boolean duplicateDetect, 
        Boolean headerAuthentication, 
        Boolean basicAuthentication, 
        Boolean certificateAuthentication, 
        Boolean userPreconfigured 
        )
    { 
        m_url = url;
        m_deliveryMode =  deliveryMode;
        m_destinationType =  destinationType;
        m_destinationName =  destinationName;

        m_username  =  username;
        m_password  =  password;
        
        m_requestMode = requestMode;
        
        if(timeout != null)
            m_timeout = timeout.longValue();
        
        if (priority == null)
        {
            m_priority = 4;
        }
        else
        {
            m_priority = priority.intValue();
        }
            
        if (ttl == null)
        {  
            m_ttl = 60000L;
        }
        else
        {
            m_ttl = ttl.longValue();
        }
        
        //
        // parse out flag params
        //
        if (preserveUndelivered != null)
        {
            m_preserveUndelivered = preserveUndelivered.booleanValue();
        }
        if (notifyUndelivered != null)
        {
            m_notifyUndelivered = notifyUndelivered.booleanValue();
        }
        
        m_duplicateDetect = false;
        if (duplicateDetect != null)
        {
            m_duplicateDetect = duplicateDetect.booleanValue();
        }

        m_headerAuthentication = false;
        if (headerAuthentication != null)
        {
            m_headerAuthentication = headerAuthentication.booleanValue();
        }

        m_basicAuthentication = false;
        if (basicAuthentication != null)
        {
            m_basicAuthentication = basicAuthentication.booleanValue();
        }

        m_certificateAuthentication = false;
        if (certificateAuthentication != null)
        {
            m_certificateAuthentication = certificateAuthentication.booleanValue();
        }

        if (userPreconfigured != null)
        {
            m_userPreconfigured = userPreconfigured.booleanValue();
        }

        // Runs last so that the destination name is already set and can be copied into the WSDL
        // location.
        supportWSDLConfiguration();

    }

    public String getURL()
    {
        return m_url;
    }

    public void setURL( String  url )
    {
        m_url = url;
    }

    public boolean isWSDLRetrieval()
    {
        return m_isWSDLRetrieval;
    }

    public void setIsWSDLRetrieval( boolean  isWSDL)
    {
        m_isWSDLRetrieval = isWSDL;
    }

    public String getRequestMode()
    {
        return m_requestMode;
    }
    
    public String getDestinationType()
    {
        return m_destinationType;
    }
    
    public String getDestinationName()
    {
        return m_destinationName;
    }
    
    public String getUsername()
    {
        return m_username;
    }
    
    public String getPassword()
    {
        return m_password;
    }
    

    public String getDeliveryMode()
    {
        return m_deliveryMode;
    }
    
    public int getPriority()
    {
        return m_priority;
    }
    
    public long getTTL()
    {
        return m_ttl;
    }
    
    public String getType()
    {
        return m_type;
    }
    
    public boolean getPreserveUndelivered()
    {
        return m_preserveUndelivered;
    }
    
    public boolean getNotifyUndelivered()
    {
        return m_notifyUndelivered;
    }
    
    public boolean getDuplicateDetect()
    {
        return m_duplicateDetect;
    }
    
    public boolean getHeaderAuthentication() 
    {
        return m_headerAuthentication;
    }
    
    public boolean getBasicAuthentication() 
    {
        return m_basicAuthentication;
    }
    
    public boolean getCertificateAuthentication() 
    {
        return m_certificateAuthentication;
    }
    
    public boolean getUserPreconfigured() 
    {
        return m_userPreconfigured;
    }

    public long getTimeout() 
    {
        return m_timeout;
    }
    
    /**
     * Debugging string output
     */
    public String toString()
    {
        // Prints "****" for a password that is set; a null password prints as "null".
        StringBuffer buf = new StringBuffer();
        buf.append("HTTPDirectInboundEntry(url:")
           .append(m_url)
           .append(", deliveryMode: ")
           .append(m_deliveryMode)
           .append(", destinationType: ")
           .append(m_destinationType)
           .append(", destinationName: ")
           .append(m_destinationName)
           .append(", priority:")
           .append(m_priority)
           .append(", ttl: ")
           .append(m_ttl)
           .append(", type: ")
           .append(m_type)
           .append(", username:  ")
           .append(m_username)
            .append(", password: ")
            .append(m_password != null ? "****" : null)
            .append(", requestMode:  ")
            .append(m_requestMode)
            .append(", preserveUndelivered: ")
            .append(m_preserveUndelivered)
            .append(", notifyUndelivered:  ")
            .append(m_notifyUndelivered)
            .append(", duplicateDetect: ")
            .append(m_duplicateDetect)
            .append(", requestMode:  ")
            .append(m_headerAuthentication)
            .append(", m_basicAuthentication: ")
            .append(m_basicAuthentication)
            .append(", m_certificateAuthentication:  ")
            .append(m_certificateAuthentication)
            .append(", m_userPreconfigured: ")
            .append(m_userPreconfigured)
            .append(", m_soapRoles: ")
            .append(m_soapRoles)
            .append(", m_wsdlLocation: ")
            .append(m_wsdlLocation)
            .append(", m_undeliveredDestinationType: ")
            .append(m_undeliveredDestinationType)
            .append(", m_undeliveredDestinationName: ")
            .append(m_undeliveredDestinationName);

        return buf.toString();
    }

    /**
     * Overwrites any WSDL location that supportWSDLConfiguration copied from the destination name.
     */
    public void configureWS(String soapRoles, String wsdlLocation)
    {
        m_soapRoles = soapRoles;
        m_wsdlLocation = wsdlLocation;
    }

    public String getSOAPRoles()
    {
        return m_soapRoles;
    }
    
    public String getWSDLLocation()
    {
        return m_wsdlLocation;
    }
    
    /**
     * Stores the undelivered destination as given; nothing here checks it against the preserve or
     * notify flags.
     */
    public void configureUndelivered(String  type, String  name)
    {
        m_undeliveredDestinationType = type;
        m_undeliveredDestinationName = name;
    }

    public String getUndeliveredDestinationType()
    {
        return m_undeliveredDestinationType;
    }

    public String getUndeliveredDestinationName()
    {
        return m_undeliveredDestinationName;
    }

    public void configureWSSecurity(
        String  format,
        String  keystoreLoc,
        String  storepwd,
        Boolean userNameMap,
        String  x509Alias,
        String  pkeyPwd) throws KeyStoreException
    {
        // Every field is stored before createTrustStore runs, so the settings stay even when it
        // throws. A null storepwd, userNameMap or pkeyPwd leaves the earlier value in place.
        m_keystoreFormat = format;
        m_keystoreLocation = keystoreLoc;
        if (storepwd != null)
            m_keystorePassword = storepwd.toCharArray();
        if (userNameMap != null)
            m_certificateToUsernameMapping = userNameMap.booleanValue();
        m_x509Alias = x509Alias;
        if (pkeyPwd != null)
            m_x509Password = pkeyPwd.toCharArray();
        createTrustStore();
    }

    public synchronized void createTrustStore() throws KeyStoreException
    {   
        // Cleared first so that a failed load cannot leave an earlier store in place.
        m_trustStore = null;

        String err = null;

        // Location and password must both be non-empty before a load is tried; otherwise err is
        // set and the fallback below is used.
        if (m_keystoreLocation == null || m_keystoreLocation.length() == 0)
        {
            err = "Trust store not specified for " + m_url;
        }
        else if (m_keystorePassword == null || m_keystorePassword.length == 0)
        {
            err = "Invalid trust store password for " + m_url;
        }
        else
        {
            try
            {
                m_trustStore = new TrustStore(m_keystoreFormat);
                m_trustStore.load( m_keystoreLocation, m_keystorePassword );
            }
            catch (Exception ex)
            {
                // Any load failure, checked or unchecked, becomes an error message and leads to
                // the fallback.
                m_trustStore = null;
                err = "Unable to load trust store for " + m_url + ": " + ex.getMessage();
            }
        }

        // Fallback order: the broker-wide store for the same format if it is initialized, else an
        // EmptyTrustStore, so m_trustStore is non-null after this block.
        if (m_trustStore == null || !m_trustStore.initialized())
        {
            m_trustStore = BrokerTrustStore.getInstance(m_keystoreFormat);
            if (m_trustStore != null && m_trustStore.initialized())
            {
                err += " - use broker trust store.";
            }
            else
            {
                m_trustStore = new EmptyTrustStore();
                err += " - broker trust store not available either.";
            }
        }
        // Throws even after a fallback store has been installed, so a caller that catches
        // KeyStoreException still gets a non-null store from getTrustStore.
        if (err != null)
            throw new KeyStoreException(err);
    }

    public synchronized TrustStore getTrustStore()
    {
        return m_trustStore;
    }

    public synchronized void deleteTrustStore() throws KeyStoreException
    {
        m_trustStore = null;
        // Drops the entry's own store and uses the broker-wide store for this keystore format
        // instead.
        m_trustStore = BrokerTrustStore.getInstance(m_keystoreFormat);
        if (m_trustStore == null || !m_trustStore.initialized())
        {
            m_trustStore = new EmptyTrustStore();
            // The empty store is installed before the throw, so m_trustStore is non-null after
            // this method returns or throws.
            throw new KeyStoreException("No trust store available for " + m_url);
        }
    }

    /**
     * Calling the keystore setters does not rebuild the trust store; createTrustStore has to run
     * before new settings take effect.
     */
    public void setKeystoreFormat( String  format )
    {
        m_keystoreFormat = format;
    }

    public void setKeystoreLocation( String  url )
    {
        m_keystoreLocation = url;
    }

    public void setKeystorePassword(char[] pwd)
    {
        m_keystorePassword = pwd;
    }

    public void setCertificateToUsernameMapping(boolean  b)
    {
       m_certificateToUsernameMapping = b;
    }

    public void setX509Alias(String  alias)
    {
        m_x509Alias = alias;
    }

    public void setX509Password(char[] pwd)
    {
            m_x509Password = pwd;
    }

    public String getKeystoreFormat()
    {
        return m_keystoreFormat;
    }

    public String getKeystoreLocation()
    {
        return m_keystoreLocation;
    }

    /**
     * Returns the array the entry holds, not a copy.
     */
    public char[] getKeystorePassword()
    {
        return m_keystorePassword;
    }

    public boolean getCertificateToUsernameMapping()
    {
        return m_certificateToUsernameMapping;
    }

    public String getX509Alias()
    {
        return m_x509Alias;
    }

    public char[] getX509Password()
    {
        return m_x509Password;
    }

    private void supportWSDLConfiguration()
    {
        // The match ignores case. For example, "/orders?wsdl" becomes "/orders", 5 being the
        // length of "?WSDL"; the destination type becomes "WSDL" and the former destination name
        // becomes the WSDL location.
        if (m_url.toUpperCase().endsWith("?WSDL"))
        {
            m_url = m_url.substring(0, m_url.length()-5);
            m_destinationType = "WSDL";
            m_wsdlLocation = m_destinationName;
        }
    }
}
