/*
 * Lazily created singleton that is itself an AgentPointCut and passes each agent event on to every
 * registered AgentPointCut interceptor. addInterceptor appends to an ArrayList, so callbacks run
 * in registration order and an object added twice runs twice. removeInterceptor given TYPE_AGENT
 * clears them all; any other code does nothing.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.AgentPointCut;

import java.util.ArrayList;
import java.util.Iterator;

public class AgentAdvisor extends AgentPointCut implements IAdvisor
{
    /**
     * Created on the first getInstance call; because getInstance is synchronized, only one
     * instance is ever built.
     */
    private static AgentAdvisor s_instance = null;
    private ArrayList m_interceptors = new ArrayList();

    public static synchronized AgentAdvisor getInstance()
    {
        if(s_instance == null)
           s_instance = new AgentAdvisor();
      
        return s_instance;
    }

    private AgentAdvisor()
    {
    }
    
    public boolean addInterceptor(IInterceptor interceptor)
   {
        // Anything that is not an AgentPointCut is refused with false, which keeps the casts in
        // the event loops valid.
        if(interceptor instanceof AgentPointCut)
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
            // Any type other than TYPE_AGENT (1) leaves the list unchanged. Removal goes through
            // the Iterator so that deleting during the walk does not throw
            // ConcurrentModificationException.
            if(!m_interceptors.isEmpty())
            {
                Iterator iter = m_interceptors.iterator();
                while(iter.hasNext())
                {
                    IInterceptor interceptor = (IInterceptor)iter.next();
                    if (type == IAdvisor.TYPE_AGENT && interceptor instanceof AgentPointCut)
                       iter.remove();
                }
            }
        }
    }
 
     public int getAdvisorType()
    {
        return IAdvisor.TYPE_AGENT;
    }
    public void onNewConnection(IContext param)
     {
        // The indexed loop re-reads size on each pass and skips null entries. An exception thrown
        // by one interceptor propagates and skips the interceptors after it.
        for(int i=0; i<m_interceptors.size(); i++)
            {
                AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
                if(interceptor!=null)
                    interceptor.onNewConnection(param);
            }
     }

     public void onNewSession(IContext param)
     {
        for(int i=0; i<m_interceptors.size(); i++)
            {
                AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
                if(interceptor!=null)
                    interceptor.onNewSession(param);
            }
     }

     public void onNewTempQueue(IContext param)
     {
        for(int i=0; i<m_interceptors.size(); i++)
            {
                AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
                if(interceptor!=null)
                    interceptor.onNewTempQueue(param);
            }
     }

     
}
