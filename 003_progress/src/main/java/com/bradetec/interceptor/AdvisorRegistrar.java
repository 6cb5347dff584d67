/*
 * Routes interceptor plugins to the singleton advisor that matches their point-cut type.
 * loadInterceptor builds a class by name through its no-argument constructor and runs its init
 * with the given properties. Only if init succeeds does it register the object with the JMS,
 * Agent, HTTP or SOAP advisor. getInstance maps an IAdvisor type code to those same singletons,
 * and the dynamic-property methods pass straight through to Config.
 */
package com.bradetec.interceptor;

import com.bradetec.interceptor.advisors.AgentAdvisor;
import com.bradetec.interceptor.advisors.HTTPAdvisor;
import com.bradetec.interceptor.advisors.JMSAdvisor;
import com.bradetec.interceptor.advisors.SOAPAdvisor;
import com.bradetec.interceptor.impls.actional.Config;
import com.bradetec.interceptor.pointcuts.AgentPointCut;
import com.bradetec.interceptor.pointcuts.HTTPPointCut;
import com.bradetec.interceptor.pointcuts.JMSPointCut;
import com.bradetec.interceptor.pointcuts.SOAPPointCut;
import com.bradetec.mq.components.BrokerComponent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class AdvisorRegistrar
{
    /**
     * Short locale date/time format; the static block swaps its pattern for yy/MM/dd kk:mm:ss, but
     * only when the locale default is a SimpleDateFormat.
     */
    private static DateFormat DATE_FORMAT = 
        DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                       DateFormat.SHORT);

    static
    {
        if (DATE_FORMAT instanceof SimpleDateFormat)
        {
            ((SimpleDateFormat)DATE_FORMAT).applyPattern(
                "yy/MM/dd kk:mm:ss");
        }
    }

    
    public AdvisorRegistrar()
    {
    }
    
    public static IAdvisor getInstance(int type)
    {
        // Codes come from IAdvisor: 101 gives JMS, 1 Agent, 2 HTTP and 3 SOAP. Any other value,
        // such as 0, prints a stack trace and returns null, so callers must check the result.
        if(type==IAdvisor.TYPE_JMS)
			return JMSAdvisor.getInstance();
        else if(type==IAdvisor.TYPE_AGENT)
			return AgentAdvisor.getInstance();
        else if(type==IAdvisor.TYPE_HTTP)
			return HTTPAdvisor.getInstance();
        else if(type==IAdvisor.TYPE_SOAP)
			return SOAPAdvisor.getInstance();
        else
        {
			new IllegalArgumentException("Failed to load advisor of type "+type).printStackTrace();
			return null;
        }
    }
 
    public static boolean loadInterceptor(String classname,Properties props)
    {
        Object obj=null;
        
       try
       {
           // Any failure during lookup or construction, such as an unknown class name or no
           // accessible no-arg constructor, is logged at WARNING and reported as false.
           Class clazz=Class.forName(classname);
           obj=clazz.newInstance();        
       }
       catch(Exception e)
       {
            BrokerComponent.getComponentContext().logMessage("Unable to load Inteceptor code for "+ classname, e, progress.message.broker.Config.WARNING);
            return false;
       }

       boolean ret=false;
       // A null props becomes an empty Properties, so init always receives an object.
       Properties params=(props==null)?new Properties():props;
       
       // init runs before registration. If init returns false, or the class is not an
       // IInterceptor, ret stays false and nothing is logged. An IInterceptor that matches none of
       // the four point cuts is logged and also yields false.
       if(obj instanceof IInterceptor && ((IInterceptor)obj).init(params))
       {
           if(obj instanceof JMSPointCut)
               ret=JMSAdvisor.getInstance().addInterceptor((IInterceptor)obj);
           else if(obj instanceof AgentPointCut)
               ret=AgentAdvisor.getInstance().addInterceptor((IInterceptor)obj);
           else if(obj instanceof HTTPPointCut)
               ret=HTTPAdvisor.getInstance().addInterceptor((IInterceptor)obj);
           else if(obj instanceof SOAPPointCut)
               ret=SOAPAdvisor.getInstance().addInterceptor((IInterceptor)obj);
           else 
				BrokerComponent.getComponentContext().logMessage(new IllegalArgumentException("Failed to load interceptor of "+classname),
                    progress.message.broker.Config.WARNING);
       }
       return ret;
    }

	/**
	 * Both dynamic-property methods forward to Config unchanged; reads come back as a String.
	 */
	public static void updateDynamicProperty(String property, Object newvalue)
	{
		Config.setDynamicProperty(property, newvalue);
	}

	public static String getDynamicProperty(String property)
	{
		return Config.getDynamicProperty(property);
	}
}
