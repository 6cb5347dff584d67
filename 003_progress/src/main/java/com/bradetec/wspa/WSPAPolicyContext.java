/*
 * Looks up and caches the policy references attached to each service of one WSDL definition, keyed
 * by service QName, so repeated lookups skip walking the definition again.
 */
package com.bradetec.wspa;

import com.bradetec.wsdl.extensions.wsp.WSPPolicyReference;

import java.util.HashMap;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

public class WSPAPolicyContext 
{
    private Definition m_def;
    
    private HashMap m_serviceScopeCache;
    
    WSPAPolicyContext (Definition def)
    {
        m_serviceScopeCache = new HashMap();
        m_def = def;
    }
    
    /**
     * A service is resolved through the definition only on its first request; later calls return
     * the same cached array instance, so every caller shares it.
     */
    public WSPPolicyReference[] getServiceScopeReferences (QName service)
    {
        WSPPolicyReference[] result = 
            (WSPPolicyReference[])m_serviceScopeCache.get(service);
        
        if (result == null)
        {
            result = WSPAUtils.getPolicyReferences(m_def.getService(service));
            
            m_serviceScopeCache.put(service, result);
        }
        return result;
    }
}
