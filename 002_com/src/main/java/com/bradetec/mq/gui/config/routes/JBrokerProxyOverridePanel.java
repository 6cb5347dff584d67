/*
 * Panel that lets a route definition override the broker's tunneling proxy URL, user name and
 * password. Each field starts with, and is reset to, the placeholder "[Broker Defined Proxy
 * Value]". The adapters read that placeholder as an empty string and show it when the model value
 * is null. The user name and password adapters also follow the URL field, showing the placeholder
 * while the URL does. validateValues checks the allowed mixes of placeholder and blank entries.
 * initGui takes aspect ids and the edit mediator from the parent dialog.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.ConfigServiceException;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

public class JBrokerProxyOverridePanel extends JPartitionPanel
{
	/**
	 * The placeholder text is also given as each adapter's default value, and the adapter sets it
	 * as the component's name.
	 */
	private String DEFAULT_VAL = "[Broker Defined Proxy Value]";
	
	JTextField m_proxyUrl = new JTextField(DEFAULT_VAL);
	JTextField m_proxyUserName = new JTextField(DEFAULT_VAL);
	JPasswordField m_proxyPassword = new JPasswordField(DEFAULT_VAL);

	JButton m_btnReset = new JButton();
	
	JConfigDialog m_dlgParent = null;
	
	public JBrokerProxyOverridePanel(JConfigDialog dlgParent)
	{
		super("Broker Proxy Override");
		m_dlgParent = dlgParent;
	}

	public void initGui ()
	{
		// The URL uses the plain placeholder adapter; the user name and password below use the
		// dependent variant tied to the URL field.
		new JBrokerProxyFieldAdapter(
			m_dlgParent.getModelAspectId(DefinitionsPlugin.PROXY_URL),
			m_proxyUrl,
			EditRule.ALWAYS, 
			null, 
			m_dlgParent.getEditForm().getModelEditMediator(),
			DEFAULT_VAL );

        new JDependentBrokerProxyFieldAdapter(
            m_dlgParent.getModelAspectId(DefinitionsPlugin.PROXY_USER_NAME),
            m_proxyUserName,
            m_proxyUrl,
            EditRule.ALWAYS, 
            null, 
            m_dlgParent.getEditForm().getModelEditMediator(),
            DEFAULT_VAL);


        new JDependentBrokerProxyFieldAdapter(
            m_dlgParent.getModelAspectId(DefinitionsPlugin.PROXY_PASSWORD),
            m_proxyPassword,
            m_proxyUrl,
            EditRule.ALWAYS, 
            null, 
            m_dlgParent.getEditForm().getModelEditMediator(),
            DEFAULT_VAL);

		// The reset button puts the placeholder back into all three fields.
		m_btnReset.setAction(new ResetAction());

        addRow(
            m_dlgParent.getResourceLabel(DefinitionsPlugin.PROXY_URL,
                    "MQ_BROKER.BROKER_TUNNELING_PARAMETERS.TUNNELING_PROXY_URL") ,
            m_proxyUrl);
        addRow(
            m_dlgParent.getResourceLabel(DefinitionsPlugin.PROXY_USER_NAME,
                    "MQ_BROKER.BROKER_TUNNELING_PARAMETERS.PROXY_USER_NAME") ,
            m_proxyUserName);
        addRow(
            m_dlgParent.getResourceLabel(DefinitionsPlugin.PROXY_PASSWORD,
                    "MQ_BROKER.BROKER_TUNNELING_PARAMETERS.PROXY_PASSWORD") ,
            m_proxyPassword);
        // This row has a null label; an empty panel is merged ahead of the reset button with the
        // "r,p" spec.
        addRow(
			( String ) null,
			JPartitionPanel.merge("r,p", false, 0, 0, 0,
				new JComponent[] {
					new JPanel(),
					m_btnReset
				})
		);
	}

	public void validateValues() throws ModelValidationException
	{
		try
		{
			// When all three fields still show the placeholder, the broker's values apply and
			// nothing is checked.
			if( m_proxyUrl.getText().compareTo( DEFAULT_VAL ) == 0 &&
				m_proxyUserName.getText().compareTo( DEFAULT_VAL ) == 0 &&
				m_proxyPassword.getText().compareTo( DEFAULT_VAL ) == 0 )
			{
				// no need to check anything since we are set with default value
				return;
			}
			else if( m_proxyUrl.getText().compareTo( DEFAULT_VAL ) == 0 &&
					( m_proxyUserName.getText().compareTo( "" ) == 0 ||
					  m_proxyPassword.getText().compareTo( "" ) == 0 ) )
			{
				// A URL left at the placeholder with a blank user name or password is rejected.
				// For example, a URL placeholder with user "" and password "x" throws here.
				throw new ModelValidationException(new ConfigServiceException("Blank Username and Password values are only supported when the Proxy URL is overridden." ));
			}
			else if( m_proxyUrl.getText().compareTo( "" ) == 0 )
			{
				// A blank URL is rejected whatever the other fields hold, while an overridden URL
				// with a placeholder user name passes.
				throw new ModelValidationException(new ConfigServiceException("Blank Proxy URL values are not supported." ));
			}
		}
		catch( ModelValidationException me )
		{
			// Validation errors are rethrown unchanged so that only other exceptions get wrapped
			// below.
			throw me;
		}
		catch( Exception x )
		{
			throw new ModelValidationException("Unable to validate model.", x);
		}
	}

	public class JBrokerProxyFieldAdapter extends JTextFieldAdapter
	{
		String m_strDefaultValue;

		public JBrokerProxyFieldAdapter(
			ModelAspectId modelAspectId,
			JTextField textField,
			EditRule editRule,
			ViewValueConverter converter,
			ModelEditMediator modelEditMediator,
			String strDefaultValue
		)
		{
			super(modelAspectId, textField, editRule, converter, modelEditMediator);
			super.getViewComponent().setName( strDefaultValue );
			m_strDefaultValue = strDefaultValue;
		}

		public Object getViewAspectValue()
		{
			// The placeholder reads back as "", so the model never receives the placeholder text
			// itself.
			if( ((JTextField)super.getViewComponent()).getText().compareTo( m_strDefaultValue ) == 0 )
			{
				return String.valueOf( "" );
			}
			return super.getViewAspectValue();
		}

		public String getViewAspectStringValue()
		{
			if( ((JTextField)super.getViewComponent()).getText().compareTo( m_strDefaultValue ) == 0 )
			{
				return String.valueOf( "" );
			}
			return super.getViewAspectStringValue();
		}

		protected void setViewAspectValue( Object value ) throws IllegalArgumentException
        {
			// A null model value shows the placeholder instead of an empty field.
			if( value == null )
			{
				((JTextField)super.getViewComponent()).setText( m_strDefaultValue );
				return;
			}

            if( !(value instanceof String) )
            {
                // Model values that are not Strings are rejected with the aspect id in the
                // message.
                throw new IllegalArgumentException("value must be a String: " + super.getModelAspectId());
            }

            ((JTextField)super.getViewComponent()).setText( (String)value );
        }
	}
        
    public class JDependentBrokerProxyFieldAdapter extends JBrokerProxyFieldAdapter implements DocumentListener
    {
        JTextField m_viewDependentComponent;

        public JDependentBrokerProxyFieldAdapter(ModelAspectId modelAspectId, JTextField textField, 
                JTextField viewDependentComponent, EditRule editRule, ViewValueConverter converter, ModelEditMediator modelEditMediator, String strDefaultValue)
        {
            super(modelAspectId, textField, editRule, converter, modelEditMediator, strDefaultValue);

            m_viewDependentComponent = viewDependentComponent;

            // The listener watches the URL field's document. Inserts and removals only fire a
            // change event, while changedUpdate also re-applies the current view value so the
            // placeholder rule is checked again.
            m_viewDependentComponent.getDocument().addDocumentListener(new DocumentListener()
            {
				public void changedUpdate(DocumentEvent e)
                {
                    fireChangeEvent();
					setViewAspectValue(getViewAspectValue());
                }
                public void insertUpdate(DocumentEvent e)
                {
                    fireChangeEvent();
                }
                public void removeUpdate(DocumentEvent e)
                {
                    fireChangeEvent();
                }
            });
        }

        protected void setViewAspectValue( Object value ) throws IllegalArgumentException
        {
			// While the URL shows the placeholder, this field shows it too, whatever value it is
			// given.
			if( m_viewDependentComponent.getText().compareTo( m_strDefaultValue ) == 0 )
			{
				((JTextField)super.getViewComponent()).setText( m_strDefaultValue );
				return;
			}

            if( value == null || value instanceof String )
            {
				((JTextField)super.getViewComponent()).setText( (String)value );
				return;
            }
			
			throw new IllegalArgumentException("value must be a String: " + super.getModelAspectId());
        }
    }

	public class ResetAction extends BasicGuiAction
	{
		public ResetAction()
		{
			super("JPreferencesDialog.reset");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Only the view text changes here; through the adapters each placeholder reads back as
			// an empty string.
			m_proxyUrl.setText( DEFAULT_VAL );
			m_proxyUserName.setText( DEFAULT_VAL );
			m_proxyPassword.setText( DEFAULT_VAL );
		}
	}
}
