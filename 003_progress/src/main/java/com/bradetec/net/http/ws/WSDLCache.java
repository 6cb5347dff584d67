package com.bradetec.net.http.ws;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.wsdl.WSDLContext;

import java.net.URL;
import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class WSDLCache extends DebugObject {
	private static final String DEBUG_NAME = "WSDLCache ";
	private static final String ESB_WSDL_WORKSPACE = "sonicfs:///workspace";
	
	public WSDLCache() {
		super(DebugState.GLOBAL_DEBUG_ON ? DEBUG_NAME : null);
	}
    
	public Hashtable getWSDLHashtable() {
		return m_hashtable;
	}
	
    /**
     * the function to add a wsdl to the cache for the specified wsdl location and
     * receiving endpoint.  the wsdl location must be parseable as a URL; its file
     * part is used as the cache key.
     * 
     * @param wsdlLoc the wsdl location (absolute URI) to be cached
     * @param endPoint the receiving endpoint for which the WSDL will be served
     * @param wsdl the WSDL to be served
     */
	public synchronized void addWSDL(String wsdlLoc, String endPoint, WSDLContext wsdl) {
		// Entries are keyed by the file part of the URL, so locations that differ only in host
		// share one key.
		String key = getWSDLFileName(wsdlLoc);
        if (key == null)
          return;
        
		try {
			// Registers for change notices on the key so onFileUpdate can later drop stale
			// entries; a failure here is swallowed and nothing is cached.
			IElement ie = BrokerComponent.getComponentContext().registerFileChangeInterest(key);		  
			if(DEBUG) debug("registerFileChangeInterest returned " + ie);

			Hashtable v = null;
			if (m_hashtable.containsKey(key)) {
				v = (Hashtable)m_hashtable.get(key);
			}
			else {
			  v = new Hashtable();
			}
			
			// add the wsdl to the hashtable
			addToTable(v, endPoint, wsdl);
			// Putting the inner table back is harmless for an existing key and needed for a new
			// one.
			m_hashtable.put(key, v);
			if(DEBUG) debug("cache WSDL for " + key + ";" + endPoint);
		}
		catch(Exception e) {
		  if (DEBUG) {
		    e.printStackTrace();
		  }
		}
	}

	/**
	 * A put would replace the entry anyway, so the remove only makes the replacement explicit.
	 */
	private synchronized void addToTable(Hashtable v, String endPoint,  WSDLContext wsdl) {
		if (v.containsKey(endPoint)) {
			// if this is a update, doesn't need to handle it, 
			// the entry will be replaced. 
		    v.remove(endPoint);
		}
			
		v.put(endPoint, wsdl);
	}

    /**
     * the function to get a WSDL for the specified WSDL location
     * 
     * @param wsdlLoc the wsdl location 
     * @param endPoint the endPoint for which the wsdl is served
     * @return the cached WSDL Context, or null if no cache with the key
     */
	public synchronized WSDLContext getWSDL(String wsdlLoc, String endPoint) {
	    if (DEBUG) {
	    	debug("getWSDL on wsdlLocation " + wsdlLoc);
	    }
	    // WSDLs held in the ESB workspace are never served from the cache and always miss here.
	    if (wsdlLoc.startsWith(ESB_WSDL_WORKSPACE)) {
	    	if (DEBUG) {
		    	debug("no chche on this one ");
	    	}
	        return null;
	    }
	    String key = getWSDLFileName(wsdlLoc);

	    if(DEBUG) {
	    	debug("get WSDL cache for " + key + ";" + endPoint);
	    }
		// Returns null on any miss, including an unparsable location or an unknown endpoint.
		if (key != null && m_hashtable.containsKey(key)) {
			Hashtable v = (Hashtable)m_hashtable.get(key);
			if (v != null) {
				WSDLContext wsdlCtx = (WSDLContext)v.get(endPoint);
				if(DEBUG) {
					debug("found cache " + wsdlCtx);
				}

				return wsdlCtx;
			}
		}
		if(DEBUG) {
	    	debug("found no cache ");
		}

		return null;
	}

    /**
     * invoked after a file is updated.
     * all cache entries for the file are removed here, so that a new wsdl will be fetched
     * 
     * @param file the key of file updated.
     */
	public synchronized void onFileUpdate(String file) {
	    if(DEBUG) {
	    	debug("Got file update notification for " + file);
	    }

	    if (file == null)
	      return;
	    
		// Removes every endpoint cached under the updated file at once, so the next request
		// fetches a fresh WSDL.
		if (m_hashtable.containsKey(file)) {
			Hashtable t = (Hashtable)m_hashtable.get(file);
			m_hashtable.remove(file);
			t = null;
		}
	}

	/**
	 * Returns null, not an exception, for a location that is not a valid URL; callers treat that
	 * as not cacheable.
	 */
	private String getWSDLFileName(String wsdlLoc) {
		String key = null;
		try {
			URL url = new URL(wsdlLoc);
			if (url != null) {
				key = url.getFile();
			}
			
			return key;
        }
        catch (Exception e) {
          if (DEBUG) e.printStackTrace();
		  return null;
        }
	}

	private Hashtable m_hashtable = new Hashtable();

}
