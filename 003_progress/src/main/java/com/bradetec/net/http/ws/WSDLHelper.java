package com.bradetec.net.http.ws;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.wsdl.extensions.wsa.WSAUtils;
import com.bradetec.wsdl.extensions.wsp.WSPUtils;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

import progress.message.broker.Acceptor;
import progress.message.broker.Broker;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.PeerInfoHolder;
import progress.message.net.ProgressInetAddress;
import progress.message.util.DebugState;
import progress.message.util.DraDestUtil;
import progress.message.util.URLUtil;
import progress.message.zclient.DebugObject;

/**
 * Loads a WSDL definition through WSDL4J, rewrites the HTTP and SOAP port addresses of its
 * services to this broker's acceptor and its cluster peers, and writes the result back out.
 */
public class WSDLHelper extends DebugObject
{
	private static final String DEBUG_NAME = "WSDLHelper ";
	
	public Definition getDefinition()
	{
		return m_def;
	}
	
	/**
	 * Throws if the file cannot be read or parsed, so a successfully built instance always holds a
	 * definition.
	 */
	public WSDLHelper(String wsdlFileName) throws WSDLException
	{
		super( DebugState.GLOBAL_DEBUG_ON ? DEBUG_NAME : null );
	
		m_wsdlFileName = wsdlFileName;
		if( DEBUG )
		{
			debug( "WSDLHelper ctor for wsdl file: " + m_wsdlFileName );
		}
	
		m_factory = WSDLFactory.newInstance();
		m_reader = m_factory.newWSDLReader();

		ExtensionRegistry extreg = m_factory.newPopulatedExtensionRegistry();
        // The policy and addressing extensions go into the registry before any reading, so those
        // elements parse as typed extensions rather than unknown elements.
        WSPUtils.register( extreg ); 
        WSAUtils.register( extreg );
		m_reader.setExtensionRegistry( extreg );
	
		m_def = m_reader.readWSDL( m_wsdlFileName );
		m_registry = m_def.getExtensionRegistry();

		DebugObjects.getHandlerDebug().debug( "WSDLHelper ctor:  wsdl file name = " + m_wsdlFileName );
				
	}
	
	/**
	 * Unlike the file constructor, a read or parse failure here is printed and rethrown as an
	 * unchecked exception, so a successfully built instance always holds a definition.
	 */
	public WSDLHelper(InputStream is)
	{
		super( DebugState.GLOBAL_DEBUG_ON ? DEBUG_NAME : null );

		try
		{
			m_factory = WSDLFactory.newInstance();
			m_reader = m_factory.newWSDLReader();

			ExtensionRegistry extreg = m_factory.newPopulatedExtensionRegistry();
             WSPUtils.register( extreg ); 
             WSAUtils.register( extreg );
			 m_reader.setExtensionRegistry( extreg );
		
			// No base URI is passed, so relative imports in the stream cannot be resolved against
			// a location.
			m_def = m_reader.readWSDL(null, new InputSource( is ));
			m_registry = m_def.getExtensionRegistry();

			DebugObjects.getHandlerDebug().debug( "WSDLHelper: ctor read wsdl from InputStream " + 
				" target namespace = " + m_def.getTargetNamespace() );
		}
		
		catch( Exception e )
		{
			e.printStackTrace();
			throw new IllegalStateException( "Cannot read WSDL from InputStream: " + e.getMessage(), e );
		}
	}
	
	// call to rewrite all the http and soap address URIs of all Services to point at
	// this broker's acceptor and the matching acceptors of its cluster peers
	public void rewriteSoapAddressUrls( String path, String requestURL, WSHttpConfigInfo configInfo )
		throws Exception
	{
		Acceptor localAcceptor = configInfo.getHTTPAccptor();
		String acceptorName = localAcceptor.getAcceptorName();

		// is there an externalURL defined for acceptor?
		String localURL = localAcceptor.getExternalURL();
		// Without an external URL the request URL is used as is, because it already carries the
		// path; an external URL only names the acceptor, so the path is appended to it.
		if (null == localURL || "".equals(localURL)) {
			localURL = requestURL;
		} else {
			localURL += path;
		}

		// Both branches end up with the acceptor's own name; this value is only logged.
		String localHttpAcceptorName = (null == acceptorName || "".equals(acceptorName)) ? localAcceptor.getAcceptorName() : acceptorName;

		Vector peerUrlList = getClusterPeerURLs(localAcceptor);
		
		if( DEBUG )
		{
			debug( "rewriteSoapAddressUrls get localAccp name = ..." + localHttpAcceptorName );
			debug( "rewriteSoapAddressUrls getClusterPeerURLs size = " + peerUrlList.size() );
			
			for( int i = 0 ; i < peerUrlList.size() ; i++ )
			{
				debug( "rewriteSoapAddressUrls get peer url = ..." + (String)peerUrlList.elementAt(i) );
			}
		}

		if ( DebugObjects.getHandlerDebug().getDebug() )
		{
		    String debugPeerURLs = "";
		    for( int i = 0 ; i < peerUrlList.size() ; i++ )
		    {
		        debugPeerURLs += " " + (String)peerUrlList.elementAt(i);
		    }
		    
		    DebugObjects.getHandlerDebug().debug( 
		        "WSDLHelper.rewriteSoapAddressUrls() " +
		        "\nlocalURL = " + localURL + 
		        "\nlocalHttpAcceptorName = " + localHttpAcceptorName +
		        "\npeer urls: " + debugPeerURLs );
		}
		
		// Services are changed by copying: each service with a rewritten port is removed from the
		// live map through the iterator and collected separately. They are added back only after
		// the loop, because calling addService during iteration would change the map being
		// iterated.
		Map services = m_def.getServices();
		Map rewrittenServices = new HashMap();
		Collection collection = services.values();
		Iterator servicesIter = collection.iterator();
		while( servicesIter.hasNext() )
		{
			Service service = (Service)servicesIter.next();
			service.getQName();
			
			if( DEBUG )
			{
				debug( "WSDLHelper process service name = ..." + service.getQName ());
			}
			
			Map ports = service.getPorts();
			Iterator portsIter = ports.values().iterator();

			// create new, empty service to populate with ports if we find some
			Service newService = m_def.createService();
			newService.setQName( service.getQName() );
			newService.setDocumentationElement( service.getDocumentationElement() );
			
			boolean isPopulated = false;
			while( portsIter.hasNext() )
			{
				Port port = (Port)portsIter.next();
				if( DEBUG )
				{
					debug( "WSDLHelper process port name = ..." + port.getName() );
				}
				
				// mark the service as rewritten if this port got new endpoints
				if ( populateSonicPorts( newService, port, path, localURL, peerUrlList ) )
				{
					isPopulated = true;

					if( DEBUG || DebugObjects.getHandlerDebug().getDebug() )
					{
						printService(newService);
					}					
				}
			}
			
			// if we created a copy then replace the original service with it
			if ( isPopulated )
			{
				servicesIter.remove();

				rewrittenServices.put( newService.getQName(), newService );
			}
		}
		
		servicesIter = rewrittenServices.values().iterator();
		while ( servicesIter.hasNext() )
		{
			m_def.addService((Service) servicesIter.next() );
		}

	}
	
	private void printService( Service service )
	{
		// dump the service
		System.out.println( "WSDLHelper after adding localhost port, dumping service ..." );
		System.out.println( "\n=>services name = ..." + service.getQName() );

		Map ports = service.getPorts();
		Iterator portsIter = ports.values().iterator();
		
		while( portsIter.hasNext() )
		{
			Port port = (Port)portsIter.next();
			System.out.println( "==>port name = ..." + port.getName() );
			List list = port.getExtensibilityElements();
			
			Iterator elementIter = list.iterator();
			while( elementIter.hasNext() )
			{
				ExtensibilityElement e = (ExtensibilityElement)elementIter.next();
				System.out.println( "====>ExtensibilityElement name = ..." + e.getElementType().toString() );
				
				String address = "unknown";
				if ( e instanceof javax.wsdl.extensions.soap.SOAPAddress )
				{
					address = ((javax.wsdl.extensions.soap.SOAPAddress) e).getLocationURI();
				}
				else if ( e instanceof javax.wsdl.extensions.http.HTTPAddress )
				{
					address = ((javax.wsdl.extensions.http.HTTPAddress) e).getLocationURI();
				}
				
				System.out.println( "======>Address  = ..." + address );
			}
		}		
	}

	
	/**
	 * Writes next to the source with "out" before the last dot, for example "svc.wsdl" becomes
	 * "svcout.wsdl"; a name without a dot just gets "out" appended. With no file name the output
	 * goes to "myWSDLout".
	 */
	public void writeWSDL() throws Exception
	{
		String fileName = (m_wsdlFileName != null) ? m_wsdlFileName : "myWSDL";
	
		int i = fileName.lastIndexOf(".");
		
		String name = (i >= 0) ? fileName.substring(0,i) : fileName;
		String ext = fileName.substring(name.length(),fileName.length());
		
		fileName = name + "out" + ext;
		
		WSDLWriter writer = m_factory.newWSDLWriter();
		FileWriter file = new FileWriter(fileName);
		writer.writeWSDL(m_def,file);
		file.flush();
		file.close();
	}
	
	/**
	 * The stream is flushed but not closed; closing it remains the caller's job.
	 */
	public void writeWSDL(OutputStream os) throws Exception
	{
		WSDLWriter writer = m_factory.newWSDLWriter();
		writer.writeWSDL( m_def, os );
		os.flush();
	}
	
	
	// populates a new port based on the old port
	private Port populatePort( Port oldPort, String requestURL, int index )
	  throws Exception
	{
		List list = oldPort.getExtensibilityElements();
		Iterator elementIter = list.iterator();
		boolean isPortChanged = false;
		
		Port newPort =  m_def.createPort();
		if( DEBUG )
		{
			debug( "in populatePort for port: " + oldPort.getName() + 
			  " extElement number: " + list.size() );
		}
		while( elementIter.hasNext() )
		{
			ExtensibilityElement e = (ExtensibilityElement)elementIter.next();
			
			QName ename = e.getElementType();
			
			String address = "unknown";
			
			ExtensibilityElement newE = null;
			
			if ( e instanceof javax.wsdl.extensions.soap.SOAPAddress )
			{
				address = ((javax.wsdl.extensions.soap.SOAPAddress) e).getLocationURI();
				if( DEBUG )
				{
					debug( "SOAP address found in port: " + oldPort.getName() + 
					  " addr: " + address );
				}
				
				if( DraDestUtil.isHttpOrHttps( address ) )
				{					
					newE = createSOAPAddress( requestURL, ename );
				}
			}
			else if ( e instanceof javax.wsdl.extensions.http.HTTPAddress )
			{
				address = ((javax.wsdl.extensions.http.HTTPAddress) e).getLocationURI();
				if( DEBUG )
				{
					debug( "HTTP address found in port: " + oldPort.getName() + 
					 " addr: " + address );
				}
				
				if( DraDestUtil.isHttpOrHttps( address ) )
				{										
					newE = createHTTPAddress( requestURL, ename );
				}
			}
	
			// was this port modified?
			if (newE != null )
			{
				newPort.addExtensibilityElement(newE);
				isPortChanged = true;
			}
			// otherwise keep the original element
			else
			{
                newPort.addExtensibilityElement(e);				
				
				if( DEBUG )
				{
					debug( "non-http element found in port: " + oldPort.getName() +
					  " : " + e.getElementType().toString() );
				}										
			}
			
			DebugObjects.getHandlerDebug().debug( 
				"WSDLHelper.populatePort():  Port = " + oldPort.getName() + 
				(isPortChanged ? " changed to " : " remaining ") + 
				newPort.getName() );
				
		}

		// no http address was rewritten
		if ( !isPortChanged )
			return null;
		
		// finish populating
		newPort.setBinding( oldPort.getBinding() );
		newPort.setDocumentationElement( oldPort.getDocumentationElement() );
		String newPortName = oldPort.getName();
		// Index 0 keeps the original port name for the local port; peers get 1, 2, … appended, for
		// example "EchoPort" becomes "EchoPort1", so names stay unique within the service.
		if( index != 0 )
		{
			newPortName += (new Integer( index )).toString();
		}
		newPort.setName( newPortName );
		
		return newPort;
	}

	// creates a SOAPAddress with the given locationURI
	private ExtensibilityElement createSOAPAddress( String locationURI, QName name )
		throws Exception
	{
		// The element is created from the original's QName, so a SOAP 1.1 address stays a SOAP 1.1
		// address; the cast assumes the registry maps that QName to SOAPAddress.
		SOAPAddress soapAddress = (SOAPAddress)
			m_registry.createExtension( Port.class, name );
			
		DebugObjects.getHandlerDebug().debug( 
			"WSDLHelper.createSOAPAddress(): for " + locationURI + ", qname =" + name );		

		soapAddress.setLocationURI( locationURI );
		return soapAddress;
	}

    // creates an HTTPAddress with the given locationURI
    private ExtensibilityElement createHTTPAddress( String locationURI, QName name )
    throws Exception
    {
    	HTTPAddress httpAddress = (HTTPAddress)
		    m_registry.createExtension( Port.class, name );
		    
		DebugObjects.getHandlerDebug().debug( 
			"WSDLHelper.createHTTPAddress(): for " + locationURI + ", qname" + name );		

        httpAddress.setLocationURI( locationURI );
        return httpAddress;
    }

	
	// populate the service with ports containing http addresses
	// to this sonic broker
	// return true if a port was added to the service
	
	private boolean populateSonicPorts( Service service, Port existingPort, 
	  String path, String localURL, Vector peerUrlList ) throws Exception
	{
		String adjustedLocalURL = replaceLocalHostInUrl( localURL );
				
		DebugObjects.getHandlerDebug().debug( 
			"WSDLHelper.populateSonicPorts(): " +
			"\nprocess servicename = " + service.getQName() +
			"\nport = " + existingPort.getName() +
			"\npath = " + path +
			"\nlocalURL = " + localURL + 
			"\nadjusted LocalURL = " + adjustedLocalURL +
			"\npeers: " + peerUrlList );
					
		// do the local url first
		// if we can't populate with the local URL (e.g. it should not be a
		// soap address) then just keep the existing port

		Port newPort = populatePort( existingPort, adjustedLocalURL, 0 );
		if ( newPort == null )
		{
			service.addPort( existingPort );
			return false;
		}
		else
		{	
			service.addPort( newPort );
		}
	
		// if no peers to worry about just add the local port
		if( peerUrlList == null || peerUrlList.isEmpty() )
			return true;
		
		// replicate the newly added port for peers
		
		String urlSuffix = ( path == null ) ? "" : path;
		
		for( int i = 0 ; i < peerUrlList.size() ; i++ ) 
		{			
			String peerURL = (String) peerUrlList.elementAt(i);
			peerURL = replaceLocalHostInUrl( peerURL );
			
			// localURL includes the "path" or "resource" to get to
			// the service so just skip the one that matches the
			// localURL (we've already created that one)
		
			DebugObjects.getHandlerDebug().debug( 
				"WSDLHelper.populateSonicPorts() : checking if isSameURL( " + peerURL + path + ", " + adjustedLocalURL + ")" );			
			// The peer URL matching the local acceptor is skipped so the local port is not listed
			// twice under a different name.
			if( !isSameURL( peerURL + path, adjustedLocalURL ))
			{
				// The suffix i+1 follows the peer's position in the list, so skipped or unchanged
				// peers leave gaps in the numbering.
				newPort = populatePort( existingPort, peerURL + urlSuffix, i+1 );
				if ( newPort != null )
				{
					DebugObjects.getHandlerDebug().debug( 
						"WSDLHelper.populateSonicPorts(): " +
						" added port " + 
						newPort.getName() + 
						" url = " +
						peerURL + urlSuffix );
									
					service.addPort( newPort );
				}
			}
			else
			{
				DebugObjects.getHandlerDebug().debug( 
					"WSDLHelper.populateSonicPorts(): " +
					" skipping " + 
					newPort.getName() + 
					" since it should already be in the list" );				
			}
		}
		
		return true;
	}

	/**
	 * Any malformed URL gives false, which makes the caller add the port rather than skip it.
	 * URL.equals may resolve host names, so the comparison can block on DNS.
	 */
	private boolean isSameURL( String urlString1, String urlString2 )
	{
		boolean retval = false;
		URL url1 = null;
		URL url2 = null;
		try
		{
			url1 = new URL( urlString1 );
			url2 = new URL( urlString2 );
			
			// URL.equals() handles ports and default ports!!
			// only return true if all URL parts are equivalent
			if( url1.equals( url2 ) )
			{
				retval = true;
			}
		}
		catch( Exception e )
		{
			DebugObjects.getHandlerDebug().debug( 
				"WSDLHelper.isSameURL():  had a problem comparing urls: " + e.getMessage() +
				", which was ignored." );
		}
		
		DebugObjects.getHandlerDebug().debug( 
			"WSDLHelper.isSameURL():  comparison of " + urlString1 + " and " +
			urlString2 + " = " + retval );

		
		return retval;
	}
		
	private Vector getClusterPeerURLs( Acceptor localAcceptor )
	{
		Vector peerURLs = new Vector();
		
		// Each cluster peer entry is a fault-tolerant pair; the primary's URLs are gathered before
		// the backup's, which fixes the order of peer ports and their numeric suffixes.
		Hashtable peers = Broker.getBroker().getClusterPeerInfoTable();
	
		// standalone okay
		if (peers == null)
		{
			return peerURLs;
		}
	
		// clone (avoids concurrent access)
		peers = (Hashtable) peers.clone();
	
		for (Iterator i = peers.keySet().iterator(); i.hasNext();)
		{
			String brokerName = (String) i.next();
			FTPairPeerInfoHolder FTpih = (FTPairPeerInfoHolder) peers.get(brokerName);
			
			DebugObjects.getHandlerDebug().debug( 
				"WSDLHelper.getClusterPeerURLs():  looking for " + localAcceptor.getAcceptorName() + 
				" on broker " + brokerName );
			
			if (FTpih != null)
			{
				PeerInfoHolder pih = null;
				//get primary
				pih = FTpih.getPrimaryPeerInfoHolder();
				Vector HttpUrls = getURLsFromPeerInfoHolder(localAcceptor, pih);
				addURLsToMainList(peerURLs, HttpUrls);
				
				//get backup				
				pih = FTpih.getBackupPeerInfoHolder();
				HttpUrls = getURLsFromPeerInfoHolder( localAcceptor, pih );
				addURLsToMainList( peerURLs, HttpUrls);
			}
		}	
		
		return peerURLs;
	}

	
	// filter based the connectAcceptor and its protocol
	private Vector getURLsFromPeerInfoHolder(Acceptor localAcceptor, PeerInfoHolder pih)
	{
		String acceptorName = localAcceptor.getAcceptorName();
		
		//check to see if the acceptor, where this service was invoked, has a corresponding
		//acceptor at the peer broker.  The protocol (name and type) for each acceptor
		//needs to be the same before add them to the server peer list
		if (pih != null)
		{
			DebugObjects.getHandlerDebug().debug( 
				 "WSDLHelper.getURLsFromPeerInfoHolder(): " + 
				 "acceptorName = " +
				 acceptorName + 
				 " PeerInforHolder for " + pih.getBrokerName() );
				 			
			Hashtable pt = pih.getPeerTable();
			if (pt.containsKey(acceptorName))
			{
				//this acceptor name on the server peer, merit further investigation
				Hashtable localAcceptorProtocols = new Hashtable();
				// Only the first local inbound protocol is recorded, so the matching loop below
				// compares against at most one entry.
				HTTPDirectInboundHolder hdih = ((HTTPAcceptor)localAcceptor).
					getHTTPDirectInboundHolder();
						
			    //we are interested in the http transport only!
				// get the first and only protocol...do not iterate
				if( hdih != null )
				{
					Enumeration holders = hdih.getHTTPDirectInboundProtocolHolders();
					if( holders != null && holders.hasMoreElements() )
					{
						HTTPDirectInboundProtocolHolder hdiph = 
						   (HTTPDirectInboundProtocolHolder) holders.nextElement();
						localAcceptorProtocols.put( hdiph.getEntryName(),
							hdiph.getInboundProtocol() );
					}
				}
						
				Hashtable protocolTable = pih.getPeerProtocolsTable();
				if (protocolTable != null)
				{
					if (!protocolTable.isEmpty())
					{
						if (protocolTable.containsKey(acceptorName))
						{
							Hashtable acptrProtocols = (Hashtable) protocolTable.get(acceptorName);
							if (acptrProtocols != null )
							{
								// only the first protocol of the peer acceptor is checked
								// since we are doing http only

                                Enumeration protocols = acptrProtocols.keys();
                                if( protocols.hasMoreElements() )
                                {
									String handlername = (String)protocols.nextElement();
									String handlertype = (String)acptrProtocols.get(handlername);

									//match the name and type of the protocol
									for (Enumeration locals = localAcceptorProtocols.keys(); 
										 locals.hasMoreElements(); )
									{
										String localHandlerName = (String)locals.nextElement();
										String localHandlerType = (String)localAcceptorProtocols.get(localHandlerName);
										if( handlername.equalsIgnoreCase( localHandlerName ) &&
			                                handlertype.equalsIgnoreCase( localHandlerType ) )
										{
											return (Vector) pt.get(acceptorName);
										}
									}
							    }
							}
						}
					}
				}
			}
		}
		
		return null;	
	}

	
	/**
	 * The list's entries are appended as they are, and duplicates are kept.
	 */
	private void addURLsToMainList(Vector mainList, Vector currentList)
	{
		if (currentList != null && !currentList.isEmpty())
		{
			for (int i= 0; i < currentList.size(); i++ )
			{
				mainList.add(currentList.elementAt(i));
				DebugObjects.getHandlerDebug().debug( 
					"WSDLHelper.addURLsToMainList():  adding " + (String)currentList.elementAt(i) +   
					" main list size now " + mainList.size() );
			}
		}
		else
		{
			DebugObjects.getHandlerDebug().debug( 
				"WSDLHelper.addURLsToMainList():  subList is empty" );
		}
	}
	
	// replaces an empty or "localhost" hostname in the url
	// with the local host name
	private String replaceLocalHostInUrl( String url ) 
	{
		// look for the hostname
		// expected format is http://host:port, the protocol part is optional
		
		int i = url.indexOf( "://" );
		int j = url.lastIndexOf( ":" );
		
		int hostNameStart = i + 3;
		int hostNameEnd = j;

		if( i < 0 )
		{
			hostNameStart = 0;
		}
		
		if( j < hostNameStart )
		{
			hostNameEnd = url.length();
		}
		
		String hostname = url.substring( hostNameStart, hostNameEnd );
				
		if( "".equals( hostname ) || "localhost".equals( hostname ) )
		{
			// found hostname for url must replace
			String modifiedUrl = "";			
			hostname = ProgressInetAddress.getLocalHostName();
			// When the local name cannot be found, the URL is returned as it is rather than left
			// with an empty host.
			if( hostname == null )
			{
				return url;
			}
			
			if ( hostNameStart > 0 )
			{
				modifiedUrl = url.substring( 0, hostNameStart );
			}
			
			// wrap the address in [] if it is IPv6
			modifiedUrl = modifiedUrl + URLUtil.wrapIPv6Address( hostname );
			
			// tack on rest of the url
			if ( hostNameEnd < url.length() )
			{
				modifiedUrl = modifiedUrl + 
					url.substring( hostNameEnd );
			}
			
			return modifiedUrl;
		}

		return url;
	}

    
	private String m_wsdlFileName = null;
     
	// WSDL4J objects	
    private WSDLFactory m_factory;
    private WSDLReader m_reader;
    private Definition m_def;
    private ExtensionRegistry m_registry;
	
    
}
