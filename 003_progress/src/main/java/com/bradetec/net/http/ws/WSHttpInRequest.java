package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.WSDLLookupException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.soap.SoapHttpInRequest;
import com.bradetec.security.cert.TrustStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

import progress.message.jclient.Message;
import progress.message.jclient.Queue;
import progress.message.jclient.Topic;

/**
 * An inbound request to a web service hosted by the broker: a SOAP message posted to the URL of a
 * WS inbound entry, or a GET for that service's WSDL ("?wsdl"). Besides the SOAP request, it
 * carries what the WS handlers need for this service: the trust store for signatures (and
 * whether signing certificates map to users), the service's own key (alias and password), its
 * SOAP actor, and the signing certificate of the request once checked.
 * <p>
 * Destinations and WSDL locations may be plain names and URLs, or "sonic:" service URLs (and
 * "jndi:" URLs) resolved through the directory.
 */
public class WSHttpInRequest extends SoapHttpInRequest
{
    /**
     * The configuration that createJMSMessage falls back on when it is given none. It stays null
     * until setXHTTPMappedURL is called.
     */
    private DirectHttpInConfig m_config = null;
    private TrustStore m_trustStore = null;
    private boolean m_certificateToUid = false;
    private String m_serviceAlias = null;
    /**
     * Kept as the array the caller passed, not a copy, so later changes to that array show here.
     */
    private char[] m_servicePrivateKeyPwd = null;
    private String m_soapActor = null;
    private X509Certificate m_signingCertificate = null;

    public WSHttpInRequest(HttpServletRequest req)
    {
        super(req);
    }

    public boolean isGet()
    {
        return "GET".equalsIgnoreCase(getRequest().getMethod());
    }

    public boolean isPost()
    {
        return "POST".equalsIgnoreCase(getRequest().getMethod());
    }

    /** a GET whose query is "wsdl" (any case) */
    public boolean isWSDLQuery()
    {
        // The query must be exactly "wsdl", ignoring case, so "wsdl&x=1" does not match. A GET
        // without a query string gives null, which never matches.
        return isGet() && "wsdl".equalsIgnoreCase(getRequest().getQueryString());
    }

    /**
     * Records the inbound configuration this request was mapped to; a message created later
     * without an explicit configuration uses it.
     */
    public void setXHTTPMappedURL(DirectHttpInConfig config, HttpServletRequest req)
    {
        m_config = config;
    }

    /**
     * The WSDL of the service: the configured WSDL location, looked up in the directory when it
     * is a "sonic:" URL; without one, the WSDL registered for a "sonic:" destination.
     *
     * @return the WSDL URL, or null if the service has none
     */
    public String getWSDLLocation(DirectHttpInConfig config, String requestPath) throws Exception
    {
        String wsdl = config.wsdlLocation;
        // An empty location counts as unset and falls through to the destination.
        if (wsdl != null && wsdl.length() > 0)
        {
            return HttpHelper.isSonic(wsdl) ? HttpHelper.jndiWsdlLookup(this, HttpHelper.sonicToJndiWSDL(wsdl)) : wsdl;
        }
        // Any non-null queue, even an empty one, is taken over the topic. Only a "sonic:"
        // destination yields a WSDL.
        String dest = (config.destinationQueue != null) ? config.destinationQueue : config.destinationTopic;
        if (dest != null && HttpHelper.isSonic(dest))
        {
            return HttpHelper.jndiWsdlLookup(this, HttpHelper.sonicToJndiWSDL(dest));
        }
        return null;
    }

    /**
     * Opens the WSDL at the URL.
     */
    public InputStream getWSDLInputStream(String wsdlURL) throws WSDLLookupException, MalformedURLException
    {
        if (wsdlURL == null)
        {
            throw new WSDLLookupException(this, "No WSDL location");
        }
        try
        {
            // "sonicfs" locations are read through HttpHelper and never parsed as a java.net.URL.
            if (HttpHelper.isSonicfs(wsdlURL))
            {
                return HttpHelper.getSonicfsFile(wsdlURL);
            }
            return new URL(wsdlURL).openStream();
        }
        catch (MalformedURLException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new WSDLLookupException(this, "Failed to read WSDL " + wsdlURL + ": " + e.getMessage(), e);
        }
    }

    /**
     * The JMS destination of the service: the configured queue, else the configured topic; a
     * "sonic:" or "jndi:" name is looked up in the directory.
     *
     * @return the destination, or null if none is configured
     */
    public Destination getJMSDestination(DirectHttpInConfig config, String requestPath) throws Exception
    {
        // The queue is used only if its name is non-empty; otherwise the topic is used, and no
        // usable topic gives null.
        boolean queue = (config.destinationQueue != null && config.destinationQueue.length() > 0);
        String name = queue ? config.destinationQueue : config.destinationTopic;
        if (name == null || name.length() == 0)
        {
            return null;
        }
        if (HttpHelper.isSonic(name))
        {
            // A "sonic:" name is first turned into a directory entry name; a "jndi:" name is
            // looked up as it is.
            return HttpHelper.jndiDestinationLookup(this, HttpHelper.sonicToJndiEntry(name));
        }
        if (HttpHelper.isJndi(name))
        {
            return HttpHelper.jndiDestinationLookup(this, name);
        }
        // A plain name becomes a client Queue or Topic of that name, with no lookup.
        return queue ? (Destination)new Queue(name) : (Destination)new Topic(name);
    }

    /**
     * Builds the JMS message of the SOAP request and addresses it to the destination of the
     * configuration (the one recorded by setXHTTPMappedURL when none is given).
     */
    public Message createJMSMessage(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException
    {
        // An explicit configuration wins. Without one, m_config is used, which is null if
        // setXHTTPMappedURL was never called.
        DirectHttpInConfig cfg = (config != null) ? config : m_config;
        Message message = super.createJMSMessage(cfg);
        try
        {
            Destination dest = getJMSDestination(cfg, getRequest().getRequestURI());
            if (dest != null)
            {
                handleDestination(dest);
            }
        }
        catch (JMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MessageHandlingException(e.getMessage());
        }
        return message;
    }

    public void setTrustStore(TrustStore trustStore, boolean certificateToUid)
    {
        m_trustStore = trustStore;
        m_certificateToUid = certificateToUid;
    }

    /** the service's trust store for request signatures, or null for the broker's */
    public TrustStore getTrustStore()
    {
        return m_trustStore;
    }

    /** whether a request's signing certificate must map to a broker user */
    public boolean isCertificateToUidEnabled()
    {
        return m_certificateToUid;
    }

    public void setServiceIdentity(String alias, char[] privateKeyPassword)
    {
        m_serviceAlias = alias;
        m_servicePrivateKeyPwd = privateKeyPassword;
    }

    /** the key store alias of the service's key (to decrypt requests and sign responses) */
    public String getServiceAlias()
    {
        return m_serviceAlias;
    }

    public char[] getServicePrivateKeyPwd()
    {
        return m_servicePrivateKeyPwd;
    }

    public void setSoapActor(String actor)
    {
        m_soapActor = actor;
    }

    /** the SOAP actor (role) of the service, or null for the ultimate receiver */
    public String getSoapActor()
    {
        return m_soapActor;
    }

    /** records the checked signing certificate of the request, to encrypt the response for it */
    public void setSigningCertificate(X509Certificate cert)
    {
        m_signingCertificate = cert;
    }

    public X509Certificate getSigningCertificate()
    {
        return m_signingCertificate;
    }
}
