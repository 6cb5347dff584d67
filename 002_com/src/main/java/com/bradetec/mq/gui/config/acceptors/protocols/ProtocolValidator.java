/*
 * Validates a protocol edit before it is accepted. After the base checks, it copies the
 * certificate-authentication flag into the force-certificate aspect, requires a user name when
 * configured-user access is on, rejects an empty URL extension, and rejects an extension already
 * used by another protocol. The other protocols come from the list given to the constructor; each
 * entry holds a map of protocol beans that is scanned while holding the config server's monitor.
 * Every rejection is a ModelValidationException whose message states the reason.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

import java.util.Iterator;
import java.util.List;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class ProtocolValidator extends ConfigBeanValidator
{
	List			m_protocolList;
	/**
	 * The model form of an empty extension, because URLExtensionSlashConverter turns an empty
	 * field "" into "/".
	 */
	static final String EMPTY_URL = "/";
	
	public ProtocolValidator(List protocolList)
	{
		m_protocolList = protocolList;
	}
	
	public void validateModelEdit(ModelObjectAdapter adapter) throws ModelValidationException
	{
		super.validateModelEdit(adapter);

		try
		{
			//	copy CERTIFICATE_AUTHENTICATION into FORCE_CERTIFICATE
			Boolean bValue = (Boolean)(adapter.getAspectValue(ModelAspectId.forName("CERTIFICATE_AUTHENTICATION")));
			// Any exception in the copy, such as a missing aspect, is swallowed so the remaining
			// checks still run.
			adapter.setAspectValue(ModelAspectId.forName("FORCE_CERTIFICATE"), bValue);
		}
		catch (Exception e)
		{
			//	ignored
		}

//		- make sure that if the "Acceptor Configuration" checkbox is checked
//		user name is supplied - other wise do not allow dialog OK
		Boolean configured = (Boolean)(adapter.getAspectValue(ModelAspectId.forName(AcceptorsPlugin.DIRECT_AUTH_CONFIG_USER.toString())));
		if (configured.booleanValue())
		{
			String urlUser = (String)(adapter.getAspectValue(ModelAspectId.forName(AcceptorsPlugin.DIRECT_URL_USER.toString())));
			if ((urlUser == null) || (urlUser.length() == 0))
			{
				throw new ModelValidationException("User name is required when Access Control is set to use 'Acceptor Configuration'");
			}
		}
		
//		check for not empty url
		String urlExtension = (String)(adapter.getAspectValue(ModelAspectId.forName(AcceptorsPlugin.DIRECT_URL_URL.toString())));
		if (urlExtension.equals(EMPTY_URL))
		{
			throw new ModelValidationException("A required attribute is missing.");
		}
				
		//	NOT Allow the save if a protocol with same url extension already exists
		Iterator iter = m_protocolList.iterator();
		while (iter.hasNext())
		{
			ConfigBeanModel model = (ConfigBeanModel)iter.next();
			IConfigBean configBean = (IConfigBean)model.getData();
			
			IAttributeMap protocolAttributeMap = (IAttributeMap)configBean.getAttribute(AcceptorsPlugin.DIRECT_URL_MAP);
			
			synchronized (configBean.getConfigServer())
			{
				Iterator mapIter = protocolAttributeMap.keySet().iterator();
				while (mapIter.hasNext())
				{
					String key = (String)mapIter.next();
					IConfigBean protocolBean = (IConfigBean)protocolAttributeMap.getAttribute(key);
					
					//	may be null
					if (protocolBean == null)
						continue;
			
					String mapUrlExtension = (String)protocolBean.getAttribute(AcceptorsPlugin.DIRECT_URL_URL);
					
					// 	skip - it's our object
					if (protocolBean ==  ((ConfigBeanModel)adapter.getModelObject()).getData())
						continue;
					
					// The match is exact and case-sensitive: editing "/soap" while another bean in
					// a scanned map holds "/soap" fails, but "/SOAP" passes. The bean being edited
					// is skipped by identity, so saving it unchanged does not clash with itself.
					if (urlExtension != null && mapUrlExtension != null && urlExtension.equals(mapUrlExtension))
					{
						throw new ModelValidationException("A protocol with url extension (" + mapUrlExtension + ") already exists for this acceptor");
					}
				}
			}
		}
	}
}
