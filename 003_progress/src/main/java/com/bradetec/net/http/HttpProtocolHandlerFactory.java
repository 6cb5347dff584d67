/*
 * Matches incoming HTTP requests against configurations and hands out one cached handler per
 * matching configuration. Each factory is a link in a chain reached through getNext, and its
 * constructor finds its acceptor and configuration manager from the HTTP_INBOUND_HOLDER entry of
 * the properties. findMatchConfig asks the manager for the best configuration for the request URI
 * and records the first factory that matches a configuration as its owner. getHandler walks the
 * chain, keeps the longest match and creates the handler lazily through the owner's
 * createHandler(HttpConfigInfo), storing it on the configuration for reuse.
 */
package com.bradetec.net.http;

import java.net.Socket;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public abstract class HttpProtocolHandlerFactory
       extends  HttpXProtocolHandlerFactory
{

    /**
     * Protocol label used in debug text and returned by getProtocol; distinct from m_mgrName,
     * which getProtocolName returns.
     */
    private String m_protocol = null;

    /**
     * Debug switch and output of the factories, as a DebugObject named "HttpProtocolHandlerFactory"
     * would have them (the base factory class is no DebugObject).
     */
    protected boolean DEBUG = DebugState.GLOBAL_DEBUG_ON
                              && DebugState.getDiagnosticFlags("HttpProtocolHandlerFactory") != 0;

    /**
     * Writes through the class-level debug channel under one fixed name, so every factory subclass
     * shares the same output.
     */
    protected void debug(String msg)
    {
        DebugObject.class_debug("HttpProtocolHandlerFactory", msg);
    }

    private HttpConfigManager m_configMgr = null;

    /*configuration manager name*/
    private String m_mgrName = null;

    private String m_acceptorName = null;

    /**
     * props must hold an HTTPDirectInboundProtocolHolder under HTTP_INBOUND_HOLDER whose acceptor
     * ID resolves to an HTTPAcceptor; the holder's entry name selects the configuration manager,
     * and a null manager leaves this factory matching nothing.
     */
    public HttpProtocolHandlerFactory(HttpXProtocolHandlerFactory next, String protocol,  Properties props)
    {
        super(props, next);
        m_protocol = protocol;
        HTTPDirectInboundProtocolHolder ph = (HTTPDirectInboundProtocolHolder) props.get("HTTP_INBOUND_HOLDER");
        HTTPAcceptor acceptor = (HTTPAcceptor) AcceptorHolder.getAcceptorHolder().getAcceptor(ph.getAcceptorID());
        m_acceptorName = acceptor.getAcceptorName() ;
        m_mgrName = ph.getEntryName();

        m_configMgr = acceptor.getConfigManager(m_mgrName);
    }


    String getProtocolName() {  return m_mgrName;   }
    String getAcceptorName() {  return m_acceptorName;  }




    /**
     * Looks only at this factory's own configurations, unlike getHandler; returns null without a
     * match, and the first match creates the handler that later calls reuse.
     */
    public IHttpRequestHandler createHandler(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             SonicHttpServer server,
                                             Socket sock)
    {
        HttpProtocolHandler hdlr=null;
        HttpConfigInfo info = findMatchConfig( req );
        if( info != null )
        {
            if( info.getInstance() == null )
            {
                info.setInstance( createHandler( info ) );

            }
            hdlr = (HttpProtocolHandler)info.getInstance();
        }

        return hdlr;
    }


    public HttpConfigInfo findMatchConfig( HttpServletRequest req )
    {
        HttpConfigInfo info = null;

        // A missing or inactive manager gives no match, so in getHandler the request falls to the
        // other factories in the chain.
        if((m_configMgr != null) && m_configMgr.isActive( ))
            {
                String path = req.getRequestURI();
                if (DEBUG)
                    {   debug( m_protocol + " handler try to match for " + path );
                        m_configMgr.printAllUrl();
                    }
                info = m_configMgr.getBestByName(path);

                if( info != null )
                    {
                        if (DEBUG)
                           {
                               debug( m_protocol + " handler found match for " + path  + " with " + info.getName());
                           }

                        // Only the first factory to match a configuration becomes its owner, and
                        // getHandler later builds the handler through that owner.
                        if(    info.getFactoryInstance() == null )
                            {
                                info.setFactoryInstance(  this );
                                if (DEBUG)
                                    debug( " factory register itself for config " + info.getName() + " this fac is " + m_mgrName);
                            }
                    }

            }
        else
        {
            //null configMgr or configMgr is not active.
            if (DEBUG)
                    debug( " handler factory unusable, mgr name  " + m_mgrName );
        }

        return info;
    }


     /**
      * Each factory's match is compared by URL length, and only a strictly longer one replaces the
      * current best, so on a tie the earlier factory wins. Example: lengths 4, then 9, then 9 keep
      * the second factory's match. The walk stops early once a match reports isBestMatch for the
      * full URI.
      */
     public IHttpRequestHandler getHandler(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           SonicHttpServer server,
                                           Socket sock)
        {
            if (DEBUG)
                { debug("trying to find best handler for " + req.getRequestURI());
                }

            HttpConfigInfo best = null;
            HttpXProtocolHandlerFactory fac = this;

            // getNextHttpFactory(this) returns this factory first, so the walk includes it; other
            // factory types in the chain are skipped.
            while( (fac = getNextHttpFactory( fac ) ) != null  )
                {
                    HttpConfigInfo info = ((HttpProtocolHandlerFactory) fac).findMatchConfig(req);
                    if( info != null )
                        {
                            if( (best == null) || (info.getUrlLength() > best.getUrlLength() )  )
                                {
                                    best  = info;
                                }
                            if( info.isBestMatch(req.getRequestURI()) )
                                break;
                        }
                    // Moves past the factory just checked so the next search starts after it.
                    fac = fac.getNext();
                }


            if( best == null )
            {
                if(DEBUG)
                    debug("Http handler not found for " + req.getRequestURI() );
                return null;
            }

            HttpProtocolHandler bestHandler = null;
            // The owner registered in findMatchConfig builds the handler once, and later requests
            // reuse the stored instance.
            if ( best.getInstance() == null )
                {
                    HttpProtocolHandlerFactory factory = (HttpProtocolHandlerFactory)best.getFactoryInstance();
                    best.setInstance(factory.createHandler( best ) ) ;
                }

            bestHandler = ( HttpProtocolHandler )best.getInstance();

            if (DEBUG)
                {
                    debug(" FIND best handler for " + req.getRequestURI() +
                          " configName: "+ ((HttpProtocolHandler) bestHandler).getConfigInfo().getName() );
                }
            return bestHandler;
        }

    /**
     * Returns the given factory when it already has this type, otherwise the first later one that
     * does, or null at the end of the chain.
     */
    private HttpProtocolHandlerFactory getNextHttpFactory(  HttpXProtocolHandlerFactory fac      )
    {
        HttpXProtocolHandlerFactory next = fac;

        while( next != null )
            {
                if( next instanceof HttpProtocolHandlerFactory  )
                    {
                        return (HttpProtocolHandlerFactory)next;
                    }
                next = next.getNext();
            }


        return null;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public abstract HttpProtocolHandler createHandler( HttpConfigInfo info );

}
