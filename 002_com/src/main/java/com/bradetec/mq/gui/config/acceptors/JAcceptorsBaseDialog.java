/*
 * A tabbed dialog for editing one acceptor. The General tab holds the name, URL, external URL and,
 * when secure types are given, an SSL checkbox. initUI builds these fields and initForm then binds
 * them to the bean's attributes, so initUI has to run first. m_secureTypes holds the plain scheme
 * at index 0 and the secure scheme at index 1. The checkbox starts out matching the URL's scheme,
 * and SecureChangeListener then keeps the SSL tab and the URL scheme in step with it. Subclasses
 * can add a panel through makeExtendedPanel and buffer-size fields through addAdditionalParameters
 * and initAdditionalParameters.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.EmptyPropagator;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JURLField;
import com.bradetec.ma.gui.util.JURLFieldConverter;
import com.bradetec.ma.gui.util.JURLFieldViewAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ModelEditFailureEvent;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.model.ModelAspectId;

public class JAcceptorsBaseDialog extends JConfigTabbedDialog
{
	/**
	 * Null means the SSL checkbox is not shown. initForm reads indices 0 and 1 without checking
	 * the length.
	 */
	String 		m_secureTypes[];
	JCheckBox 	m_secure;
	JTextField 	m_name;
	JURLField	m_url;
	JURLField	m_urlExternal;

	private JTextField m_max_con_send_buf_size;
	private JTextField m_max_con_receive_buf_size;

	public JAcceptorsBaseDialog(JMAFrame parent, String title, IAttributeDescription configAttrs, String secureTypes[])
	{
		super(parent, title, configAttrs);

		setPropagator(EmptyPropagator.getInstance());
		
		m_secureTypes = secureTypes;
	}
	
	
	public void initUI() throws Exception
	{
		addTabPanel("General", makeGeneralPanel());
	}	

	
	public void initForm() throws Exception
	{
		createJTextFieldAdapter(AcceptorsPlugin.ACCEPTOR_NAME, m_name, null);

		// The bean's current URL is read before the adapters are bound; null means a new acceptor.
		String urlScheme = (String)(((ConfigBeanModel)getModel()).getData().getAttribute(AcceptorsPlugin.ACCEPTOR_URL));
		if (urlScheme == null && m_secureTypes != null)
		{
			// A new acceptor starts with the plain scheme.
			m_url.setSchemeText(m_secureTypes[0]);
		}

		if((m_secureTypes != null) &&
		   (urlScheme != null) &&
		   (urlScheme.startsWith(m_secureTypes[1])))
		{
			// The checkbox is set before its listener is added, so this does not trigger a scheme
			// rewrite.
			m_secure.setSelected(true);
		}
		else
		{
			// disable secure tab if non ssl acceptor
			int tabId = this.getTabbedPane().indexOfTab("SSL");
			if (tabId >= 0)
			{
				this.getTabbedPane().setEnabledAt(tabId, false);
			}
		}

		// toggle the SSL tab and URL scheme with the SSL checkbox
		if(m_secureTypes != null)
		{
			m_secure.addChangeListener(new SecureChangeListener());
		}

        // The URL can be limited to editing at init when isFieldEditOnInit says so; the external
        // URL below is always editable.
        new JURLFieldViewAspectAdapter(
                ModelAspectId.forName(AcceptorsPlugin.ACCEPTOR_URL.toString()),
                m_url,
                isFieldEditOnInit(AcceptorsPlugin.ACCEPTOR_URL) ? EditRule.FOR_INIT : EditRule.ALWAYS,
                new JURLFieldConverter(true, false),
                getMediator(),
                false);  

		new JURLFieldViewAspectAdapter(
				ModelAspectId.forName(AcceptorsPlugin.ACCEPTOR_EXTERNAL_URL.toString()),
				m_urlExternal,
				EditRule.ALWAYS,
				new JURLFieldConverter(false, false),
				getMediator(),
				false);
	}

	
	private JPanel makeGeneralPanel()
	{
		JPartitionPanel panel = new JPartitionPanel(true, "p,r", null, 0 , 0 , 0);

		panel.add(makeParametersPanel());

		JPanel extendedPanel = makeExtendedPanel();
		// When makeExtendedPanel returns null, the General tab has only the parameters.
		if (extendedPanel != null)
		{
			panel.add(extendedPanel);
		}

		return panel;
	}


	/**
	 * A hook for subclasses to add a panel under the parameters; null adds nothing.
	 */
	protected JPanel makeExtendedPanel()
	{
		return null;
	}
	
	
	protected JPanel makeParametersPanel()
	{
		m_name = new JTextField();		
		m_url  = new JURLField(null, 6);
		m_urlExternal = new JURLField(null, 7);

		JPartitionPanel partition =  new JPartitionPanel("Parameters");
		partition.addRow(getResourceLabel(AcceptorsPlugin.ACCEPTOR_NAME, "acceptor.name"), m_name);
		partition.addRow(getResourceLabel(AcceptorsPlugin.ACCEPTOR_URL, "acceptor.url"), m_url);
		partition.addRow(getResourceLabel(AcceptorsPlugin.ACCEPTOR_EXTERNAL_URL, "acceptor.url.external"), m_urlExternal);
		// m_secure stays null without secure types; the code that uses it checks m_secureTypes
		// first.
		if (m_secureTypes != null)
		{
			m_secure = new JCheckBox("SSL");
			partition.addRow((JLabel)null, m_secure);
		}
		return partition;	
	}


	/**
	 * Not called here; subclasses call it on their own partition to add the two buffer-size rows
	 * in bytes.
	 */
	protected void addAdditionalParameters(JPartitionPanel partition)
	{
		m_max_con_send_buf_size = new JTextField();
    m_max_con_receive_buf_size = new JTextField();
    
		partition.addRow(getResourceLabel(AcceptorsPlugin.ACCEPTOR_MAX_CONNECTION_SEND_BUFFER_SIZE, "max.connection.send.buffer.size"), m_max_con_send_buf_size, "bytes");
    partition.addRow(getResourceLabel(AcceptorsPlugin.ACCEPTOR_MAX_CONNECTION_RCV_BUFFER_SIZE, "max.connection.receive.buffer.size"), m_max_con_receive_buf_size, "bytes");
	}

  /**
   * Skips any field that addAdditionalParameters has not created, so subclasses that lack them can
   * still call it. The values are bound as integers through IntToStringConverter.
   */
  protected void initAdditionalParameters()
  {
        if (m_max_con_send_buf_size != null)
        {
          createJTextFieldAdapter(AcceptorsPlugin.ACCEPTOR_MAX_CONNECTION_SEND_BUFFER_SIZE, m_max_con_send_buf_size, new IntToStringConverter());
        }
        if (m_max_con_receive_buf_size != null)
        {
          createJTextFieldAdapter(AcceptorsPlugin.ACCEPTOR_MAX_CONNECTION_RCV_BUFFER_SIZE, m_max_con_receive_buf_size, new IntToStringConverter());
        }
  }
  
	/**
	 * Only a conversion failure in the URL field gets its own message; every other failure goes to
	 * the base handler.
	 */
	public void modelEditFailed(ModelEditFailureEvent event)
	{
		if (event.getException() instanceof ViewValueConversionException)
		{
			ViewValueConversionException ise = (ViewValueConversionException)event.getException();
			ViewAspectAdapter vaa = getMediator().getViewAspectAdapter(ise.getModelAspectId());
			if (vaa.getModelAspectId().getName().equals(AcceptorsPlugin.ACCEPTOR_URL.toString()))
			{
				String msg = ise.getMessage();
				// Cuts off the attribute name and the two characters before it, so "bad value:
				// NAME" becomes "bad value".
				int n = msg.indexOf(vaa.getModelAspectId().getName());
				if (n != -1)
					msg = msg.substring(0, n-2);
				MgmtConsole.getMgmtConsole().notifyMessage(this, 3, msg, event.getException(), true);
			}
			else
			{
				super.modelEditFailed(event);
			}
		}
		else
		{
			super.modelEditFailed(event);
		}
	}
	
	/**
	 * Registered only when secure types are given. It keeps the SSL tab enabled only while the box
	 * is checked.
	 */
	class SecureChangeListener implements ChangeListener
	{
		public void stateChanged( ChangeEvent e)
		{
			JTabbedPane tabbedPane = getTabbedPane();
			int tabId = tabbedPane.indexOfTab("SSL");
			if (tabId >= 0)
			{
				tabbedPane.setEnabledAt(tabId, m_secure.isSelected());
			}
			// The scheme is rewritten only when exactly two types are given.
			if (m_secureTypes != null && m_secureTypes.length == 2)
			{
				String desiredScheme = m_secure.isSelected() ? m_secureTypes[1] : m_secureTypes[0];
				String coarseURL = m_url.getText();
				
				if (coarseURL.startsWith(desiredScheme + ":") == false)
				{					
					m_url.setSchemeText(desiredScheme);
				}				
			}
		}
	}	
}
