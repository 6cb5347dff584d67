/*
 * Represents one URL endpoint of a web-service protocol and holds a link to its owning
 * WSProtocolBean, which the owner sets on creation and on map lookup. setUrl stores URLs with a
 * leading slash and, when the link is present, rejects a URL already used by an endpoint in the
 * owner's URL map. getURL returns the same value without the slash. SOAP roles build up as a
 * semicolon-separated list: each new role is appended, and an exact duplicate is refused.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractWSProtocolUrlEndpointBean;

import java.util.List;
import java.util.StringTokenizer;

public class WSProtocolUrlEndpointBean 
        extends 
                AbstractWSProtocolUrlEndpointBean 
                        implements 
                                IWSProtocolUrlEndpointBean 
{
    //-------------------
    // fields
    //-------------------

    /**
     * used to verify uniqueness of url extension
     */
    private WSProtocolBean m_parentBean = null;

    //-------------------
    // constants
    //-------------------
    private static final String ROLE_SEPARATOR = ";";

    //-------------------
    // methods
    //-------------------
    
    public WSProtocolUrlEndpointBean(MgmtBeanFactory aMgmtBeanFactory) {
        super(aMgmtBeanFactory);
    }
    
    /* package */ void setParent(WSProtocolBean aParentBean)
    {
    	// This is package-private, so it is set from WSProtocolBean and its URL map; while it is
    	// null, setUrl skips the uniqueness check.
    	m_parentBean = aParentBean;
    }
        
    /**
     * aURL may contain leading slash or not
     */
    public void setUrl(String aUrl)
        throws MgmtException
    {
        // the stored url always gets a leading slash

        if (aUrl == null || aUrl.length() == 0) {
            // Null and empty values are rejected before normalizing, so a bare "/" is the shortest
            // URL that is accepted.
            throw new MgmtException("Can't be an empty string");
        }
        if (aUrl.startsWith("/") == false) {
            // "ws/a" becomes "/ws/a" and "/ws/a" is left unchanged, so both spellings compare
            // equal in the check below.
            aUrl = "/" + aUrl;
        }
        if (m_parentBean == null) {
            // Without a parent there is no map to compare against, so the URL is stored directly.
            super.setUrl(aUrl);
            return;
        }

        //verify uniqueness of url extension
        IWSProtocolBean.IWsProtocolURLMapType map = m_parentBean.getDirectUrlMap();

        for(String k : (List<String>) (List) map.getKeyNames()) {
            IWSProtocolUrlEndpointBean b = (IWSProtocolUrlEndpointBean)map.getItem(k);
            // The comparison is exact and case-sensitive on the stored strings; the first match
            // aborts the set.
            if (b.getUrl().equals(aUrl)) {
                throw new MgmtException("A url extension (" + b +
                        ") already exists for this protocol");
            }
        }
        super.setUrl(aUrl);
    }
    
    /**
     * getUrl() return url with leading slash. this one with no slash.
     */
    public String getURL() throws MgmtException
    {
    	String s = getUrl();
    	if (s.startsWith("/")) {
    		// Only one leading slash is removed, e.g. "/ws" becomes "ws" and "//ws" becomes "/ws".
    		s = s.substring(1);
    	}
    	return s;
    }
    
    public void setSoapRoles(String aSOAP_ROLES) 
    	throws MgmtException 
    {
    	String oldRoles = null; //format: r1[;r2;r3...]
    	try {
    		// A failure while reading the current roles is treated the same as having no roles.
    		oldRoles = getSoapRoles();
    	}
    	catch(Exception e) {}

		if ( (oldRoles == null) || (oldRoles.length() == 0) ) {
			// The first role is stored exactly as given, with no separator added.
			super.setSoapRoles(aSOAP_ROLES);
			return;
		}

		if ( isDuplicateRole(oldRoles, aSOAP_ROLES) ) {
			throw new MgmtException("Duplicate role definition");			
		}
		// With old roles "r1;r2", adding "r3" stores "r1;r2;r3", while adding "r2" throws in the
		// check above.
		super.setSoapRoles(oldRoles + ROLE_SEPARATOR + aSOAP_ROLES);
    }
    
    private boolean isDuplicateRole(String aOldRoles, String aRole)
    {
    	StringTokenizer st = new StringTokenizer(aOldRoles, ROLE_SEPARATOR);
    	while (st.hasMoreTokens()) {
    		String s = st.nextToken();
    		// Each token must match the whole new value exactly; StringTokenizer skips the empty
    		// tokens between consecutive separators.
    		if ( s.equals(aRole) ) {
    			return true;
    		}
    	}
    	return false;
    }
    
    //------------------------
    // nested classes
    //------------------------
    public static class WsKeystoreType 
            extends 
                    AbstractWSProtocolUrlEndpointBean.AbstractWsKeystoreType 
                            implements IWSProtocolUrlEndpointBean.IWsKeystoreType
    {
        public WsKeystoreType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
    }


    public static class WsProtocolAuthenticationType 
            extends 
                    AbstractWSProtocolUrlEndpointBean.AbstractWsProtocolAuthenticationType 
                            implements IWSProtocolUrlEndpointBean.IWsProtocolAuthenticationType
    {
        public WsProtocolAuthenticationType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
    }


    public static class CredentialsType 
            extends 
                    AbstractWSProtocolUrlEndpointBean.AbstractCredentialsType 
                            implements IWSProtocolUrlEndpointBean.ICredentialsType
    {
        public CredentialsType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
    }

}
