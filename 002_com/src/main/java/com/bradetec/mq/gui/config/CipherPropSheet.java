/*
 * Builds and binds a broker property sheet for choosing a cipher transformation, a digest and the
 * built-in suite flag. initUI creates the single General tab and stores its checkbox, composite
 * cipher field and digest combo box in fields. initForm then binds those components to the CIPHER,
 * DIGEST and USE_SONIC_SUITE aspects through the mediator, so it must run after initUI. The
 * composite field builds an algorithm/mode/padding/key string, the converter checks that string
 * before it reaches the model, and modelEditFailed shortens the converter's messages for the
 * cipher. Toggling the checkbox writes a default cipher and digest into the model.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditFailureEvent;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

public class CipherPropSheet extends JConfigTabbedDialog {

	/**
	 * Items of the digest combo box; the two names are also the defaults written by
	 * setDefaultsInFields.
	 */
	private final static String[] OPTION_DIGEST = { "MD5", "SHA" };
	/**
	 * Algorithm choices of the composite field's cipher combo box; the longest entry, "Blowfish"
	 * (8 characters), sets that editor's column width.
	 */
	private final static String[] OPTION_CIPHER = { "DES", "DESede", "Blowfish", "AES" };
	private final static String[] OPTION_MODE   = { "CBC", "ECB", "PCBC" };
	/**
	 * Initial text of the padding field, which the user cannot edit.
	 */
	private final static String OPTION_PADDING = "PKCS5Padding";
	/**
	 * Key-size lists swapped into the key combo box when the matching algorithm is selected; the
	 * converter checks key sizes separately, e.g. it accepts any Blowfish multiple of 8 from 32 to
	 * 448, not just these five.
	 */
	private final static String[] KEY_DES = { "56" };
	private final static String[] KEY_DESede = { "112", "168" };
	private final static String[] KEY_BLOWFISH = { "32", "56", "112", "168", "448" };
	private final static String[] KEY_AES = { "128", "192", "256" };



	/**
	 * view components
	 */
	private JCipherTransformationField	m_cipher;
	private JComboBox	m_digestComboBox;
	/**
	 * Checkbox bound to USE_SONIC_SUITE; its clicks also reset cipher and digest through
	 * setDefaultsInFields.
	 */
	private JCheckBox  m_useSonicCipher;
	private JComboBox m_keyComboBox;


	/**
	 * The toString of each path is used as the ModelAspectId name, both when binding adapters and
	 * when modelEditFailed matches the failing aspect by name.
	 */
	public final static IConfigPath CIPHER_ATTR = ConfigFactory.createConfigPath("CIPHER");
	public final static IConfigPath DIGEST_ATTR = ConfigFactory.createConfigPath("DIGEST");
	public final static IConfigPath USE_SONIC_SUITE_ATTR = ConfigFactory.createConfigPath("USE_SONIC_SUITE");


    /**
	 * Constructor.
	 *
	 * @param parent the parent dialog
	 * @param parentCategoryHelpPath the attribute description
	 */
	public CipherPropSheet(BrokerPropSheet parent, IAttributeDescription parentCategoryHelpPath)
	{
		super(parent, "broker.cipher", parentCategoryHelpPath);
	}


	/**
	 * Builds the components that initForm binds, so it has to be called first.
	 */
	public void initUI() throws Exception
	{

		// add Tabbed Panels
		addTabPanel("General",				createGeneralPanel());
	}


    protected void initForm() throws Exception
    {
	    // when the Sonic Cipher Suite is set, the fields should be greyed out
        DependentFieldEditRule adapterRule = new DependentFieldEditRule(
                getMediator(),
                ModelAspectId.forName(USE_SONIC_SUITE_ATTR.toString()),
                Boolean.FALSE);

        //  - Cipher
        JCipherAspectAdapter cipherAdapter = new JCipherAspectAdapter(
            ModelAspectId.forName(CIPHER_ATTR.toString()),
            m_cipher,
            isFieldEditOnInit(CIPHER_ATTR) ? EditRule.FOR_INIT : EditRule.ALWAYS,
            new CipherTransformationFieldConverter(),
            getMediator());

		// The same dependent rule is given to the cipher and digest adapters, so both follow the
		// one USE_SONIC_SUITE aspect.
		cipherAdapter.setEditRule(adapterRule);

        //  - Digest
        ViewAspectAdapter digestAdapter = createJComboBoxAdapter(
            DIGEST_ATTR,
            m_digestComboBox,
            null);
        digestAdapter.setEditRule(adapterRule);
        digestAdapter.setEditable(true);

        //  - Use Sonic Cipher suite
        ViewAspectAdapter useSonicCipherAdapter = createJCheckBoxAdapter(
        	USE_SONIC_SUITE_ATTR,
            m_useSonicCipher,
            null);

        // reset cipher and digest to their defaults whenever the user toggles the checkbox
        m_useSonicCipher.addActionListener(new ActionListener()
        {
			// Runs when the checkbox is clicked. Loading the model may click it too, so a click
			// made while the views load is skipped and stored cipher and digest are kept.
			public void actionPerformed(ActionEvent e)
			{
				if (getMediator().isLoading())
					return;
				try {
					// Read after the click has already toggled the box, so checked is the new
					// state.
					boolean checked = m_useSonicCipher.isSelected();
					setDefaultsInFields(checked);
					} catch (Exception ex)
					{
						// Reported on the console instead of being thrown out of the Swing event
						// handler.
						MgmtConsole.getMgmtConsole().notifyMessage
						(4, "Unable to set the default values.", ex, true);
					}
				}
        });
    }


     /**
    * Creates General tab
    * @return the General tab panel
    */
    private JPanel createGeneralPanel()
    {
    	 JPartitionPanel panel = new JPartitionPanel(true, "p,p", "QoP Cipher Suite Details");

        JPartitionPanel fieldsPanel = new JPartitionPanel(false, "p,r", null);

        this.m_useSonicCipher = new JCheckBox();
        fieldsPanel.addRow("Use Sonic Cipher Suite", this.m_useSonicCipher);

        // "DES" is only the value shown until the model is loaded into the field.
        this.m_cipher = new JCipherTransformationField("DES");
        fieldsPanel.addRow("Cipher", this.m_cipher);

        this.m_digestComboBox = new JComboBox(OPTION_DIGEST);
        fieldsPanel.addRow("Digest", this.m_digestComboBox);




        // Help text styled as a wrapped, read-only label: no border, label background, word wrap.
        JTextArea keyhelp = new JTextArea("When using ciphers specified in Sun's " +
        		"JCE always use the standard names.");
        keyhelp.setBorder(null);
        keyhelp.setEditable(false);
        keyhelp.setBackground(UIManager.getColor("Label.background"));
        keyhelp.setLineWrap(true);
        keyhelp.setWrapStyleWord(true);
        // The key combo box belongs to m_cipher and is read by its getText, but it is shown in its
        // own "Key Size" row here.
        fieldsPanel.addRow("Key Size", JPartitionPanel.merge("p,r", false, 0, 0, 0, new Component[] { m_cipher.getKeyComponent() }));

         // The help text is added before the fields panel, so it appears above them.
         panel.add(keyhelp);
         panel.add(fieldsPanel);
         return JPartitionPanel.wrap(panel);
	}



   private void setDefaultsInFields(boolean useSonicCipher) throws Exception
   {
   		// The adapters are locals of initForm, so they are looked up again through the mediator by
   		// aspect id.
   		ViewAspectAdapter cipherAdapter = (ViewAspectAdapter)getMediator().getViewAspectAdapter(ModelAspectId.forName(CIPHER_ATTR.toString()));
   		ViewAspectAdapter digestAdapter = (ViewAspectAdapter)getMediator().getViewAspectAdapter(ModelAspectId.forName(DIGEST_ATTR.toString()));
   		if (!useSonicCipher)
   		{
   			// With the Sonic suite off, a full algorithm/mode/padding value is stored (AES in CBC
   			// mode, with an SHA digest); with it on, only the bare algorithm, which the converter
   			// also accepts, and the digest of the built-in suite (DES with MD5).
   			cipherAdapter.setModelAspectValue("AES/CBC/PKCS5Padding");
   		}
   		else
   		{
			cipherAdapter.setModelAspectValue("DES");
   		}
   		// MD5 goes with the built-in suite (checked) and SHA with the custom AES/CBC setting.
   		digestAdapter.setModelAspectValue(useSonicCipher ? "MD5" : "SHA");

   }

	public void modelEditFailed(ModelEditFailureEvent ev)
	{
		if (ev.getException() instanceof ViewValueConversionException) {

			ViewValueConversionException mex = (ViewValueConversionException) ev.getException();
			// Handles only conversion failures on the cipher aspect itself; every other failure
			// goes to the superclass handler.
			ViewAspectAdapter viewAspectAdapter = (ViewAspectAdapter) getMediator().getViewAspectAdapter(mex.getModelAspectId());

			if (viewAspectAdapter.getModelAspectId().getName().equals(CIPHER_ATTR.toString()))
			{
				String msg = mex.getMessage();
				// Cuts the message just before the aspect name and the two characters ahead of it;
				// for a message ending in ": CIPHER" this drops the separator and the name. When
				// the name is absent, the message is shown unchanged.
				int index = msg.indexOf(viewAspectAdapter.getModelAspectId().getName());
				if (index != -1) msg = msg.substring(0, index - 2);
				MgmtConsole.getMgmtConsole().notifyMessage(this, 3, msg, ev.getException(), true);
			}
			else
				super.modelEditFailed(ev);

		} else
			super.modelEditFailed(ev);
	}



	/**
	 * Adapts the composite cipher field to the mediator: the field's combo-box item changes and
	 * editor text changes all fire a change event, and the value read or written is the field's
	 * whole slash-joined text.
	 */
	class JCipherAspectAdapter extends ViewAspectAdapter implements ItemListener, DocumentListener
	{
		private JCipherTransformationField viewComponent;
		public JCipherAspectAdapter(ModelAspectId adapterId, JCipherTransformationField textField, EditRule editRule, ViewValueConverter converter, ModelEditMediator mediator)
		{
			super(adapterId, editRule, converter, mediator);
			setViewComponent(textField);
		}
		private void setViewComponent(JCipherTransformationField textField)
		{
			this.viewComponent = textField;
			textField.addItemListener(this);
			textField.addDocumentListener(this);
		}

		public Component getViewComponent() { return this.viewComponent; }
		/**
		 * Editability is mapped to the enabled state, so when the edit rule denies editing the
		 * whole field is greyed out rather than made read-only.
		 */
		public boolean isEditable() { return this.viewComponent.isEnabled(); }
		public void setEditable(boolean val) { if (val != this.viewComponent.isEnabled()) this.viewComponent.setEnabled(val); }
		public Object getViewAspectValue() { return this.viewComponent.getText(); }
		public String getViewAspectStringValue() { return this.viewComponent.getText(); }



		protected void setViewAspectValue(Object newViewValue) throws IllegalArgumentException
		{
			// A null model value leaves the field as it is, while a null string value (below)
			// clears every part through setText("").
			if (newViewValue == null)
				return;
			if (newViewValue instanceof String)
				this.viewComponent.setText((String)newViewValue);
			else
				throw new IllegalArgumentException("value must be a String: " + getModelAspectId());

		}
		protected void setViewAspectStringValue(String newViewStringValue) throws IllegalArgumentException
		{
			if (newViewStringValue == null)
				this.viewComponent.setText("");
			else
				this.viewComponent.setText(newViewStringValue);
		}
		/**
		 * Any item or document change in the cipher, mode or key parts notifies the mediator.
		 */
		public void itemStateChanged(ItemEvent e) { fireChangeEvent(); }
		public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
		public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
		public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }
	}

	/**
	 * Checks the slash-separated text before it is stored: algorithm, then optional mode, padding
	 * and key size. Tokens come back with their "/" delimiters, so a "/" where a value is expected
	 * means an empty segment. Example: "AES/CBC/PKCS5Padding/192" reads AES, skips "/", reads CBC,
	 * skips "/", skips PKCS5Padding, skips "/", and checks 192 against the AES sizes.
	 */
	class CipherTransformationFieldConverter implements ViewValueConverter {
		public CipherTransformationFieldConverter() {}
		public Object viewValueToModel(Object viewValue) throws ViewValueConversionException {

			if (!(viewValue instanceof String)) {
				throw new ViewValueConversionException("expected a string");
			}

			// Blank or whitespace-only text is rejected, so the cipher never reaches the model
			// empty.
			if (((String)viewValue).trim().length() == 0) {
				throw new ViewValueConversionException("Cipher is not valid");
			}

			StringTokenizer st = new StringTokenizer((String)viewValue, "/", true);
			try {
				String cipher = st.nextToken();
				// Text that starts with a slash, such as "/CBC", has no algorithm.
				if (cipher.equals("/")) {
					throw new ViewValueConversionException("Cipher is incomplete: missing algorithm component");
				}
				// Every early return accepts a shorter value unchanged, e.g. "DES" alone or
				// "AES/CBC".
				if (!st.hasMoreTokens()) {
					return viewValue;
				}
				st.nextToken();
				String mode = st.nextToken();
				// An empty mode segment, as in "AES//PKCS5Padding", is rejected.
				if (mode.equals("/")) {
					throw new ViewValueConversionException("Cipher is incorrectly formatted: mode is not defined");
				}
				if (!st.hasMoreTokens()) {
					return viewValue;
				}
				st.nextToken();
				// padding component is not validated
				st.nextToken();
				if (!st.hasMoreTokens()) {
					return viewValue;
				}
				st.nextToken();
				String key = st.nextToken();

				// DES and DESede names are compared case-sensitively, but Blowfish and AES ignore
				// case. Algorithm names not listed here pass without any key check.
				if (cipher.equals("DES")) {
					if (!key.equals("56")) {
						throw new ViewValueConversionException("DES key size must be 56");
					}
				}
				else if (cipher.equals("DESede")) {
					if (!key.equals("112") && !key.equals("168")) {
						throw new ViewValueConversionException("DESede key size must be either 112 or 168");
					}
				}
				else if (cipher.equalsIgnoreCase("Blowfish")) {
					// Non-numeric text stays -1, so it fails the range check below.
					int nkey = -1;
					try {
						 nkey = Integer.parseInt(key);
					}
					catch (NumberFormatException nex) {
						// pass
					}
					if (nkey < 32 || nkey > 448) {
						throw new ViewValueConversionException("Blowfish key size must lie in the range 32 to 448");
					}
					// Example: 40 gives (40-32)%8 = 0 and is accepted; 100 gives 68%8 = 4 and is
					// rejected.
					if ((nkey - 32) % 8 > 0) {
						throw new ViewValueConversionException("Blowfish key size must be a multiple of 8");
					}
				}
				else if (cipher.equalsIgnoreCase("AES")) {
					if (key.equals("128") || key.equals("192") || key.equals("256")) {
						// OK
					}
					else {
						throw new ViewValueConversionException("AES key size must be 128, 192 or 256");
					}
				}

				return viewValue;
			} catch (ViewValueConversionException vx) {
				// Rethrown as is, so the specific messages above are not replaced by the generic
				// one below.
				throw vx;
			}
			catch (Exception ex) {
				// Catches tokenizer failures such as the NoSuchElementException from a trailing
				// slash like "AES/".
				throw new ViewValueConversionException("Cipher is incorrectly formatted");
			}
		}
		/**
		 * Model and view hold the same String, so loading needs no conversion.
		 */
		public Object modelValueToView(Object modelValue) throws ViewValueConversionException { return modelValue; }
		public String[] getViewStringValues() { return null; }
		public boolean isViewValueToModelSupported() { return true; }
		/**
		 * Both classes are String, so both methods share the one lazily filled stringClass cache.
		 */
		public Class getModelClass() { return stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass; }
		public Class getViewClass() { return stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass; }
	}


	/**
	 * Composite editor showing cipher, mode and padding in one row, separated by "/" labels. The
	 * key combo box is not laid out here; it is exposed through getKeyComponent, but getText and
	 * setText still treat it as the fourth segment.
	 */
	class JCipherTransformationField extends JComponent {

		private JComboBox m_cipher = new JComboBox(OPTION_CIPHER);
		private JComboBox m_mode = new JComboBox(OPTION_MODE);
		private JTextField m_padding = new JTextField(OPTION_PADDING);
		private JComboBox m_key = new JComboBox();

		public JCipherTransformationField(String value) {
			setText(value);
			// Makes the combo boxes editable so typed values outside their lists are kept and
			// their editor text fields are used; this also makes the padding field editable until
			// that is undone below.
			setEditable(true);

			setLayout(new GridBagLayout());
			Insets ins_cip = new Insets(5, 0, 5, 5);
			Insets ins_pad = new Insets(5, 5, 5, 0);
			Insets ins_def = new Insets(5, 5, 5, 5);
			// Cipher sits in column 0 with no left inset; only the padding column gets extra
			// width.
			GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, ins_def, 0, 0);
			gc.insets = ins_cip;
			add(m_cipher, gc);
			gc.insets = ins_def;
			gc.gridx = 1;
			add(new JLabel("/"), gc);
			gc.gridx = 2;
			add(m_mode, gc);
			gc.gridx = 3;
			add(new JLabel("/"), gc);
			gc.gridx = 4;
			gc.weightx = 1.0;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.insets = ins_pad;
			add(m_padding, gc);
			// Must come after setEditable(true) in this constructor, which would otherwise leave
			// the padding field editable.
			m_padding.setEditable(false);

			((JTextField)m_cipher.getEditor().getEditorComponent()).setColumns(getMaxString(OPTION_CIPHER));
			((JTextField)m_mode.getEditor().getEditorComponent()).setColumns(getMaxString(OPTION_MODE));
			((JTextField)m_key.getEditor().getEditorComponent()).setDocument(new DigitDocument());
			((JTextField)m_key.getEditor().getEditorComponent()).setColumns(6);
			// Runs after the key editor's document has been replaced, so the key starts blank in
			// the digits-only document.
			m_key.setSelectedItem("");

			// Swaps in the key sizes of the newly selected algorithm. A typed algorithm that is
			// not listed leaves the current list in place.
			m_cipher.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ev) {
					if (ev.getStateChange() == ItemEvent.SELECTED) {
						// Saved before setModel replaces the selection, then restored below; the
						// key combo box is editable, so a size outside the new list is still kept.
						String key = (String)m_key.getSelectedItem();
						if (ev.getItem().equals("DES")) {
							m_key.setModel(new DefaultComboBoxModel(KEY_DES));
						}
						else if (ev.getItem().equals("DESede")) {
							m_key.setModel(new DefaultComboBoxModel(KEY_DESede));
						}
						else if (ev.getItem().equals("Blowfish")) {
							m_key.setModel(new DefaultComboBoxModel(KEY_BLOWFISH));
						}
						else if (ev.getItem().equals("AES")) {
							m_key.setModel(new DefaultComboBoxModel(KEY_AES));
						}

						m_key.setSelectedItem(key);
					}
				}
			});
		}

		public JComboBox getKeyComponent() {
			return m_key;
		}

		/**
		 * Returns the length of the longest entry, or 0 for an empty array.
		 */
		private int getMaxString(String[] arr) {
			int max = 0;
			for (int i = 0; i < arr.length; ++i) {
				if (arr[i].length() > max) {
					max = arr[i].length();
				}
			}
			return max;
		}

		/**
		 * Joins the non-blank parts with "/", keeping padding in the third segment. Example:
		 * cipher "AES", blank mode, padding "PKCS5Padding" and key "128" give
		 * "AES//PKCS5Padding/128", which the converter rejects for its missing mode.
		 */
		public String getText() {
			StringBuffer sb = new StringBuffer();

			String s_cip = (String)m_cipher.getSelectedItem();
			String s_mod = (String)m_mode.getSelectedItem();
			String s_pad = (String)m_padding.getText();
			// The key is read from the editor, so typed but uncommitted digits count.
			String s_key = ((String)m_key.getEditor().getItem()).trim();

			boolean hasValue_cip = s_cip != null && s_cip.trim().length() > 0;
			boolean hasValue_mod = s_mod != null && s_mod.trim().length() > 0;
			boolean hasValue_pad = s_pad != null && s_pad.trim().length() > 0;

			if (hasValue_cip) {
				sb.append(s_cip.trim());
			}
			if (hasValue_mod) {
				sb.append("/").append(s_mod.trim());
			}
			if (hasValue_pad && !hasValue_mod) {
				sb.append("/");
			}
			if (hasValue_pad) {
				sb.append("/").append(s_pad.trim());
			}
			if (s_key.length() > 0) {
				sb.append("/").append(s_key);
			}

			return sb.toString();
		}

		/**
		 * Clears every part first, so segments missing from value stay blank; the all-space
		 * padding counts as blank because getText trims it. value must be non-null, and the
		 * adapter passes "" in place of null.
		 */
		public void setText(String value) {
			m_cipher.setSelectedItem("");
			m_mode.setSelectedItem("");
			m_padding.setText("                        ");
			m_key.setSelectedItem("");

			StringTokenizer st = new StringTokenizer(value, "/", true);
			// mark is the 1-based segment number and advances on each "/", so "AES//PKCS5Padding"
			// puts AES in the cipher and PKCS5Padding in the padding. Text after a fourth slash is
			// ignored.
			int mark = 1;

			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("/")) {
					mark += 1;
					continue;
				}

				switch (mark) {
				case 1:
					m_cipher.setSelectedItem(token.trim());
					break;
				case 2:
					m_mode.setSelectedItem(token.trim());
					break;
				case 3:
					m_padding.setText(token.trim());
					break;
				case 4:
					m_key.setSelectedItem(token.trim());
					break;
				}
			}
		}

		/**
		 * The padding text field has no item events, so only the three combo boxes are hooked.
		 */
		public void addItemListener(ItemListener l) {
			m_cipher.addItemListener(l);
			m_mode.addItemListener(l);
			m_key.addItemListener(l);
		}

		/**
		 * Called by the adapter after construction, so the key listener attaches to the
		 * DigitDocument installed in the constructor rather than to the replaced document.
		 */
		public void addDocumentListener(DocumentListener l) {
			((JTextField)m_cipher.getEditor().getEditorComponent()).getDocument().addDocumentListener(l);
			((JTextField)m_mode.getEditor().getEditorComponent()).getDocument().addDocumentListener(l);
			((JTextField)m_key.getEditor().getEditorComponent()).getDocument().addDocumentListener(l);
		}

		/**
		 * Both getters read m_cipher alone, since each setter applies the same value to all four
		 * parts.
		 */
		public boolean isEditable() {
			return m_cipher.isEditable();
		}

		public void setEditable(boolean value) {
			m_cipher.setEditable(value);
			m_mode.setEditable(value);
			m_padding.setEditable(value);
			m_key.setEditable(value);
		}

		public boolean isEnabled() {
			return m_cipher.isEnabled();
		}

		public void setEnabled(boolean value) {
			m_cipher.setEnabled(value);
			m_mode.setEnabled(value);
			m_padding.setEnabled(value);
			m_key.setEnabled(value);
		}
	}


	// document that accepts digits only
	class DigitDocument extends PlainDocument {
		/**
		 * Drops every non-digit from the inserted text, so pasting "12a8" inserts "128"; null
		 * inserts nothing.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}

			char[] arr = str.toCharArray();
			StringBuffer sb = new StringBuffer(arr.length);
			for (int i = 0; i < arr.length; ++i) {
				if (Character.isDigit(arr[i])) {
					sb.append(arr[i]);
				}
			}

			super.insertString(offs, sb.toString(), a);
		}
	}



	/** Cached java.lang.String class. */
	static private Class stringClass;

	/** Loads a class by name, turning a missing class into an error. */
	static private Class loadClass(String className) {

		try {
			return Class.forName(className);

		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError that carries the
			// ClassNotFoundException as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}

	}	// loadClass(String):Class

}
