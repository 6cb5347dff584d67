/*
 * Singleton HTTPPointCut that relays the server request/response and client request/response
 * events to each registered HTTPPointCut interceptor, in the order they were added. Every
 * interceptor receives the same SimpleContext, so an attribute set by one is visible to those
 * called after it. removeInterceptor given TYPE_HTTP drops every interceptor and ignores any other
 * code.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;
import com.bradetec.interceptor.pointcuts.HTTPPointCut;

import java.util.ArrayList;
import java.util.Iterator;

public class HTTPAdvisor extends HTTPPointCut implements IAdvisor
{
	/**
	 * Created lazily by the synchronized getInstance, so AdvisorRegistrar and callers all share
	 * this one object.
	 */
	private static HTTPAdvisor s_instance = null;
	private ArrayList m_interceptors = new ArrayList();
	
	public static synchronized HTTPAdvisor getInstance()		
	{
	    if(s_instance == null)
		   s_instance = new HTTPAdvisor();
		  
		return s_instance;
	}
	
	private HTTPAdvisor()
	{
    	
	}
	
	public boolean addInterceptor(IInterceptor interceptor)
	{
	    // A non-HTTPPointCut is refused with false, which guarantees that the casts in the four
	    // event loops succeed.
	    if(interceptor instanceof HTTPPointCut)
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
	        // Only code 2 (TYPE_HTTP) removes anything; for example, passing 3 leaves every
	        // interceptor registered.
	        if(!m_interceptors.isEmpty())
	        {
	            Iterator iter = m_interceptors.iterator();
	            while(iter.hasNext())
	            {
	                IInterceptor interceptor = (IInterceptor)iter.next();
	                if(type == IAdvisor.TYPE_HTTP && interceptor instanceof HTTPPointCut)
	                    iter.remove();
	            }
	        }
	    }
	}
    
	public int getAdvisorType()
	{
	    return IAdvisor.TYPE_HTTP;
	}
	public void onServerRequest(SimpleContext param)
	 {
	    // Size is re-read on each pass and null entries are skipped. An exception from one
	    // interceptor stops delivery to the rest and reaches the caller.
	    for(int i=0; i<m_interceptors.size(); i++)
            {
                HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
                if(interceptor!=null)
                    interceptor.onServerRequest(param);
            }
	 }

	 public void onServerResponse(SimpleContext param)
	 {
	    for(int i=0; i<m_interceptors.size(); i++)
	        {
	            HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
	            if(interceptor!=null)
	                interceptor.onServerResponse(param);
	        }
	 }

	 public void onClientRequest(SimpleContext param)
	 {
	    for(int i=0; i<m_interceptors.size(); i++)
	        {
	            HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
	            if(interceptor!=null)
	                interceptor.onClientRequest(param);
	        }
	 }

	    public void onClientResponse(SimpleContext param)
	 {
	    for(int i=0; i<m_interceptors.size(); i++)
	        {
	            HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
	            if(interceptor!=null)
	                interceptor.onClientResponse(param);
	        }
	 }

}
