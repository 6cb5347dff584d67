package com.bradetec.mq.gui.certificate;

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

/**
 * Two-column form that pairs each property label with a text, password, check-box or combo field.
 * Fields are looked up by the label string.
 */
public class PropEditorPanel extends JPanel
{
    /**
     * Constructor for PropEditorPanel class.
     * The first parameter allows to change the panel default title, null may be
     * used to remove the border and the title from the panel.
     * The second parameter is the most important set of info to populate the
     * panel. It is assumed to be a correct (regular) array of <code>Object</code>
     * arrays. This array has the following format:
     * <p><code>
     *   <br>property label (String)</br>
     *   <br>vector (values) (Vector)</br>
     *   <br>is-a-password (Boolean)</br>  
     *   <br>second property label (String)<br>
     *   <br>is-editable (Boolean)</br>
     *   <br>is-a-boolean (Boolean)</br>
     * </code>
     * <p>
     * The third parameter is suitable to locate a separator in the BorderLayout
     * at the corresponding specified side, where NORTH means top side and EAST
     * means right side.
     * <p>
     * The last parameters allows to include if necessary extra horizontal
     * gaps within the panel layout.
     */
    PropEditorPanel(String title, Object[][] propInfo, String separatorInfo, int[] horizontalGaps)
    {
        // propInfo rows must have at least six elements, and every Boolean slot must hold
        // Boolean.TRUE or Boolean.FALSE, because the flags are compared by identity. A Boolean
        // created with new Boolean(...) matches neither constant, and a null flag read through ==
        // is treated as the default branch.
        super(new BorderLayout(5, 5));
        // - member setup
        final int numFields = propInfo.length;
        this.expandedNumFields = 0;
        this.valueFields = new Hashtable(numFields);
        this.labelPanel = new JPanel();
        this.valuePanel = new JPanel();
        // - create individual (for given property & values) panels
        for(int i=0; i<numFields; i++)
        {
            if(horizontalGaps != null)
            {
                for(int j=0; j<horizontalGaps.length; j++)
                {
                    // A gap is inserted before field i for each matching entry in horizontalGaps,
                    // so a duplicate index adds more than one gap.
                    if(i == horizontalGaps[j])
                    {
                        // - add empty space
                        this.labelPanel.add(Box.createGlue());
                        this.valuePanel.add(Box.createGlue());
                        this.expandedNumFields++;
                    }
                }
            }
                            
            JComponent field = null;
            short type = TEXT_TYPE;
            // - add property label and appropriate component
            this.labelPanel.add(new JLabel((String)propInfo[i][0]+": "));
            // A values vector makes the field a combo box; the password and boolean flags are then
            // ignored.
            if((Vector)propInfo[i][1] != null)
            {
                type = COMBO_TYPE;
                field = new JComboBox((Vector)propInfo[i][1]);
                if((Boolean)propInfo[i][4] == Boolean.FALSE)
                {
                    field.setEnabled(false);
                }
            }
            else
            {
                if((Boolean)propInfo[i][2] == Boolean.TRUE)
                {
                    type = PASSWORD_TYPE;
                    field = new JPasswordField("", 14);
                    if ((Boolean)propInfo[i][4] == Boolean.FALSE)
                    {
                        ((JPasswordField)field).setEditable(false);
                    }                    
                }
                else
                    if ((Boolean)propInfo[i][5] == Boolean.TRUE)
                    {
                    	type = BOOLEAN_TYPE;
                        field = new JCheckBox();
                        if((Boolean)propInfo[i][4] == Boolean.FALSE)
                        {
                            field.setEnabled(false);
                        }
                    }
                    else
                    {
	                    field = new JTextField("", 14);
	                    if((Boolean)propInfo[i][4] == Boolean.FALSE)
	                    {
	                        ((JTextField)field).setEditable(false);
	                    }
                    }
            }
            this.valuePanel.add(field);
            // Keyed by the label string, so two rows with the same label leave only the later
            // field reachable, although both are still displayed.
            this.valueFields.put(propInfo[i][0], new Object[] {new Short(type), field});
            // - adjust layout
            this.expandedNumFields++;
            // - if a second property label is given add extra label & password component                
            if(propInfo[i][3] != null)
            {
                // The second label always gets a password field, whatever the row's other flags
                // say.
                JPasswordField secondPasswordField = new JPasswordField("", 14);
                this.labelPanel.add(new JLabel((String)propInfo[i][3]+": "));
                this.valuePanel.add(secondPasswordField);
                this.valueFields.put(propInfo[i][3],
                    new Object[] {new Short(PASSWORD_TYPE), secondPasswordField});
                // - adjust layout
                this.expandedNumFields++;
            }
        }
        
        // - layout setup
        this.labelPanel.setLayout(new GridLayout(this.expandedNumFields, 1));
        // The row count has to cover the gaps and second fields, so that labels and values stay
        // aligned row for row across the two grids.
        this.valuePanel.setLayout(new GridLayout(this.expandedNumFields, 1));
        // create individual border if parameter is not null
        JPanel propEditorPanel = new JPanel();
        if(title != null)
        {
            propEditorPanel.setBorder(new TitledBorder(new SoftBevelBorder(SoftBevelBorder.RAISED), title));
            Border border = propEditorPanel.getBorder();
            propEditorPanel.setBorder(new CompoundBorder(border, new EmptyBorder(5, 5, 5, 5)));
        }
        else
            propEditorPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // - borderlayout edition
        propEditorPanel.setLayout(new BorderLayout());
        propEditorPanel.add(this.labelPanel, BorderLayout.WEST);
        propEditorPanel.add(this.valuePanel, BorderLayout.CENTER);
        // - include border if requested
        if(separatorInfo != null)
            this.add(new JSeparator(), separatorInfo);
        // - include panel in interface
        this.add(propEditorPanel, BorderLayout.CENTER);
    }


    /** Returns component associated with given property.
     *
     * @param key, Object - Property associated to the desired component.
     *
     *   @return, Component - The desired component.
     */
    public JComponent getComponent(Object key)
    {
        // An unknown key makes get return null, and the indexing then throws NullPointerException.
        return (JComponent)((Object[])this.valueFields.get(key))[1];
    }

    /** Returns the current contents of specified component.
     *
     * @param key, Object - Property associated to the desired component.
     *
     *   @return, Object - Single component contents.
     */
    public Object getValue(Object key)
    {
        Object[] typeAndField = (Object[])this.valueFields.get(key);

        // An unknown key throws NullPointerException. Password fields are returned as a String,
        // and check boxes as a Boolean.
        switch(((Short)typeAndField[0]).shortValue())
        {
            case TEXT_TYPE:
                return ((JTextField)typeAndField[1]).getText();
            case PASSWORD_TYPE:
                return new String(((JPasswordField)typeAndField[1]).getPassword());
            case BOOLEAN_TYPE:
                return new Boolean(((JCheckBox)typeAndField[1]).isSelected());
            case COMBO_TYPE:
                return ((JComboBox)typeAndField[1]).getSelectedItem();
            default:
                return null;
        }
    }

    /** Sets content of the specified component.
     *
     * @param key, Object - Property associated to the desired component.
     * @param value, Object - Content of the component.
     */
    public void setProperty(Object key, Object value)
    {
        Object[] typeAndField = (Object[])this.valueFields.get(key);

        // value must match the field type: a String for text, password and combo fields, and a
        // Boolean for check boxes. Any other value throws ClassCastException.
        switch(((Short)typeAndField[0]).shortValue())
        {
            case TEXT_TYPE:
                ((JTextField)typeAndField[1]).setText((String)value);
                break;
            case PASSWORD_TYPE:
                ((JPasswordField)typeAndField[1]).setText((String)value);
                break;
            case BOOLEAN_TYPE:
                ((JCheckBox)typeAndField[1]).setSelected(((Boolean)value).booleanValue());
                break;
            case COMBO_TYPE:
                ((JComboBox)typeAndField[1]).setSelectedItem((String)value);
                break;
          default:
                break;
      }
    }


    /** Returns list of labels and current contents of the different
     * components displayed in the panel.
     *
     * @return, Hashtable - Hashtable object containing property labels and
     * components current contents.
     */
    public Hashtable getValues()
    {
        // - create the hashtable
        Hashtable propValues = new Hashtable(this.expandedNumFields);
        // - add fields names and values
        Enumeration enumeration = this.valueFields.keys();
        while(enumeration.hasMoreElements())
        {
            Object key = enumeration.nextElement();
            propValues.put(key, this.getValue(key));
        }

        return propValues;
    }

    /** Erases panel contents by cleaning up the appropriate components.
     */
    public void clearAllFields()
    {
        Object[] typeAndField;
        // - visit property fields
        Enumeration enumeration = this.valueFields.elements();
        while(enumeration.hasMoreElements())
        {
            typeAndField = (Object[])enumeration.nextElement();
            switch(((Short)typeAndField[0]).shortValue())
            {
                case TEXT_TYPE:
                    ((JTextField)typeAndField[1]).setText("");
                    break;
                case PASSWORD_TYPE:
                    ((JPasswordField)typeAndField[1]).setText("");
                    break;
                case BOOLEAN_TYPE:
                    ((JCheckBox)typeAndField[1]).setSelected(false);
                    break;
                case COMBO_TYPE:
                    ((JComboBox)typeAndField[1]).setSelectedItem(((JComboBox)typeAndField[1]).getItemAt(0));
                    break;
                default:
                    break;
            }
        }
    }

    /** Populates the panel fields with the values of the given row of the specified table.
     *
     * @param table, PropTable - Table holding the values to display.
     * @param row, int - Row of the table whose values are displayed.
     */
    public void populatePanel(PropTable table, int row)
    {
    	Object value;

    	// Cleared first, because fields whose property has no table column keep their empty value.
    	this.clearAllFields();

    	Enumeration enumeration = this.valueFields.keys();
        while(enumeration.hasMoreElements())
        {
        	Object key = enumeration.nextElement();
        	// A null value, whether from an empty cell or from a property with no column, leaves
        	// the cleared field as it is.
        	if((value = table.getValue(key, row)) != null)
        		this.setProperty(key, value);
        }
    }

    /** Sets the component associated with the specfied property key label
     * to be enabled or disabled.
     *
     * @param key, Object - Property associated to the desired component .
     * @param state, boolean - State of the component.
     */
    public void setEnabled(Object key, boolean state)
    {
        this.getComponent(key).setEnabled(state);
    }


    /** Sets the focus on the particular property requested.
     *
     * @param key, Object - Property associated to the desired component .
     */
    public void grabFocus(Object key)
    {
        this.getComponent(key).grabFocus();
    }

	// Implementación

    private static final short TEXT_TYPE = 1;
    private static final short PASSWORD_TYPE = 2;
    private static final short COMBO_TYPE = 3;
    private static final short BOOLEAN_TYPE = 4;


    /** Expanded number of total fields. Note that some property rows may
     * have two fields, therefore increasing the total fields count.
     */
    private int expandedNumFields;

    /** Hashtable to maintain the association of property fields and
     * value entry fields.
     */
    private Hashtable valueFields;


    /** Properties panel which must be available for writing.
     */
    private JPanel labelPanel;

    /** Values panel which must be available for writing.
     */
    private JPanel valuePanel;
}
