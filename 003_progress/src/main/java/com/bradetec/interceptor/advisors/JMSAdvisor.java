/*
 * Singleton JMSPointCut that passes topic and queue send/receive events on to every registered
 * JMSPointCut interceptor. AdvisorRegistrar registers interceptors here only after their init
 * succeeds, and getInstance(TYPE_JMS) hands back this same object. Events carry an
 * IJMSMessageContext, which JMSMessageContext and AgentMessageContext both implement. Interceptors
 * run in insertion order, and all of them share the one context.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import java.util.ArrayList;
import java.util.Iterator;

public class JMSAdvisor extends JMSPointCut implements IAdvisor
{
    /**
     * Built on the first synchronized getInstance call and reused afterwards.
     */
    private static JMSAdvisor s_instance = null;
    private ArrayList m_interceptors = new ArrayList();

    public static synchronized JMSAdvisor getInstance()
    {
        if(s_instance == null)
          s_instance = new JMSAdvisor();
       
        return s_instance;
    }

    private JMSAdvisor()
    {
	}
    
    public boolean addInterceptor(IInterceptor interceptor)
   {
        // A non-JMSPointCut is refused with false, which keeps the casts in the send and receive
        // loops valid.
        if(interceptor instanceof JMSPointCut)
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
            // The JMS code is 101, not a small number like the other advisors' codes. Passing 1
            // through 3 therefore removes nothing here, while 101 removes every interceptor.
            if(!m_interceptors.isEmpty())
            {
                Iterator iter = m_interceptors.iterator();
                while(iter.hasNext())
                {
                    IInterceptor interceptor = (IInterceptor)iter.next();
                    if (type == IAdvisor.TYPE_JMS && interceptor instanceof JMSPointCut)
                       iter.remove();
                }
            }
        }
    }
 
    public int getAdvisorType()
    {
        return IAdvisor.TYPE_JMS;
    }
    
    public void onTopicMessageReceived(IJMSMessageContext param) 
     {
        // Each of the four event methods walks the list by index, skips null entries, and lets an
        // interceptor's exception end delivery to the rest.
        for(int i=0; i<m_interceptors.size(); i++)
    	{
    	    JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
    	    if(interceptor!=null)
    	        interceptor.onTopicMessageReceived(param);
    	}
     }
    
    public void onQueueMessageReceived(IJMSMessageContext param)
    {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                  interceptor.onQueueMessageReceived(param);
                
         }
    }

     public void onTopicMessageSent(IJMSMessageContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                interceptor.onTopicMessageSent(param);
        }
     }

     public void onQueueMessageSent(IJMSMessageContext param)
     {
         for(int i=0; i<m_interceptors.size(); i++)
         {
             JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
             if(interceptor!=null)
                 interceptor.onQueueMessageSent(param);
         }
     }
    
}
