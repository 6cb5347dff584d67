/*
 * Singleton SOAPPointCut that relays eight SOAP handler hooks to every registered SOAPPointCut
 * interceptor. The hooks are before and after the inbound security handler, the inbound RM
 * handler, and the matching outbound handlers. Interceptors are called in the order they were
 * added, all with the same SimpleContext, so attributes set by one are visible to the next.
 * removeInterceptor given TYPE_SOAP drops them all; any other code does nothing.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;
import com.bradetec.interceptor.pointcuts.SOAPPointCut;

import java.util.ArrayList;
import java.util.Iterator;

public class SOAPAdvisor extends SOAPPointCut implements IAdvisor
{
    /**
     * Lazily created by the synchronized getInstance, so every caller shares a single advisor and
     * its interceptor list.
     */
    private static SOAPAdvisor s_instance = null;
    private ArrayList m_interceptors = new ArrayList();
    
    public static synchronized SOAPAdvisor getInstance()
     {
         if(s_instance == null)
        s_instance = new SOAPAdvisor();
      
         return s_instance;
     }

    private SOAPAdvisor()
    {
    }
    
     public boolean addInterceptor(IInterceptor interceptor)
    {
         // Only SOAPPointCut objects are accepted; any other object gets false and is never
         // stored, so the casts in the hook loops cannot fail.
         if(interceptor instanceof SOAPPointCut)
         {
             m_interceptors.add(interceptor);
                return true;
         }
         else
             return false;
     }     
     
     public void removeInterceptor(int type) throws UnsupportedOperationException
     {
         synchronized(m_interceptors)
        {
             // Any code other than TYPE_SOAP (3) leaves the list as it is. Removal uses the
             // Iterator so that deleting while walking the list is allowed.
             if(!m_interceptors.isEmpty())
             {
                 Iterator iter = m_interceptors.iterator();
                 while(iter.hasNext())
                 {
                     IInterceptor interceptor = (IInterceptor)iter.next();
                     if (type == IAdvisor.TYPE_SOAP && interceptor instanceof SOAPPointCut)
                        iter.remove();
                 }
             }
         }
     }  
     
     public int getAdvisorType()
    {
        return IAdvisor.TYPE_SOAP;
    }
 
     /**
      * Every hook uses the same loop: indexed walk with size re-read each pass, null entries
      * skipped, and the same param passed to each interceptor. An exception from one interceptor
      * propagates and skips the ones after it.
      */
     public void beforeInboundSecurityHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.beforeInboundSecurityHandler(param);
         }
     }

     public void afterInboundSecurityHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.afterInboundSecurityHandler(param);
         }
     }

     /**
      * The inbound RM pair mirrors the security pair; the caller decides when before and after are
      * invoked around its handler.
      */
     public void beforeInboundRMHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.beforeInboundRMHandler(param);
         }
     }

         
     public void afterInboundRMHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.afterInboundRMHandler(param);
         }
     }

 
    /**
     * The lowercase "o" in this hook's name is part of the method name as it stands; its call to
     * the interceptor uses the same spelling.
     */
    public void beforeoutboundSecurityHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.beforeoutboundSecurityHandler(param);
         }
     }

    public void afterOutboundSecurityHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.afterOutboundSecurityHandler(param);
         }
     }

     /**
      * The outbound RM pair follows the same pattern: each registered interceptor is called once
      * per event, in list order.
      */
     public void beforeOutboundRMHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
            {
                SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
                if(interceptor!=null)
                    interceptor.beforeOutboundRMHandler(param);
            }
     } 

    public void afterOutboundRMHandler(SimpleContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.afterOutboundRMHandler(param);
         }
     }
     
}
