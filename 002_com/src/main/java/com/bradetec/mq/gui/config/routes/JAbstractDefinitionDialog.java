/*
 * Base tabbed dialog for route definitions that answers questions about the broker or cluster two
 * plugin levels above the definition being edited. Each helper climbs getParent().getParent() from
 * the dialog's plugin and reads the ConfigBeanModel data found there. The helpers report whether
 * security is enabled and whether the owner is a cluster. They also collect the member broker
 * names, the certificate names in the owner's store, and the certificate stores to offer.
 * MembersConverter maps a "<None>" view entry to a null model value and back, and builds its
 * choice list from the cluster member names. The collecting helpers report failures raised while
 * reading beans through the console and return whatever was gathered, which may be empty.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mq.gui.config.BrokerPlugin;
import com.bradetec.mq.gui.config.ClusterPlugin;
import com.bradetec.mq.gui.config.certificatesstore.CertificatesStorePlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.util.ConfigHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

public abstract class JAbstractDefinitionDialog extends JConfigTabbedDialog
{

    JComboBox m_outboundBroker = new JComboBox();

    /**
     * Sentinel text for "no member"; MembersConverter turns it into a null model value and shows
     * it for a null model value.
     */
    private static String NONE = "<None>";

    // cached java.lang.String class, resolved lazily
    static Class stringClass;

    public JAbstractDefinitionDialog(JMAFrame parent, String wizKey, IAttributeDescription attributeDescription)
    {
        super(parent, wizKey, attributeDescription);        
    }
       
    protected boolean isBrokerOrClusterSecure() throws Exception
    {
         boolean bBrokerOrCluster = false;
        
        
        // The grandparent plugin is expected to be a broker or cluster plugin; the casts throw
        // ClassCastException if the plugin chain does not fit.
        IPlugin brokerPlugin = (IPlugin)((AbstractGUIPlugin)getPlugin()).getParent().getParent();
        
        if (brokerPlugin instanceof  BrokerPlugin)
        {
            // For a broker, the security attribute is cast to Boolean and unboxed, so it must be
            // present.
            bBrokerOrCluster = ((Boolean) ((ConfigBeanModel)(brokerPlugin.getModel())).getData().getAttribute(BrokerPlugin.ENABLE_SECURITY)).booleanValue();
        }
        else if (brokerPlugin instanceof ClusterPlugin)
        {
            // For a cluster, security counts as enabled whenever an authentication domain
            // reference is set.
            bBrokerOrCluster = ((ConfigBeanModel)(brokerPlugin.getModel())).getData().getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF) != null;
            
        }
        // Any grandparent that is neither a broker nor a cluster plugin gives false.
        return bBrokerOrCluster;
    }
    
    protected boolean isCluster() throws Exception
    {
        boolean bCluster = false;        
        
        IPlugin brokerPlugin = (IPlugin)((AbstractGUIPlugin)getPlugin()).getParent().getParent();

        IConfigBean brokeerBean = (IConfigBean)(((ConfigBeanModel)brokerPlugin.getModel()).getData());
       
       // Any config type name other than "MQ_BROKER" counts as a cluster, not only an actual
       // cluster type.
       if (!(brokeerBean.getConfigType().getName().equals("MQ_BROKER")))
        {
            bCluster = true;
        }
        return bCluster;
    }
    
    public class MembersConverter implements ViewValueConverter
    {

        /** 
         * Converts the view value to a model value.
         *
         * @exception ViewValueConversionException    when the view value cannot be converted to the model value. 
         */
        public Object viewValueToModel(Object value) throws ViewValueConversionException
        {
            // The rules are: "<None>" becomes null, and a non-empty string passes through
            // unchanged. An empty string or a non-String falls through to the exception, so ""
            // throws "Value not a String".
            if(value instanceof String)
            {
                String val = (String)value;
                if(val.equals(NONE))
                    return null;
                if(val.length() > 0)
                    return val;
            }
            throw new ViewValueConversionException("Value not a String");
        }

        /** 
         * Converts the model value to a view value.
         *
         * @exception ViewValueConversionException    when the model value cannot be converted to the view value. 
         */
        public Object modelValueToView(Object value) throws ViewValueConversionException
        {
            // A null model value shows as "<None>", so an unset member still has a visible entry.
            if(value == null)
                return NONE;
            if(value instanceof String)
                return value;
            throw new ViewValueConversionException("Value not a String");
        }

        /** 
         * Returns <code>true</code> if view values can be converted to model values.
         *
         * @return true if view values can be converted to model values
         */
        public boolean isViewValueToModelSupported()
        {
            return true;
        }

        /** 
         * Returns the model class.
         */
        public Class getModelClass()
        {
            // Both the model class and the view class are String, resolved once and then read from
            // the shared field.
            return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
        }

        /** 
         * Returns the view class.
         */
        public Class getViewClass()
        {
            return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
        }    
        
        public String[] getViewStringValues()
        {
            // The sentinel is added first, so it always leads the list. A cluster with brokers A
            // and B gives "<None>" followed by A and B in hash-set order.
            ArrayList values = new ArrayList();
            values.add(NONE);
           
            try
            {
                // A broker owner gets only the sentinel. Any exception from isCluster or the
                // lookup is swallowed, leaving the entries already added.
                String[] members = isCluster() ? getBrokersInCluster() : new String[0];
                for (int i = 0; i < members.length; i++)
                {
                    values.add(members[i]);
                }
            }
            catch (Exception ignore)
            {                
            }
            
            return (String[])(String[])values.toArray(new String[values.size()]);
        }
    }
    
    protected String[] getBrokersInCluster()
    {
        // A HashSet drops duplicate broker names, and the order of the returned array is not
        // defined.
        Set brokerNames = new HashSet();
        
        try
        {
        	IPlugin parent = (IPlugin)((AbstractGUIPlugin)getPlugin()).getParent().getParent();        	
	        ConfigBeanModel clusterModel = (ConfigBeanModel)parent.getModel();
	        IConfigBean clusterBean = (IConfigBean)clusterModel.getData();
	      
	        // Member attributes are read while holding the lock on the bean's config server
	        // object.
	        synchronized (clusterBean.getConfigServer())
	        {
                Object members = clusterBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);
                // ConfigHelper walks the multi-valued members attribute; each element is a member
                // config bean whose broker name is collected.
                Iterator attrItr = ConfigHelper.getAttributeIterator(members);
	            while (attrItr.hasNext())
	            {
	                IConfigBean memberBean = (IConfigBean)ConfigHelper.getNextAttribute(members, attrItr);
	                Object brokerName = memberBean.getAttribute(BrokerPlugin.BROKER_NAME);
	                // Names are stored as Object, so the final toArray into String[] requires
	                // every name to be a String, or it throws ArrayStoreException.
	                brokerNames.add(brokerName);
	            }
	        }
        }
        catch (Exception e)
        {
            // Failures are reported to the console instead of rethrown; names gathered before the
            // failure are still returned.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to getBrokersInCluster", e, false);
        }
        return (String []) ((String []) brokerNames.toArray(new String [brokerNames.size()]));
    }
    
    
    protected String[] getCertificatesInCertificateStore()
    {
        Set certificateNames = new HashSet();
        
        try
        {
            IPlugin parent = (IPlugin)((AbstractGUIPlugin)getPlugin()).getParent().getParent();         
            ConfigBeanModel clusterModel = (ConfigBeanModel)parent.getModel();
            IConfigBean clusterBean = (IConfigBean)clusterModel.getData();
          
            synchronized (clusterBean.getConfigServer())
            {
                // A null store reference means the owner has no store, and the result is an empty
                // array.
                IConfigBean certificateStoreBean = (IConfigBean)clusterBean.getAttribute(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF);

		        if (certificateStoreBean != null)
		        {
		            Object members = certificateStoreBean.getAttribute(CertificatesStorePlugin.CERTIFICATES);
	                Iterator attrItr = ConfigHelper.getAttributeIterator(members);
		            while (attrItr.hasNext())
		            {
		                // Each certificate entry is cast to String before it is added.
		                String certificate = (String) ConfigHelper.getNextAttribute(members, attrItr);
		                certificateNames.add(certificate);
		            }
		        }		
	        }
        }
        catch (Exception e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to getCertificatesInCertificateStore", e, false);
        }
        
        return (String []) ((String []) certificateNames.toArray(new String [certificateNames.size()]));
    }
    
    protected Object[] getCertificateStores()
    {
        Set cstores = new HashSet();
        
        // The parent lookup sits outside the try block, so a failure here reaches the caller
        // instead of the console.
        IPlugin parent = (IPlugin)((AbstractGUIPlugin)getPlugin()).getParent().getParent();        	
        ConfigBeanModel parentModel = (ConfigBeanModel)parent.getModel();
        IConfigBean parentBean = (IConfigBean)parentModel.getData();
        
        try
        {
	        if (parentBean.getConfigType().getName().equals("MQ_BROKER"))
	        {
	        	// A broker offers only its own referenced store. If that reference is unset, null
	        	// goes into the set and the result is a one-element array holding null.
	        	cstores.add((IConfigBean)parentBean.getAttribute(BrokerPlugin.CERTIFICATE_STORE_CONFIG_ELEMENT_REF));
	        	
	        }
	        else
	        {
	            // Any other owner queries the config server for all MQ_CERTIFICATES_STORE
	            // elements, so every store it holds is offered.
	            Query query = new Query();
	            FromElementType from = new FromElementType ("MQ_CERTIFICATES_STORE");
	            query.setFrom(from);
	            
	            for (Object bean : getPlugin().getPluginContext().getConfigContext().getConfigServer().loadConfigElements(query))
                {
                    cstores.add(bean);
                    
                }
	        }
        }
        catch (Exception e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to getCertificateStores", e, false);
        }
        
        return (Object []) (cstores.toArray(new Object [cstores.size()]));
    }
    
    /**
     * Returns the Class for the specified class name,
     * or if the class isn't found throws a NoClassDefFoundError with the
     * cause set from the ClassNotFoundException.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // initCause returns Throwable, hence the cast back to NoClassDefFoundError before
            // throwing.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
