/*
 * Builds a two-column form from a property map, with a label on the left and an editing widget on
 * the right for each property, plus an extra password row where a confirm label is given. Each
 * widget is registered in valueFields under its label, together with a type tag. getValue,
 * setProperty and clearAllFields branch on that tag to read, write or reset the widget.
 * populatePanel copies one row of a PropTable into the fields, and getValues gathers every field
 * into a new Hashtable.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class PropEditorPanel extends JPanel {

    /**
     * The number of grid rows, counting glue spacers and confirm rows as well as properties; it
     * sizes both GridLayouts.
     */
    private int expandedNumFields;
	/**
	 * Maps each label to {Short type tag, component}. A duplicate label replaces the earlier
	 * entry, although both widgets stay on screen.
	 */
	private Hashtable valueFields;
	private JPanel labelPanel; 
	private JPanel valuePanel;
	
    private static final short TEXT_TYPE = 1;
	private static final short PASSWORD_TYPE = 2;
	private static final short COMBO_TYPE = 3;
	private static final short BOOLEAN_TYPE = 4;
	
	PropEditorPanel(String title, Object[][] propertyMap1, String andOrBorder, int[] groupedGlues) {

		/**
		 * propertyMap1 rows are arranged thus: {prop label/desc, vector of combo values (or null), 
		 * boolean password flag, label/desc for confirm fld (if null then there will be no confirm fld), 
		 * boolean indicating if the field is editable, boolean checkbox flag}
		 */
		
		super(new BorderLayout(5,5)); 
                
		int numProps =  propertyMap1.length;

        this.expandedNumFields = 0;	

		this.valueFields = new Hashtable(numProps);
		this.labelPanel = new JPanel();
		this.valuePanel = new JPanel();
                
		for (int i = 0; i < numProps; i++) {
			// Each index in groupedGlues adds a glue row to both panels before property i, which
			// keeps labels and values aligned. For example, 3 properties, groupedGlues {2} and a
			// confirm field on property 0 give 5 rows.
			if (groupedGlues != null) {
				for (int j = 0; j < groupedGlues.length; j++)	
					if (i == groupedGlues[j]) {
						labelPanel.add(Box.createGlue());
						valuePanel.add(Box.createGlue());
						++expandedNumFields;
					}
			}
            
            JComponent valueField = null;
            short TYPE = (short)-1;
	
			labelPanel.add(new JLabel(new StringBuffer().append((String)propertyMap1[i][0]).append(": ").toString()));
			
			// The widget type is chosen by precedence: a combo-value vector wins, then the
			// password flag, then the checkbox flag, and otherwise a text field. Flags are
			// compared by identity, so the map must hold the Boolean.TRUE and Boolean.FALSE
			// constants.
			if ((Vector)propertyMap1[i][1] != null) {
				// we have combobox struct
				TYPE = COMBO_TYPE;
				valueField = new JComboBox((Vector)propertyMap1[i][1]);
				if ((Boolean)propertyMap1[i][4] == Boolean.FALSE)
				    valueField.setEnabled(false);
			} else if ((Boolean)propertyMap1[i][2] == Boolean.TRUE) {
				// we have a password text field (& possibly confirm field)
				TYPE = PASSWORD_TYPE;
				valueField = new JPasswordField("", 14);
				if ((Boolean)propertyMap1[i][4] == Boolean.FALSE)
				    ((JPasswordField)valueField).setEditable(false);
			} else if ((Boolean)propertyMap1[i][5] == Boolean.TRUE) {
				// we have a boolean checkbox
				TYPE = BOOLEAN_TYPE;
				valueField = new JCheckBox();
				if ((Boolean)propertyMap1[i][4] == Boolean.FALSE)
				    valueField.setEnabled(false);
			} else {
				// we have a standard text field
				TYPE = TEXT_TYPE;
				valueField = new JTextField("", 14);
				if ((Boolean)propertyMap1[i][4] == Boolean.FALSE)
				    ((JTextField)valueField).setEditable(false);
			} 
			
			valuePanel.add(valueField);
			
			valueFields.put(propertyMap1[i][0],new Object[] { new Short(TYPE), valueField });

            expandedNumFields++;
			
			// A confirm row is registered under its own label as a password field, so it is read
			// separately from the main field.
			if (propertyMap1[i][3] != null) {
				/**
				 * the secondary (confirm) prop is always a password field
				 */
				valueField = new JPasswordField("", 14);
				labelPanel.add(new JLabel(new StringBuffer().append((String)propertyMap1[i][3]).append(": ").toString()));
				valuePanel.add(valueField);
		        
				valueFields.put(propertyMap1[i][3], new Object[] { new Short(PASSWORD_TYPE), valueField });
				
                expandedNumFields++;
				
			} 

		}
        
		// The layouts are set only after all rows are counted, because GridLayout needs the final
		// row count.
		labelPanel.setLayout(new GridLayout(expandedNumFields,1));
		valuePanel.setLayout(new GridLayout(expandedNumFields,1));
		
		JPanel labelValuePanel = new JPanel();
		
		// A titled, lowered bevel border gets 5 pixels of inner padding; without a title, only the
		// padding is used.
		if (title != null)  {
		    labelValuePanel.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), title));
		    Border added2 = labelValuePanel.getBorder();
		    labelValuePanel.setBorder(new CompoundBorder(added2, new EmptyBorder(5,5,5,5)));

		} else {
		    labelValuePanel.setBorder(new EmptyBorder(5,5,5,5)); 
		}
		
		labelValuePanel.setLayout(new BorderLayout());
		labelValuePanel.add(labelPanel,BorderLayout.WEST);
		labelValuePanel.add(valuePanel,BorderLayout.CENTER);
		// andOrBorder is a BorderLayout constraint that places a separator on that side of the
		// form.
		if (andOrBorder != null)
			add(new JSeparator(), andOrBorder);
		add(labelValuePanel, BorderLayout.CENTER);
	}

	public JComponent getComponent(Object propField) {
		return ((JComponent)((Object[])valueFields.get(propField))[1]);
	}
    
	public Object getValue(Object propField) {
        // The key must have been registered by the constructor; an unknown key makes structArray
        // null and the switch fails.
        Object[] structArray = (Object[])valueFields.get(propField);
        
        switch (((Short)structArray[0]).intValue()) {
			case TEXT_TYPE:
				return ((JTextField)structArray[1]).getText();
			case PASSWORD_TYPE:
				// Password text is copied out of the char array into a new String.
				return (new String(((JPasswordField)structArray[1]).getPassword()));
			case COMBO_TYPE:
				return ((JComboBox)structArray[1]).getSelectedItem();
			case BOOLEAN_TYPE:
				return new Boolean(((JCheckBox)structArray[1]).isSelected());
			default:
				return null;
		}
	}

	public void setProperty(Object propField, Object value) {
        Object[] structArray = (Object[])valueFields.get(propField);
		
		switch (((Short)structArray[0]).intValue()) {
			case TEXT_TYPE:
				((JTextField)structArray[1]).setText((String)value);
				break;
			case PASSWORD_TYPE:
				((JPasswordField)structArray[1]).setText((String)value);
				break;
			case COMBO_TYPE:
				((JComboBox)structArray[1]).setSelectedItem((String)value);
				break;
			case BOOLEAN_TYPE:
				((JCheckBox)structArray[1]).setSelected(((Boolean)value).booleanValue());
				break;
		}		
	}	
	
	// simplistic hashtable conversion;
	public Hashtable getValues() {
		
		Hashtable retValue = new Hashtable(expandedNumFields);
		Enumeration  fieldKeys = valueFields.keys();
		
		while (fieldKeys.hasMoreElements()) {
			Object key = fieldKeys.nextElement();
			retValue.put(key, getValue(key));
		}
		return retValue;
	}	

	
	public void clearAllFields() {	

		Enumeration fieldValues = valueFields.elements();
		while (fieldValues.hasMoreElements()) {
			Object[] structArray = (Object[])fieldValues.nextElement();
			
			switch (((Short)structArray[0]).intValue()) {
				case TEXT_TYPE:
					((JTextField)structArray[1]).setText("");
					break;
				case PASSWORD_TYPE:
					((JPasswordField)structArray[1]).setText("");
					break;
				case COMBO_TYPE:
					((JComboBox)structArray[1]).setSelectedItem(((JComboBox)structArray[1]).getItemAt(0));
					break;
				case BOOLEAN_TYPE:
					((JCheckBox)structArray[1]).setSelected(false);
					break;
			}
		}
	}
	
	/**
	 * This expects that the model already has the correct number of listable items
	 */
	public void populatePanel(PropTable propTable, int i) {
		// Clearing first means fields the table has no value for stay blank. PropTable.getValue
		// returns null for keys without a column, which covers the password and confirm fields.
		clearAllFields();

		Enumeration fieldKeys = valueFields.keys();
		while (fieldKeys.hasMoreElements()) {
            Object key = fieldKeys.nextElement();
		    Object val = propTable.getValue(key, i);
		    
		    if (val != null)
			    setProperty(key, val);
		}	
	}

	public void setEnabled(Object propField, boolean enabled) {
	    getComponent(propField).setEnabled(enabled);
	}
	
	public void grabFocus(Object propField) {
	    getComponent(propField).grabFocus();
	}
    
}
