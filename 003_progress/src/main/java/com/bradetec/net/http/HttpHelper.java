/*
 * Static helpers for an HTTP transport that moves messages between HTTP and JMS. They cover
 * case-insensitive filter lists for HTTP headers and JMS properties, rewriting of the charset and
 * boundary parameters in a Content-Type, the Basic auth header, URL scheme tests, and Jetty
 * request casts. They also turn sonic: URLs into JNDI names, which jndiDestinationLookup and
 * jndiWsdlLookup resolve through the private jndiLookup against the broker component's initial
 * context. Shared state is limited to three lookup tables, each built on first use under its own
 * lock, and two flags read from system properties once at class load.
 */
package com.bradetec.net.http;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.io.Connection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMsgTooBigException;

/**
 * A utility class that contains common functionality shared among
 * other classes.
 *
 */
@SuppressWarnings("deprecation")
public class HttpHelper 
{
	/** Where this code is from for debugging */
	private static final String DEBUG_NAME = "HttpHelper";
		
	/**
	 * Separator between scheme and authority that sonicToJndi searches for; its length gives the
	 * offset where the domain starts.
	 */
	private static final String  SCHEMESEP = "://";	
	private static final int SCHEMESEP_LEN = SCHEMESEP.length();

	// ThreadLocal cache of SimpleDateFormat objects
	public static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL = new ThreadLocal<SimpleDateFormat>() {
		// SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead
		// of sharing one.
		@Override
        protected SimpleDateFormat initialValue() {
			// "kk" is the 1-24 hour field, so midnight prints as 24 rather than 00.
			return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
        }
    };
	
	/**
	 * Fixed when the class loads; setting the property later has no effect.
	 */
	public static final boolean ENABLE_TRANSPORTBINDING_SUITE_CHECKING = getEnableTransportBingingSuiteCheckingValue();
		
	private static boolean getEnableTransportBingingSuiteCheckingValue()
	{
		
		boolean retValue = false;
		try
		{
			// Only the presence of the property counts, so any value, even "false", turns the flag
			// on.
			retValue = (System.getProperty("ENABLE_TRANSPORTBINDING_SUITE_CHECKING") != null);				
		}
		
		catch (SecurityException sex)
		{
			// Without permission to read properties, the flag stays off instead of failing class
			// initialisation.
			retValue = false;
		}
		
		return retValue;
		
	}// end of getEnableTransportBingingSuiteCheckingValue.
	
	/**
	 * Like the flag above, this is read once at class load and is true whenever the property
	 * exists.
	 */
	public static final boolean ENABLE_SECURE_CONVERSATION = getEnableSecureConversion();
	
	private static boolean getEnableSecureConversion()
	{
		
		boolean retValue = false;
		try
		{
			retValue = System.getProperty("ENABLE_SECURE_CONVERSATION") != null;				
		}
		
		catch (SecurityException sex)
		{
			retValue = false;
		}
		
		return retValue;
		
	}// end of getEnableSecureConversion.

	
	/**
	 * HTTP header names that isIgnoredHTTPProperty reports as ignored, matched without regard to
	 * case.
	 */
	private static final String[] s_ignoreHTTP = {
		"Accept", 
		"Accept-Charset",
		"Accept-Encoding",
		"Accept-Language", 
		"Allow",
		"Authorization", 
		"Cache-Control", 
		"Connection",
		"Cookie",
		"Cookie2",
		"Date",
		"Expect",
		"From",
		"Host",
		"If-Match",
		"If-Modified-Since",
		"If-None-Match",
		"If-Range",
		"If-Unmodified-Since",
		"Max-Forwards",
		"Pragma",
		"Proxy-Authorization",
		"Range",
		"Referer",
		"TE",
		"Trailer",
		"Transfer-Encoding",
		"Upgrade",
		"User-Agent",
		"Warning",
	};

	// also exclude these response headers  
	private static final String[] s_ignoreHTTPInResponseTrace = {
		"Date",
		"Server",
		"Servlet-Engine",
	};	
	
	/**
	 * JMS property and control header names that isIgnoredJMSProperty reports as ignored, matched
	 * without regard to case.
	 */
	private static final String[] s_ignoreJMS = {
		"JMS_SonicMQ_ExtendedType",
		"JMS_SonicMQ_preserveUndelivered",
		"JMS_SonicMQ_destinationUndelivered",
		"JMS_SonicMQ_notifyUndelivered",
		"JMS_SonicMQ_undeliveredReasonCode",
		"JMS_SonicMQ_undeliveredTimestamp",
		"JMS_SonicMQ_perMessageEncryption",
		"JMS_SonicMQ_channel",
		"JMSXGroupID",
		"JMSXGroupSeq",
		"JMSXUserID",
		"X-HTTP-DestinationURL",
		"X-HTTP-ReceiveURL",
		"X-HTTP-RequestMethod",
		"X-HTTP-AuthUser",
		"X-HTTP-AuthPassword",
		"X-HTTP-RequestTimeout",	
		"X-HTTP-Retries",
		"X-HTTP-RetryInterval",
		"Content-Length", // let the transport compute it
		"X-HTTP-ContentLength",
		"X-HTTP-ReplyAsSOAP",
		"X-WS-SuppressWSAHeaders",
		"X-WS-MessagePolicy",
		"X-WS-MessagePolicy-Out",
		"X-WS-MessagePolicy-Fault",
		"X-WS-MessageExchangeCorrelator",
		"X-WS-SequenceFaultDestination",
		// Message group
 		"JMS_SonicMQ_lastMessageInGroup",
 		"X-HTTP-GroupID",
 		"LG_PARENT_SITE_STUB"
	};

	// hashtables for lookup, built lazily
	private static Hashtable<String, String> s_ignoreHTTPTable = null;
	/**
	 * Built on first use from s_ignoreHTTPInResponseTrace, stored in lower case.
	 */
	private static Hashtable<String, String> s_ignoreHTTPInResponseTraceTable = null;
	/**
	 * Built on first use from s_ignoreJMS, stored in upper case.
	 */
	private static Hashtable<String, String> s_ignoreJMSTable = null;	
	// synchronized initialization	
	private static Object s_initIgnoreHTTPTableLock = new Object();
	/**
	 * Each table has its own lock, so building one table never waits on another.
	 */
	private static Object s_initIgnoreHTTPInResponseTraceTableLock = new Object();
	private static Object s_initIgnoreJMSTableLock = new Object();	
			
	/**
	 * Return true if this header should be ignored. 
	 * Comparison of header values is case insensitive
	 * @param value
	 * @return true if header should be ignored
	 */ 
	public static boolean isIgnoredHTTPProperty(String value) {
		// Building the table and reading it both happen under the lock, so no thread sees a
		// half-filled table.
		synchronized (s_initIgnoreHTTPTableLock) {
			if (s_ignoreHTTPTable == null) {
				s_ignoreHTTPTable = new Hashtable<String, String>(); 								
				for (int i = 0; i < s_ignoreHTTP.length; i++) {
					String upper = s_ignoreHTTP[i].toUpperCase();
					s_ignoreHTTPTable.put(upper, upper);
				}
			}
			// Hashtable.contains checks values, not keys. It still works here because every key is
			// stored with itself as its value.
			return s_ignoreHTTPTable.contains(value.toUpperCase());
		}
	}
	
	/**
	 * Return true if this property should be ignored. 
	 * Comparison of property values is case insensitive
	 * @param value a JMS property value
	 * @return true if the property should be ignored
	 */
	public static boolean isIgnoredJMSProperty(String value) {
		synchronized (s_initIgnoreJMSTableLock) {
			if (s_ignoreJMSTable == null) {
				s_ignoreJMSTable = new Hashtable<String, String>(); 								
				for (int i = 0; i < s_ignoreJMS.length; i++) {
					String upper = s_ignoreJMS[i].toUpperCase();
					s_ignoreJMSTable.put(upper, upper);
				}
			}
			// For example, "jmsxgroupid" becomes "JMSXGROUPID" and is found, so it is ignored.
			return s_ignoreJMSTable.contains(value.toUpperCase());
		}		
	}

	// no difference for incoming request trace
	public static boolean isIgnoredHTTPRequestTraceProperty(String value) {
		// Incoming request traces use exactly the same filter as general HTTP headers.
		return isIgnoredHTTPProperty(value);
	}
	
	public static boolean isIgnoredHTTPResponseTraceProperty(String value) {

		// While this lock is held, isIgnoredJMSProperty takes the JMS lock, so the locks are
		// always taken in that order.
		synchronized (s_initIgnoreHTTPInResponseTraceTableLock) {
			if (s_ignoreHTTPInResponseTraceTable == null) {
				s_ignoreHTTPInResponseTraceTable = new Hashtable<String, String>(); 								
				for (int i = 0; i < s_ignoreHTTPInResponseTrace.length; i++) {
					String lower = s_ignoreHTTPInResponseTrace[i].toLowerCase();
					s_ignoreHTTPInResponseTraceTable.put(lower, lower);
				}
			}		
			// A name is ignored if it is one of the response-only headers or any ignored JMS
			// property. For example, "server" matches the first table and "X-HTTP-Retries" matches
			// the second.
			return s_ignoreHTTPInResponseTraceTable.contains(value.toLowerCase()) ||            // headers
			       isIgnoredJMSProperty(value);                                                 // properties		
		}
	}
	
	/**
	 * Return <code>true</code> if the <code>String</code> <code>str</code> starts with the 
	 * start <code>String</code> <code>start</code>.  Like <code>str.toUpperCase().startsWith(start.toUpperCase())</code>  
	 * 
	 * @param str
	 * @param start
	 * @return   <code>true</code> if the <code>String</code> starts with the start <code>String</code>, ignoring case.
	 */
	public static boolean startsWithIgnoreCase(String str, String start)
	{	
		// regionMatches returns false when start is longer than str, so a short str gives false
		// rather than an exception.
		return str.regionMatches(true, 0, start, 0, start.length());
	}
	
	/**
	 * Strip trailing slash from path if any.
	 */
	public static String stripTrailingSlash(String path)
	{			
		if ( !path.endsWith("/"))
		{
			return path;				
		}
	
		// Only one slash is removed: "a//" becomes "a/", and "" is returned unchanged.
		return (path.substring(0, path.length() - 1));		
	}

    public static Element getFirstChildElement(Element elem) {
        // Text, comment and other non-element children are skipped. Null means the element has no
        // child elements.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    public static Element getNextSiblingElement(Element elem) {
        // Walks forward from elem past non-element siblings. Null means no later sibling is an
        // element.
        for (Node n = elem.getNextSibling(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }
    
    /**
     * The parameter name is matched case-sensitively, so "Charset=" is not found.
     */
    private static final String CHARSET = "charset";

	public static String extractCharset(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}
		
		//---------------------------------------------------------------
		// Find where the charset is set.
		//---------------------------------------------------------------
		int startIndex = contentType.indexOf(CHARSET);
		
		if (startIndex == -1)
		{
			return null;
		}
		
		//---------------------------------------------------------------
		// find where the value is set
		//---------------------------------------------------------------
		int index = startIndex + CHARSET.length();
		
		// For example, in text/xml; charset="UTF-8" this leaves ="UTF-8".
		String tmp = contentType.substring(index);
		
		// Remove ' and "
		StringTokenizer st = new StringTokenizer(tmp, "\"' =", false);					
						
		// Quotes, apostrophes, spaces and '=' are delimiters, so the first token is the bare
		// value, UTF-8 in the example above.
		String ce = (String)st.nextElement();				

		return ce;
	}
	
	/**
	 * Replaces the charset parameter of contentType, or removes it when charset is null.
	 */
	public static String resetCharset(String contentType, String charset)
	{
		StringBuffer newContentType = new StringBuffer();
	
		//---------------------------------------------------------------
		// Find where the charset is set.
		//---------------------------------------------------------------
		int startIndex = contentType.indexOf(CHARSET);
		
		if (startIndex == -1)
		{
			// With no existing charset, only the media type before the first ';' is kept. For
			// example, "text/xml; action=x" with "UTF-8" becomes text/xml; charset="UTF-8".
			int i = contentType.indexOf(";");
			if(i == -1)
			{
				newContentType.append(contentType);
			}
			else
			{
				newContentType.append(contentType.substring(0, i));
			}
			if(charset != null)
			{
				newContentType.append("; ").append(CHARSET);
				newContentType.append("=\"" ).append(charset ).append("\"");
			}
		}
		//---------------------------------------------------------------
		// we have to reset the charset
		//---------------------------------------------------------------
		else
		{
			// Everything before the old "charset" is kept and everything after it, including its
			// value, is dropped. For example, "text/xml; charset=ISO-8859-1" becomes text/xml;
			// charset="UTF-8".
			if(charset != null)
			{
				newContentType.append(contentType.substring(0, startIndex));
				newContentType.append(CHARSET);
				newContentType.append("=\"" ).append(charset ).append("\"");
			}
			else
			{
				// Removing the charset keeps only the text before the first ';'.
				int i = contentType.indexOf(";");
				newContentType.append(contentType.substring(0, i));
			}
		}

		return newContentType.toString();
	}

	/**
	 * Removes any existing boundary parameter and, when boundary is not null, appends the new one
	 * at the end.
	 */
	public static String resetBoundary(String contentType, String boundary)
	{
		StringBuffer newContentType = new StringBuffer();
	
		// The check below needs startIndex > 0, so a "boundary=" at position 0 is treated as
		// absent.
		int startIndex = contentType.indexOf("boundary=");
		int endIndex;
		// if the contentType about has boundary substring
		// otherwise just append the boundary to content type
		if(startIndex > 0) {
			// find the first ';' before the boundary
			startIndex = contentType.lastIndexOf(';', startIndex);
			// if ';' not found
			if(startIndex < 0) {
				// append the boundary to content type
				newContentType.append(contentType);
			} else {
				// Worked example: "multipart/related; boundary=abc; type=x" keeps
				// "multipart/related", then appends "; type=x" from the next ';'.
				newContentType.append(contentType.substring(0, startIndex));
				// find the ';' after the boundary 
				endIndex = contentType.indexOf(';', startIndex+1);
				// if have one
				if(endIndex > 0) {
					newContentType.append(contentType.substring(endIndex, contentType.length()));
				}
			}
		} else {
			// just append the boundary
			newContentType.append(contentType);
		}

		if (boundary != null) {
			// This tests the original contentType, not the rebuilt one. The example above
			// therefore ends as "multipart/related; type=x; boundary=xyz" when boundary is "xyz".
			if(!contentType.endsWith(";")) {
				newContentType.append(';');
			}
			newContentType.append(' ');
			newContentType.append("boundary").append("=");
			newContentType.append(boundary);
		}
	
		return newContentType.toString();
	}

	public static String makeBasicAuthKey(String user, String password) throws UnsupportedEncodingException
	{
		if (user == null)
		{
			user = "";
		}
		if (password == null)
		{
			password = "";
		}
		
		// Null user or password counts as empty, so both null gives ":" before encoding.
		StringBuffer sbAuth = new StringBuffer(user).append(":").append(password);		

		// getBytes() uses the platform default charset. For example, "u:p" encodes to "dTpw",
		// giving "Basic dTpw".
		String auth = Base64.getEncoder().encodeToString((sbAuth.toString()).getBytes());

		StringBuffer sbBasic = new StringBuffer("Basic").append(" ").append(auth);
		
		return sbBasic.toString();
	}

	public static boolean isHttps(URLConnection uc)
	{
		return isHttps(uc.getURL());
	}

	public static boolean isHttps(URL u)
	{
		return isHttps(u.toExternalForm());
	}
	
	public static boolean isHttps(String path)
	{
		boolean result;
		result = startsWithIgnoreCase(path, "https:");
		return result;
	}

	/**
	 * Return true if the string is a sonicfs URL.
	 */
	public static boolean isSonicfs(String url)
	{		
		// The prefix check is case-insensitive, like the other scheme tests.
		return startsWithIgnoreCase(url, "sonicfs:");
	}
		
	/**
	 * Return true if the string is a sonic URL.
	 */
	public static boolean  isSonic(String url)
	{		
		return startsWithIgnoreCase(url, "sonic:");
	}
		
		
	/**
	 * Matches "jndi:" in any case. jndiLookup relies on this before it strips a fixed
	 * seven-character prefix.
	 */
	public static boolean isJndi(String url)
	{		
		return startsWithIgnoreCase(url, "jndi:");
	}	


	/**
	 * Append the part of the request path that follows the prefix path to the target URL.
	 */
	public static String applySuffix(String prefixPathParam, String targetURL, String requestPath)
		throws MalformedURLException
	{
		String prefixPath = prefixPathParam;
		DebugObject.class_debug(DEBUG_NAME, "resolve() - E: " +
				prefixPath + ", T:" + targetURL + ", R:" + requestPath);
		
		prefixPath = stripTrailingSlash(prefixPath);
		// The match is case-sensitive, and a request outside the prefix is rejected.
		if (!requestPath.startsWith(prefixPath))
		{
			throw new IllegalArgumentException(prefixPath + " is not a prefix of " + requestPath);
		}
		// prevent double slash
		if (prefixPath.endsWith("/"))
		{
			// Removes a second trailing slash left when the prefix ended in "//".
			prefixPath = prefixPath.substring(0, prefixPath.length() - 1);	
		}		
		String suffix = requestPath.substring(prefixPath.length());
		DebugObject.class_debug(DEBUG_NAME, "resolve(): suffix is " + suffix);
	
		// prevent double slash
		if (suffix.startsWith("/") && (targetURL.endsWith("/")))
		{
			String targetURL2 = targetURL.substring(0, targetURL.length() - 1);
			
			if (!targetURL2.endsWith("/"))
			{
				// strange case
				suffix = 	suffix.substring(1, suffix.length());
			}
		}
		String result = targetURL + suffix;		
		DebugObject.class_debug(DEBUG_NAME, "resolve(): result is " + result);
		return result;
	}

	protected static String sonicToJndi(String url) throws MalformedURLException
	{	
		DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - url is " + url);

		if (!isSonic(url))
		{
			throw new IllegalArgumentException(url + " is not a sonic: URL");
		}
		
		// JNDI URLs look like the following:
		//     JNDI:///SonicESB/<node>/<service>
	
		int index = url.indexOf(SCHEMESEP);
		if (index == -1)
		{
			throw new MalformedURLException(url);
		}		
	
		// The domain is the segment between "://" and the next '/'. A URL with no '/' after it is
		// malformed.
		int domainStart = index + SCHEMESEP_LEN;
		int domainEnd = url.indexOf('/', domainStart);
		if (domainEnd == -1)
		{
			throw new MalformedURLException(url);
		}	

		String domain = url.substring(domainStart, domainEnd);
		DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - domain is " + domain);
		
		
		// The node segment must be followed by '/', otherwise the service name is reported
		// missing.
		int nodeStart = domainEnd + 1;
		int nodeEnd = url.indexOf('/', nodeStart);
		if (nodeEnd == -1)
		{
			throw new MalformedURLException(url + " missing service name");
		}
		String node = url.substring(nodeStart, nodeEnd);
		DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - node is " + node);
		
		int serviceStart = nodeEnd + 1;
		// The service name ends at whichever comes first, the next '/' or the next ':'. Without
		// either, it runs to the end of the URL.
		int serviceEnd = url.indexOf('/', serviceStart);
		// the service name also ends at a ':', if any
		int serviceEnd2 = url.indexOf(':', serviceStart);
		
		if (serviceEnd == -1)
		{
			serviceEnd = serviceEnd2;
		}
		
		else if ((serviceEnd2 != -1) && serviceEnd2 < serviceEnd)
		{
			serviceEnd = serviceEnd2;
		}
		String service;
		if (serviceEnd == -1)
		{
			service = url.substring(serviceStart);
		}
		else
		{
			service = url.substring(serviceStart, serviceEnd);
		}
		DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - service is " + service);
				
		StringBuffer buf = new StringBuffer();
		buf.append("JNDI://");
		buf.append("/SonicESB");
		buf.append('/').append(node);
		buf.append('/').append(service);
		String result = buf.toString();
		DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - result is " + result);
		return result;
	}

	public static String sonicToJndiEntry(String url) throws MalformedURLException
	{
		String base = sonicToJndi(url);
		StringBuffer buf = new StringBuffer();
		buf.append(base).append("/Entry");
		String result = buf.toString(); // this already adds the "JNDI://" to the constructed URL
		return result;
	}

	/**
	 * Adds "/WSDL_URL" to the sonicToJndi result. sonicFromJndiWSDL later reads the service name
	 * back from this form.
	 */
	public static String sonicToJndiWSDL(String url) throws MalformedURLException
	{
		String base = sonicToJndi(url);
		StringBuffer buf = new StringBuffer();
		buf.append(base).append("/WSDL_URL");
		return buf.toString();
	}	

	public static String sonicFromJndiWSDL(String jndi)
	{	// chop of last part of url
		int endser = jndi.lastIndexOf("/");
		// then chop off previous part (entry)
		int beginser = jndi.lastIndexOf("/",endser - 1);
		return jndi.substring(beginser + 1,endser);	
	}	
	

	/**
	 * Opens the URL through the protocol handler registered for its scheme. The caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream getSonicfsFile(String urlString)
		throws IOException
	{
		InputStream is = null;
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();		
		is = connection.getInputStream();		
		return is;
	}


	private static Object jndiLookup(HttpInRequest req, String jndiURL)
		throws NamingException, HttpInException
	{
		DebugObject.class_debug(DEBUG_NAME, "jndiLookup() - input URL is " + jndiURL);
		
		if (!isJndi(jndiURL))
		{
			throw new HttpInException(req, "Invalid JNDI URL: " + jndiURL);
		}
		String url = jndiURL.substring("JNDI://".length());	
		if (url.startsWith("/"))
		{
			url = url.substring(1);
		}
		
		// The initial context comes from the broker component, so lookups resolve against whatever
		// context that component supplies.
		IComponentContext context = BrokerComponent.getComponentContext();

		Context jndiContext = context.getInitialContext();
		if (jndiContext == null)
		{
			throw new HttpInException(req, "Failed to create JNDI context: " + url);
		}		

		DebugObject.class_debug(DEBUG_NAME, "jndiLookup() getConfiguration for /_MFContext/" + url);

		// major lookup config
		Object obj = jndiContext.lookup(url);
		DebugObject.class_debug(DEBUG_NAME, "jndiLookup() convert element to RefObj, " + obj);
		return obj;
	}

	/**
	 * Never returns null. Every failure and a null result become a DestinationLookupException.
	 */
	public static Destination jndiDestinationLookup(HttpInRequest req, String jndiURL)	
		throws DestinationLookupException
	{
		Destination jmsDestination = null;
		try {
			Object obj = jndiLookup(req, jndiURL);
			DebugObject.class_debug(DEBUG_NAME, "jndiDestinationLookup() get object, " + obj);

			
			if(obj != null)
			{
				AdministeredObjectFactory fact = new AdministeredObjectFactory();	
				
				// The raw JNDI object is turned into a JMS Destination by the administered-object
				// factory before the cast.
				jmsDestination = (Destination)fact.getObjectInstance(obj, null, null, null);

			}				
			
		} catch(NamingException ex) {
			// Naming failures keep their URL in the message. All other exceptions, including an
			// HttpInException for a non-JNDI URL, are wrapped without one.
			throw new DestinationLookupException(req, "Failed to look up JNDI destination: " + jndiURL, ex);
		} catch(Exception ex) {
			throw new DestinationLookupException(req, ex);
		} 
		
		if(jmsDestination == null) {
			throw new DestinationLookupException(req, "The destination associated with: " + jndiURL + " is null");
		}
		DebugObject.class_debug(DEBUG_NAME, "jndiDestinationLookup() getJndiDestination " + jmsDestination.toString());
		
		return jmsDestination;
		
	}

	public static String jndiWsdlLookup(HttpInRequest req, String jndiURL)	
		throws Exception
	{		
		try {
			URL wsdlURL = (URL) jndiLookup(req, jndiURL);
			DebugObject.class_debug(DEBUG_NAME, "jndiWsdlLookup() get wsdl, " + wsdlURL.getPath());
			return "SONICFS://" + wsdlURL.getPath();
		} catch (HttpInException ex) {
			// Error messages name the service taken from the JNDI URL, for example "svc", rather
			// than the full URL.
			String serName = sonicFromJndiWSDL(jndiURL);
			throw new WSDLLookupException(req, "Failed to locate WSDL for Sonic service or process: " + serName, ex);
		} catch(NamingException ex) {
			String serName = sonicFromJndiWSDL(jndiURL);
			throw new WSDLLookupException(req, "Failed to locate WSDL for Sonic service or process: " + serName, ex);
		}
	}
	public static boolean isMsgTooBigException(Exception e)
	{
        Throwable t = e;
        // Walks the cause chain, so an EMsgTooBigException at any depth makes this true.
        while(t != null) {
             if (t instanceof EMsgTooBigException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
	}
	
	/**
	 * Only a Jetty request can be cast. Any other HttpServletRequest causes an
	 * IllegalArgumentException.
	 */
	public static org.eclipse.jetty.server.Request castToJettyRequest(HttpServletRequest request) {
		if ( request instanceof org.eclipse.jetty.server.Request ) {
			return (org.eclipse.jetty.server.Request) request;
		}
		throw new IllegalArgumentException( "No org.eclipse.jetty.server.Request" );
	}
	
	/**
	 * Rebuilds the HTTP request line, for example "GET /path HTTP/1.1".
	 */
	public static String requestLine(org.eclipse.jetty.server.Request req) {
		return req.getMethod() + " " + req.getRequestURI() + " " + req.getHttpVersion();
	}
	
	public static SonicHttpsConnection castToSonicHttpsConnection(HttpServletRequest request) {
		if ( request instanceof org.eclipse.jetty.server.Request ) {
			// The connection is reached through the Jetty channel. The two different messages show
			// whether the request or the connection type was wrong.
			Connection connection = ((org.eclipse.jetty.server.Request) request).getHttpChannel().getConnection();
			if ( connection instanceof SonicHttpsConnection ) {
				return (SonicHttpsConnection) connection;
			}
			throw new IllegalArgumentException( "No SonicHttpsConnection" );
		}
		throw new IllegalArgumentException( "No org.eclipse.jetty.server.Request" );
	}
	
}
