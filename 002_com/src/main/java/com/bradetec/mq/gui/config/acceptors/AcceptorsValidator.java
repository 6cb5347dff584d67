/*
 * Checks an edit to the acceptors bean before it is accepted. If the SSL provider attribute
 * differs from the baseline given through setSslProvider, and any acceptor in the bean's list has
 * an ssl or https URL, the user must confirm. Answering No writes the old provider back into the
 * bean and the combo box and rejects the edit. All other edits, and confirmed ones, go on to the
 * base validator. The combo box must be set before a No can be handled.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class AcceptorsValidator extends ConfigBeanValidator
{
	/**
	 * Baseline provider; while it is null the check is skipped, and this class never updates it
	 * after a confirmed change.
	 */
	private String 		m_sslProvider;
	private JComboBox 	m_providerComboBox;
	
	public void setSslProvider(String sslProvider)
	{
		this.m_sslProvider = sslProvider;
	}
	
	public void setProviderTextField(JComboBox providerComboBox)
	{
		this.m_providerComboBox = providerComboBox;
	}
	
	/*
	 * Validate the model props (non-Javadoc)
	 * 
	 * @see com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator#validateModelEdit(modelobjects.framework.model.ModelObjectAdapter)
	 */
	public void validateModelEdit(ModelObjectAdapter modelObject) throws ModelValidationException
	{
		try 
		{
			IConfigBean configBean = (IConfigBean)(((ConfigBeanModel)modelObject.getModelObject()).getData());
			
			String newSslProvider = (String)configBean.getAttribute(AcceptorsPlugin.SSL_PROVIDER);			
			IConfigServer configServer = configBean.getConfigServer();
			synchronized (configServer)
			{	
				// A null new value against a non-null baseline counts as a change, since
				// equals(null) is false.
				if (m_sslProvider != null && ! m_sslProvider.equals(newSslProvider))
				{		
					if (isSSLinAcceptorsList(configBean))
					{						
						int result = MgmtConsole.getMgmtConsole().showConfirmDialog(
							"Are you sure you want to change the SSL provider? " +
							"Changing the provider might invalidate the ciphers selected in your " +
							"individual SSL acceptors. Do you want to proceed?", 								
							"Acceptor parameters", JOptionPane.QUESTION_MESSAGE, 
							JOptionPane.YES_NO_OPTION);						
						
						// Only an explicit No rejects the edit; any other result from the dialog
						// lets it proceed.
						if (result == JOptionPane.NO_OPTION)
						{
							try
							{
								configBean.setAttribute(AcceptorsPlugin.SSL_PROVIDER, m_sslProvider);					
								m_providerComboBox.setSelectedItem(m_sslProvider);
							}
							catch (ConfigServiceException e)
							{
								throw new ModelValidationException("Could not revert provider value", e);
							}
							throw new ModelValidationException("Ssl provider not changed");
						}		
					}
				}
			}			
		}
		catch (ModelValidationException e)
		{
			// Rethrown as it is so that the generic catch below doesn't wrap a rejection.
			throw e;
		}
		catch (Exception e)
		{
			throw new ModelValidationException("Validation of acceptors failed " + e.getMessage(), e);
		}

		// Reached only when the provider check passed or was skipped.
		super.validateModelEdit(modelObject);
	}	

	private boolean isSSLinAcceptorsList(IConfigBean configBean) throws ConfigServiceException
	{
		Object attrValue = configBean.getAttribute(AcceptorsPlugin.ACCEPTORS);
		for (Iterator i = ConfigHelper.getAttributeIterator(attrValue); i.hasNext();)
		{
			IConfigBean acceptor = (IConfigBean) ConfigHelper.getNextAttribute(attrValue, i);
			String url = (String)acceptor.getAttribute(AcceptorsPlugin.ACCEPTOR_URL);
			if (url != null && (url.startsWith("ssl") || url.startsWith("https")))
				return true;
		}		
		return false;
	}		
}
