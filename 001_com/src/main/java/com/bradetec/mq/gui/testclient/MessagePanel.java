/*
 * Shows one JMS message in a three-tab Swing panel (Header, Properties, Body) and lets the user
 * edit parts of it. MessagePanel owns the message and two table models. getUI builds the inner UI,
 * which binds JTables to those models and wires the property editing controls. FieldsTableModel
 * reads and writes header fields directly on the message on every call. PropertiesTableModel works
 * on a name/value copy held in two parallel Vectors, which reaches the message only when
 * getMessageProperties calls setProperties. getMessage copies the edited correlation ID, reply-to
 * and type cells into the message; it, clearFields and the property handlers use tables that exist
 * only after getUI has run.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;

/**
 * Not a component itself: it holds the message, the flags and both models, and getUI produces the
 * panel that views them.
 */
class MessagePanel {

    //--------------------------------------------------------------------------
    // CONSTRUCTOR
    //--------------------------------------------------------------------------
    MessagePanel(TreePanel parent, MessageHelper msgHelper, 
        boolean hasUpdateableProperties, boolean isTopicSession) {

        m_parent = parent;
        // The message is taken from the helper once; repopulate later swaps it in directly, while
        // toString still asks the helper for the type name.
        message = msgHelper.getMessage();
        m_msgHelper = msgHelper;
        this.isTopicSession = isTopicSession;
        this.hasUpdateableProperties = hasUpdateableProperties;
        // Both models read through the outer message field, so they must be built after it is set;
        // PropertiesTableModel's constructor reads the message's properties at once.
        fieldsModel = new FieldsTableModel();
        propertiesModel = new PropertiesTableModel();   

    }

    //--------------------------------------------------------------------------
    // USER INTERFACE
    //--------------------------------------------------------------------------
    class UI 
        extends JPanel {

        /**
         * Fills the outer fieldsTable, propertiesTable and tabbedPane fields. The parameter
         * shadows the outer flag: it decides only whether the property edit controls appear, while
         * header-cell editability follows the outer flag.
         */
        UI(boolean hasUpdateableProperties) {

            //------------------------------------------------------------------
            // FIELDS PANEL
            //------------------------------------------------------------------

            fieldsPanel.setLayout(new BorderLayout());

            fieldsTable = new JTable(fieldsModel);
            fieldsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Ends an open cell edit when focus leaves the table, so an accepted value goes
            // through setValueAt before getMessage reads the cells.
            fieldsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

            // The header is added by hand because the table sits inside fieldsPanel rather than
            // directly in a scroll pane viewport, where JTable would place its header itself.
            fieldsPanel.add(fieldsTable.getTableHeader(), BorderLayout.NORTH);
            fieldsPanel.add(fieldsTable, BorderLayout.CENTER);

            JPanel fieldsInsetPanel = new JPanel(new BorderLayout());
            fieldsInsetPanel.setBorder(new EmptyBorder(5,5,5,5));
            JScrollPane fieldsScrollPane = new JScrollPane(fieldsPanel);
            fieldsInsetPanel.add(fieldsScrollPane, BorderLayout.CENTER);

            //------------------------------------------------------------------
            // keyboard focus navigation when use11Workarounds is set...
            //------------------------------------------------------------------

            fieldsTable.addKeyListener(new KeyAdapter() {

                // Does anything only when the use11Workarounds flag is set; Tab goes to tabSupport
                // and every other key to upDownSupport on the test client.
                public void keyPressed(KeyEvent event) {

                    // more keys may be done by adding cases here...
                    if (StaticConstants.use11Workarounds) {
                        switch(event.getKeyCode()) 
                        {
                            case KeyEvent.VK_TAB:
                                m_parent.getTestClient().tabSupport(fieldsTable, event);
                                break;

                            default:
                                // Any key other than Tab is handed to upDownSupport, not just the
                                // arrow keys.
                                m_parent.getTestClient().upDownSupport(fieldsTable, event);
                                break;
                        }
                    }
                }
            });

            //------------------------------------------------------------------
            // PROPERTIES PANEL
            //------------------------------------------------------------------

            //------------------------------------------------------------------
            // Handle changes to propertyName...
            // the destination type combo box is enabled only when the
            // selected property takes a Destination value; otherwise
            // the property type combo box is enabled...
            //------------------------------------------------------------------

            propertyName.addActionListener(new ActionListener() {

                // Runs on every name selection or committed typed name and keeps the type combo
                // and the destination combo enabled as opposites.
                public void actionPerformed(ActionEvent evt) {

                    // Index 2 is the third entry in propertyName, the destinationUndelivered name,
                    // and index 8 is "Destination" in propertyTypes, so picking that name
                    // preselects the Destination type.
                    if (propertyName.getSelectedIndex() == 2) { // premptive
                        propertyType.setSelectedIndex(8);
                    }

                    // isValidDestinationType is true only for name 2 with type 8, so that pair
                    // disables the type combo and enables the destination combo, and any other
                    // pair does the reverse. Once name 2 is chosen the type stays locked at
                    // Destination until the name changes. readonly here is the UI's own field and
                    // turns both off.
                    propertyType.setEnabled(!readonly && !isValidDestinationType());
                    destinationType.setEnabled(!readonly && isValidDestinationType());
                }
            });

            //------------------------------------------------------------------
            // Handle other buttons and fields
            //------------------------------------------------------------------

            JPanel propertiesEditPanel = null;
            // Name, value and type editors and the Set/Delete buttons exist only in this branch;
            // without it propertiesEditPanel stays null.
            if (hasUpdateableProperties) {

                propertiesEditPanel = new JPanel(new BorderLayout());  
                // GridLayout(0,1) gives one column with as many rows as are added, so the four
                // labels line up row by row with the four editors in propertiesTextPanel.
                JPanel propertiesLabelPanel = new JPanel(new GridLayout(0,1));

                propertiesLabelPanel.add(new JLabel(prAccessor.getString("Property Name: ")));
                propertiesLabelPanel.add(new JLabel(prAccessor.getString("Property Value: ")));
                propertiesLabelPanel.add(new JLabel(prAccessor.getString("Property Type: ")));
                propertiesLabelPanel.add(new JLabel(prAccessor.getString("Destination Type: ")));
                propertiesEditPanel.add(propertiesLabelPanel, BorderLayout.WEST);

                JPanel propertiesTextPanel = new JPanel(new GridLayout(0,1));

                // Editable so a user can type a name that is not in the list. The handlers read
                // the typed text through getEditor().getItem(), and a typed name equal to no entry
                // leaves getSelectedIndex at -1.
                propertyName.setEditable(true);
                // Starts with empty editor text instead of showing the first suggested name.
                propertyName.getEditor().setItem(new String(""));
                propertiesTextPanel.add(propertyName);  
                propertiesTextPanel.add(propertyValue);
                propertiesTextPanel.add(propertyType); 
                propertiesTextPanel.add(destinationType);

                propertiesEditPanel.add(propertiesTextPanel, BorderLayout.CENTER);

                JPanel propertiesButtonPanel = new JPanel(new GridLayout(0,1));

                // Mnemonics are set only when the showMnemonics flag is on.
                if (StaticConstants.showMnemonics) setButton.setMnemonic('t');
                setButton.addActionListener(new OnAddProperty());
                propertiesButtonPanel.add(setButton);
                // Glue between Set and Delete fills the middle grid row, so the buttons sit at the
                // top and bottom of the column.
                propertiesButtonPanel.add(Box.createGlue());

                if (StaticConstants.showMnemonics) deleteButton.setMnemonic('d');
                deleteButton.addActionListener(new OnRemoveProperty());
                propertiesButtonPanel.add(deleteButton);

                propertiesButtonPanel.setBorder(new EmptyBorder(0,10,0,10));

                propertiesEditPanel.add(propertiesButtonPanel, BorderLayout.EAST);
            }

            //------------------------------------------------------------------
            // PROPERTIES TABLE
            //------------------------------------------------------------------

            propertiesTable = new JTable(propertiesModel);
            // Sizes the viewport to the table as it is now, with however many rows
            // populateProperties loaded at construction.
            propertiesTable.setPreferredScrollableViewportSize(propertiesTable.getPreferredSize());

            //------------------------------------------------------------------
            // Establish selection event handler
            //------------------------------------------------------------------

            ListSelectionModel rowSM = propertiesTable.getSelectionModel();
            // Copying the selected row into the editors lets the user change a value and press Set
            // to replace that row.
            rowSM.addListSelectionListener(new OnPropertySelection());

            //------------------------------------------------------------------
            // keyboard focus navigation when use11Workarounds is set...
            //------------------------------------------------------------------

            propertiesTable.addKeyListener(new KeyAdapter() {

                // Same keyboard handling as the header table: Tab goes to tabSupport and every
                // other key to upDownSupport, and only under use11Workarounds.
                public void keyPressed(KeyEvent event) {

                    // more keys may be done by adding cases here...
                    if (StaticConstants.use11Workarounds) {
                        switch(event.getKeyCode()) 
                        {
                            case KeyEvent.VK_TAB:
                                m_parent.getTestClient().tabSupport(propertiesTable, event);
                                break;

                            default:
                                m_parent.getTestClient().upDownSupport(propertiesTable, event);
                                break;
                        }
                    }
                }
            });

            JPanel propertiesInsetPanel = new JPanel(new BorderLayout(5,5));
            propertiesInsetPanel.setBorder(new EmptyBorder(5,5,5,5));
            // Must match the earlier hasUpdateableProperties branch, because propertiesEditPanel
            // is null whenever that branch did not run.
            if (hasUpdateableProperties) {
                propertiesInsetPanel.add(propertiesEditPanel, BorderLayout.NORTH);
            }
            propertiesInsetPanel.add(new JScrollPane(propertiesTable), BorderLayout.CENTER);

            //------------------------------------------------------------------
            // give destination type combo box correct initial state
            //------------------------------------------------------------------
            destinationType.setEnabled(!readonly && isValidDestinationType());

            //------------------------------------------------------------------
            // Add everything to the main user interface
            //------------------------------------------------------------------
            tabbedPane = new JTabbedPane();
            // Tabs are added in order Header, Properties, Body; bodyInsetPanel is created empty
            // and nothing in this class puts body content into it.
            tabbedPane.add(prAccessor.getString("Header"), fieldsInsetPanel);
            tabbedPane.add(prAccessor.getString("Properties"), propertiesInsetPanel);
            tabbedPane.add(prAccessor.getString("Body"), bodyInsetPanel);

            this.setLayout(new BorderLayout());
            this.add(tabbedPane, BorderLayout.CENTER);

            //------------------------------------------------------------------
            // apply default Look and Feel to tables
            //------------------------------------------------------------------
    
            m_parent.getTestClient().applyDefaultLookAndFeel(fieldsTable);
            // Applied after both tables are fully built and placed.
            m_parent.getTestClient().applyDefaultLookAndFeel(propertiesTable);
        }


        //----------------------------------------------------------------------
        // DISABLE PROPERTY CONTROLS when readonly...
        //----------------------------------------------------------------------
        void setReadOnly(boolean readonly) {

            // Sets the UI's readonly field, which the name listener reads; MessagePanel.readonly
            // is a separate field and is not changed here.
            this.readonly = readonly;

            // properties panels should be enabled only if
            // readonly is false
            propertyName.setEnabled(!readonly);
            propertyValue.setEnabled(!readonly);
            // setReadOnly(false) enables both type combos together; the one-or-the-other rule
            // comes back on the next name selection.
            propertyType.setEnabled(!readonly);
            destinationType.setEnabled(!readonly);
            setButton.setEnabled(!readonly);
            deleteButton.setEnabled(!readonly);
        }


        //----------------------------------------------------------------------
        // Table Selection Handler
        //----------------------------------------------------------------------
        final class OnPropertySelection 
            implements ListSelectionListener {

            /**
             * Copies the first selected row's name and value into the editors; the type combo is
             * not changed to match the row.
             */
            public void valueChanged(ListSelectionEvent evt) {

                // The source is the properties table's selection model, registered in the UI
                // constructor.
                ListSelectionModel lsm = (ListSelectionModel)evt.getSource();
              
                // An empty selection, for example after a row is removed, leaves the editors
                // showing whatever they held.
                if (!lsm.isSelectionEmpty()) {
                    // The properties table keeps the default selection mode, so with several rows
                    // selected the lowest index is the one used.
                    int selectedRow = lsm.getMinSelectionIndex();
                    propertyName.getEditor().setItem(
                        propertiesModel.getValueAt(selectedRow, 0).toString());
                    // Values are shown through toString, so a Date property appears in
                    // Date.toString form; pressing Set with a type other than String must be able
                    // to parse that text.
                    propertyValue.setText(propertiesModel.getValueAt(selectedRow, 1).toString());
                }
            }
        }

        //----------------------------------------------------------------------
        // Event Handler for adding a property...
        //----------------------------------------------------------------------
        final class OnAddProperty 
            implements ActionListener {

            /**
             * Changes only the table's copy; the message receives the row when setProperties runs.
             */
            public void actionPerformed(ActionEvent evt) {

                // The type combo index picks the parse in createValue; a null result means the
                // text did not parse or the destination was not allowed.
                Object value = createValue(propertyType.getSelectedIndex(), propertyValue.getText());

                // On a failed parse nothing is added or replaced and no message is shown.
                if (value == null) return;

                // find to see if a row with this property name exists
                // if a row with property name exists, then set 
                // the row, otherwise, add a new row
                String name = (String)propertyName.getEditor().getItem();
                // Vector.indexOf matches with equals, so names are case-sensitive. Pressing Set
                // twice with name "x" leaves one "x" row holding the second value.
                int index = propertiesModel.getRowOf(name);
                
                if (index != -1) {
                    propertiesModel.setRow(index, name, value);
                } else {
                    propertiesModel.addRow(name, value);
                }
            }
        }

        //----------------------------------------------------------------------
        // Event Handler for removing a property...
        //----------------------------------------------------------------------
        final class OnRemoveProperty 
            implements ActionListener {

            /**
             * Removes only the first selected row, and only from the table's copy; the message
             * loses it when setProperties next clears and rewrites all properties.
             */
            public void actionPerformed(ActionEvent evt) {

                ListSelectionModel lsm = propertiesTable.getSelectionModel();
                if (!lsm.isSelectionEmpty()) {
                    propertiesModel.removeRow(lsm.getMinSelectionIndex());
                }
            }
        }

        /**
         * The index follows the order of propertyTypes. With index 3 ("int"), "42" gives Integer
         * 42, while "4x" throws NumberFormatException, which the outer catch turns into null.
         */
        Object createValue(int propertyTypeIndex, String newValue) {

            Object value = null;

            try {
                // propertyTypes array has matching index
                switch(propertyTypeIndex) {
                    // The Boolean constructor is true only for "true" in any case and false for
                    // any other text, so this case never yields null.
                    case 0: value = new Boolean(newValue); break;
                    // Byte accepts -128 to 127; "200" throws NumberFormatException and ends as
                    // null, and the same holds for Short, Integer and Long out of range.
                    case 1: value = new Byte(newValue); break;
                    case 2: value = new Short(newValue); break;
                    case 3: value = new Integer(newValue); break;
                    case 4: value = new Long(newValue); break;
                    case 5: value = new Float(newValue); break;
                    case 6: value = new Double(newValue); break;
                    // Text is kept as is, including an empty string.
                    case 7: value = newValue; break;

                    // A Destination needs three things: name index 2, type index 8, and the
                    // message's own class reporting the typed name as a destination property.
                    case 8: 
                        // isDestinationProperty is false for any message not of the
                        // progress.message.jclient.Message type, so those messages always take the
                        // else branch.
                        if (isValidDestinationType() && 
                            propertiesModel.isDestinationProperty(
                            (String)propertyName.getEditor().getItem())) {

                            try {
                                // Index 0 is "queue" in destinationType, and any other index is
                                // treated as a topic.
                                if (destinationType.getSelectedIndex() == 0) { // queue
                                    value = DestinationFactory.createQueue(newValue);
                                } else { // topic
                                    value = DestinationFactory.createTopic(newValue);
                                }
                            } catch (
                                NumberFormatException nfe) {
                                // Each creation failure leaves value null, so OnAddProperty
                                // changes nothing and shows no message.
                                value = null;
                            } catch (
                                IllegalArgumentException iae) {
                                value = null;
                            } catch (
                                JMSException jmse) {
                                value = null;
                            }

                        } else {

                            // Reports the refusal through the test client's exception display;
                            // value stays null, so no row is added.
                            m_parent.getTestClient().displayException(
                                new Exception("Destination is not valid for this property."));
                        }
                        break;
                }                           

            } catch (NumberFormatException nfe) {
                // Reached from the numeric wrapper constructors on text they cannot parse.
                value = null;
            }

            return value;
        }
        
        /**
         * True only for name index 2 together with type index 8. A typed name counts only if it
         * equals that list entry, since any other text gives index -1.
         */
        public boolean isValidDestinationType() {
            boolean isValidEnabled = false;
            if (propertyName.getSelectedIndex() == 2 && propertyType.getSelectedIndex() == 8) {
                isValidEnabled = true;
            }
            return isValidEnabled;
        }

        //----------------------------------------------------------------------
        // COMPONENTS
        //----------------------------------------------------------------------

        String[] propertyTypes = {"boolean", "byte", "short", "int", 
            "long", "float", "double", "String", "Destination"}; 

        /**
         * Starts editable; setReadOnly and the name listener read and write this field, not the
         * outer one.
         */
        boolean readonly = false;

        public JPanel                   bodyInsetPanel = new JPanel(new BorderLayout());
 
        JPanel                          fieldsPanel = new JPanel();
        JPanel                          propertiesPanel = new JPanel();

        /**
         * The order matters: index 2 is checked by the name listener and by
         * isValidDestinationType.
         */
        JComboBox                       propertyName = new JComboBox(
                                            new String[] 
                                                {"JMS_SonicMQ_preserveUndelivered",
                                                 "JMS_SonicMQ_notifyUndelivered",
                                                 "JMS_SonicMQ_destinationUndelivered"});
        JTextField                      propertyValue = new JTextField();
        /**
         * The order of propertyTypes must match the case numbers in createValue, which parses by
         * index.
         */
        JComboBox                       propertyType = new JComboBox(propertyTypes);
        JPanel                          bodyPanel = new JPanel();

        JButton                         setButton = new JButton(
                                            prAccessor.getString("Set"));
        JButton                         deleteButton = new JButton(
                                            prAccessor.getString("Delete"));

        /**
         * createValue treats index 0 as queue and every other index as topic.
         */
        JComboBox                       destinationType = new JComboBox(
                                            new String[] {"queue", "topic"});

    }


    //--------------------------------------------------------------------------
    // FIELDS SECTION
    //--------------------------------------------------------------------------
    final class FieldsTableModel 
        extends AbstractTableModel {

        /**
         * Ten fixed rows map one-to-one to JMS header fields. Each getValueAt reads the message
         * live, so the table always shows its current state.
         */
        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {

            // One row per header field named in getValueAt, rows 0 to 9.
            return 10;
        }

        public String getColumnName(int i) {
            switch (i) {
                case 0:
                    return prAccessor.getString("Name");
                case 1:
                    return prAccessor.getString("Value");
                default:
                    return "";
            }
        }

        public Class getColumnClass(int i) {
            return String.class;            
        }

        /**
         * Only the value column of rows 4, 5 and 7 (correlation ID, reply-to, type) can be edited.
         * These are the three cells getMessage copies back, and only when the outer
         * hasUpdateableProperties is true.
         */
        public boolean isCellEditable(int row, int col) {

            if (hasUpdateableProperties && col == 1) {
                switch (row) {
                    case 4: // JMSCorrelationID 
                        return true;

                    case 5: // JMSReplyTo
                        return true;
                        
                    case 7: // JMSType
                        return true;
                }
            }

            return false;
        }

        /**
         * Column 0 gives looked-up label text for each header and column 1 its current value from
         * the message.
         */
        public Object getValueAt(int row, int col) {

            switch(col) {
                case 0: // NAME

                    // If you change something here, then you must
                    // also update setValueAt() to set the corresponding
                    // property set on the message

                    switch(row) {
                        case 0:
                            return prAccessor.getString("JMSDestination");
                        case 1:
                            return prAccessor.getString("JMSDeliveryMode");
                        case 2:
                            return prAccessor.getString("JMSMessageID");                        
                        case 3:
                            return prAccessor.getString("JMSTimestamp");
                        case 4:
                            return prAccessor.getString("JMSCorrelationID");
                        case 5:
                            return prAccessor.getString("JMSReplyTo");
                        case 6:
                            return prAccessor.getString("JMSRedelivered");
                        case 7:
                            return prAccessor.getString("JMSType");
                        case 8:
                            return prAccessor.getString("JMSExpiration");
                        case 9:
                            return prAccessor.getString("JMSPriority");
                    }

                // Reads the message on every call; a JMSException is swallowed and the call ends
                // in the default empty string.
                case 1: // VALUE

                    // If you change something here, then you must
                    // also update setValueAt() to set the corresponding
                    // property set on the message

                     try {
                        switch(row) {
                            case 0:
                                // A Destination object is returned, and the String column class
                                // makes the default renderer show its toString.
                                return message.getJMSDestination();
                            case 1:
                                return getDeliveryMode();
                            case 2:
                                return message.getJMSMessageID();
                            case 3:
                                // The long epoch-millisecond timestamp is wrapped in a Date for
                                // display.
                                return new Date(message.getJMSTimestamp());
                            case 4:
                                return message.getJMSCorrelationID();
                            case 5:
                                return message.getJMSReplyTo();
                            case 6:
                                return String.valueOf(message.getJMSRedelivered());
                            case 7:
                                return message.getJMSType();
                            case 8:
                                // Under JMS an expiration of 0 means the message does not expire,
                                // so it is shown as the number 0 rather than as a 1970 date.
                                if (message.getJMSExpiration() != 0) {
                                    return new Date(message.getJMSExpiration());
                                } else {
                                    return new Integer(0);
                                }
                            case 9:
                                return String.valueOf(message.getJMSPriority());
                        }                  
                    } catch (JMSException jmse) {}
                    
                // Also reached from column 1 after a caught JMSException, giving an empty cell.
                default:
                    return "";
            }
        }


        /**
         * JTable calls this after an edit of rows 4, 5 or 7. Other rows are reached only by direct
         * calls such as clearFields. Editor values arrive as Strings, while rows 3 and 8 expect a
         * Date. Parse, argument and JMS exceptions are swallowed, leaving that field unchanged.
         */
        public void setValueAt(Object aValue, int row, int col) {

            // we allow the values of certain fields to be set...

            try {

                switch (col) {
                    case 1:
                        switch (row) {
                            case 0:
                                // Topic or queue follows the session kind given at construction or
                                // in repopulate, not anything typed by the user.
                                if (isTopicSession) {
                                    message.setJMSDestination(DestinationFactory.createTopic((String)aValue));
                                    return;
                                } else {
                                    message.setJMSDestination(DestinationFactory.createQueue((String)aValue));
                                    return;
                                }

                            case 1:
                                // Only the four exact names in setDeliveryMode are accepted; other
                                // text leaves the mode as it was.
                                setDeliveryMode((String)aValue);
                                return;

                            case 2:
                                message.setJMSMessageID((String)aValue);
                                return;
                            case 3:
                                message.setJMSTimestamp(((Date)aValue).getTime());
                                return;
                            case 4:
                                message.setJMSCorrelationID((String)aValue);
                                return;
                            case 5: // reply to

                                // An empty string clears reply-to to null; clearFields uses this
                                // path by passing "".
                                if (((String)aValue).length() == 0) {

                                    message.setJMSReplyTo(null);
                                    return;                  
                                }

                                // The same session-kind rule as row 0 decides between topic and
                                // queue.
                                if (isTopicSession) {
                                    message.setJMSReplyTo(DestinationFactory.createTopic((String)aValue));
                                    return;
                                } else {
                                    message.setJMSReplyTo(DestinationFactory.createQueue((String)aValue));
                                    return;
                                }

                            case 6:
                                message.setJMSRedelivered(Boolean.getBoolean((String)aValue));
                                return;
                            case 7:
                                message.setJMSType((String)aValue);
                                return;
                            case 8:
                                message.setJMSExpiration(((Date)aValue).getTime());
                                return;
                            case 9:                                     
                                // Non-numeric text throws NumberFormatException, which the outer
                                // catch swallows, so the priority stays as it was.
                                message.setJMSPriority(Integer.parseInt((String)aValue));
                                return;
                        }                
                }       
            } catch (NumberFormatException nfe) {
            } catch (IllegalArgumentException iae) {
            } catch (JMSException jmse) {
            }
        }

        // handle String representation of deliverymode...

        String getDeliveryMode() 
            throws JMSException {

            // Any delivery mode value not matched below, including plain NON_PERSISTENT, is shown
            // as NON_PERSISTENT.
            String sMode = NON_PERSISTENT; // default
            int deliveryMode = message.getJMSDeliveryMode();

            if (deliveryMode == DeliveryMode.PERSISTENT) {
                sMode = PERSISTENT;
            }

            if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) {
                sMode = NON_PERSISTENT_REPLICATED;
            }

            if (deliveryMode == DeliveryMode.DISCARDABLE) {
                sMode = DISCARDABLE;
            }

            return sMode;
        }

        void setDeliveryMode(String mode) 
            throws JMSException {

            // Names must match exactly and are case-sensitive; an unmatched name sets nothing.
            if (mode.equals(NON_PERSISTENT)) {
                message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            }

            if (mode.equals(NON_PERSISTENT_REPLICATED)) {
                message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT_REPLICATED);
            }

            if (mode.equals(PERSISTENT)) {
                message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
            }

            if (mode.equals(DISCARDABLE)) {
                message.setJMSDeliveryMode(DeliveryMode.DISCARDABLE);
            }
        }

        //----------------------------------------------------------------------
        // CLEAR FIELDS
        //----------------------------------------------------------------------
        void clearFields() {

            try {

                // Commits any open header edit through setValueAt and removes the editor before
                // the resets, so the edit cannot be written back over them afterwards.
                fieldsTable.editingStopped(new ChangeEvent(this));

                message.setJMSDeliveryMode(0);
                message.setJMSMessageID(null);
                Date now = new Date();
                // The timestamp is reset to the current time rather than to zero.
                message.setJMSTimestamp(now.getTime());
                message.setJMSCorrelationID(null);

                // Row 5, column 1 with an empty string takes setValueAt's reply-to clearing branch
                // and sets reply-to to null.
                setValueAt("", 5, 1); // 5 = replyTo, force null

                message.setJMSRedelivered(false);				
                message.setJMSExpiration(0);
                // Priority goes back to the JMS default constant.
                message.setJMSPriority(Message.DEFAULT_PRIORITY);

                // All ten rows are re-read from the message. A JMSException earlier skips the
                // remaining resets and this refresh.
                fireTableDataChanged();

            } catch (javax.jms.JMSException jmse) {
            }
        }
    }


    //--------------------------------------------------------------------------
    // PROPERTIES SECTION
    //--------------------------------------------------------------------------
    final class PropertiesTableModel 
        extends AbstractTableModel {

        /**
         * Parallel lists: index i of names and of values together form row i, and every mutator
         * changes both at the same index.
         */
        Vector  names = new Vector();
        Vector  values = new Vector();
  
        //----------------------------------------------------------------------
        // CONSTRUCTOR: Gets property name and value from message.
        //----------------------------------------------------------------------
        public PropertiesTableModel() {

            // Reads the message at once, so the outer message field must already be set when the
            // model is built.
            populateProperties();
        }

        //--------------------------------------------------------------------------
        // Fills message property table
        //--------------------------------------------------------------------------

        void populateProperties() {

            // Rebuilds the copy from the message, dropping any table edits not yet written by
            // setProperties.
            try {
                // clear all elements
                names.removeAllElements();
                values.removeAllElements();
                // Firing after the clear empties the table view even if reading the message then
                // fails; a JMSException keeps the rows loaded so far.
                fireTableDataChanged();
                
                // Each name is read as a generic object property first.
                Enumeration enumeration = message.getPropertyNames();
                while (enumeration.hasMoreElements()) {    
                    String name = (String)enumeration.nextElement();

                    Object value = message.getObjectProperty(name);

                    // For destination properties the value is replaced by the Destination object
                    // from the message's own class. The cast holds because isDestinationProperty
                    // is only true for that type.
                    if (isDestinationProperty(name)) {
                        progress.message.jclient.Message sonicMessage = 
                            (progress.message.jclient.Message)message;
                        value = sonicMessage.getDestinationProperty(name);
                    }

                    // These three properties hold epoch milliseconds as Long and are shown as
                    // Dates; setProperties() turns a Date back into the Long.
                    if (name.equals("JMS_SonicMQ_undeliveredTimestamp") ||
                        name.equals("JMS_SonicMQ_undeliveredOriginalJMSExpiration") ||
                        name.equals("JMS_SonicMQ_undeliveredOriginalJMSTimestamp")) {

                        value = new Date(((Long)value).longValue()); 
                    }

                    names.addElement(name);
                    values.addElement(value); 
                    // Fired after each row so the table grows as properties are read.
                    fireTableDataChanged();
                }
    
            } catch (JMSException jmse) {
            }         
        }

        public int getColumnCount() {

            // Columns are name, value and the value's simple class name.
            return 3;
        }

        public int getRowCount() {

            return names.size();        
        }

        public String getColumnName(int col) {

            switch (col) {
                case 0:
                    return prAccessor.getString("Name");   
                case 1:
                    return prAccessor.getString("Value"); 
                case 2:
                    return prAccessor.getString("Type"); 
                default:
                    return "";
            }
        }

        public Class getColumnClass(int col) {

            // Every column is declared as String, so the default renderer shows each value's
            // toString.
            return String.class;
        }

        public boolean isCellEditable(int row, int col) {

            // Cells cannot be edited in place; changes go through the Set and Delete buttons.
            return false;
        }

        public Object getValueAt(int row, int col) {

            try {   
                switch(col) {
                    case 0:
                        return names.elementAt(row);

                    case 1:
                        return values.elementAt(row);

                    case 2:
                        // Strips the package by taking the text after the last dot:
                        // java.lang.Integer becomes "Integer" and java.util.Date becomes "Date".
                        String fullyQualifiedClassName = values.elementAt(row).getClass().getName();
                        String className = fullyQualifiedClassName.substring(
                            fullyQualifiedClassName.lastIndexOf('.')+1);
                        return className;
                }

            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // An out-of-range row gives null instead of an exception, because Vector.elementAt
                // throws ArrayIndexOutOfBoundsException.
                return null;
            }

            // Any column other than 0, 1 or 2 also gives null.
            return null;
        }

        public void setValueAt(Object aValue, int row, int col) {

            // we dont really want people to be able to set the
            // values in the table by hand...
            return;
        }

        //--------------------------------------------------------------------------
        // Utility functions that set the properties...
        //--------------------------------------------------------------------------

        public int getRowOf(String name) {

            // Uses equals on the names and returns -1 when absent, which OnAddProperty uses to
            // choose between appending and replacing.
            return names.indexOf(name);
        }

        public void addRow(String name, Object value) {

            // Appends without checking for the name; OnAddProperty checks with getRowOf first.
            names.addElement(name);
            values.addElement(value);
            fireTableDataChanged();
        }

        public void setRow(int row, String name, Object value) {

            try {
                // A bad index throws on names before values is touched, so the two lists stay
                // aligned and the error is displayed.
                names.setElementAt(name, row);
                values.setElementAt(value, row);
                fireTableDataChanged();
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                m_parent.getTestClient().displayException(aioobe);
            }
        }

        public void removeRow(int row) {

            try {
                // removeElementAt on names throws before values changes, so a bad index leaves
                // both lists aligned.
                names.removeElementAt(row);
                values.removeElementAt(row);
                fireTableDataChanged();
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                m_parent.getTestClient().displayException(aioobe);
            }
        }

        //----------------------------------------------------------------------
        // Clear properties 
        //----------------------------------------------------------------------
        public void clearProperties() {

            try {
                // Unlike removeRow, this clears the message's properties too, not only the table's
                // copy.
                names.removeAllElements();
                values.removeAllElements();
                message.clearProperties();
                fireTableDataChanged();
            } catch (JMSException jsme) {
                m_parent.getTestClient().displayException(jsme);
            }
        }

        //----------------------------------------------------------------------
        // Apply changes made in JTable to the message
        //----------------------------------------------------------------------
        public void setProperties() {

            try {
                // Clearing first makes the message match the table exactly: deleted rows vanish
                // and rows are written in table order. A JMSException stops the loop, leaving
                // earlier rows set and later ones not written.
                message.clearProperties();

                for (int i = 0; i < names.size(); i++) {

                    // Destination values go through the message's own setDestinationProperty; the
                    // value must be a Destination or the cast fails.
                    if (isDestinationProperty(((String)names.elementAt(i)))) {
                        ((progress.message.jclient.Message)message).setDestinationProperty(
                            (String)names.elementAt(i), (Destination)values.elementAt(i));
                    } 
                    else {
                        Object propertyValue = values.elementAt(i);
                        if (propertyValue instanceof Date) {
                            // Turns any Date back into epoch milliseconds as a Long, reversing the
                            // conversion in populateProperties; a Date of 1000 ms becomes Long
                            // 1000.
                            propertyValue = new Long(((Date)propertyValue).getTime());
                        }
                        message.setObjectProperty((String)names.elementAt(i), 
                            propertyValue);
                    }
                }

            } catch (JMSException jsme) {
                m_parent.getTestClient().displayException(jsme);
            }
        }


        public boolean isDestinationProperty(String strProperty) {

            boolean bIsDestinationProperty = false;

            // Any message not of this type never has destination properties here, so its rows all
            // go through setObjectProperty.
            if (message instanceof progress.message.jclient.Message) {
                progress.message.jclient.Message sonicMessage = 
                    (progress.message.jclient.Message)message;
                bIsDestinationProperty = sonicMessage.isDestinationProperty(strProperty);
            }

            return bIsDestinationProperty;
        }
    }


    //--------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------
    protected TreePanel             m_parent = null;
    /**
     * Shared by both models and toString; repopulate replaces it, and both tables then read the
     * new message.
     */
    protected Message               message = null;            
    protected MessageHelper         m_msgHelper = null;
    protected FieldsTableModel      fieldsModel = null;
    /**
     * Stays null until getUI runs; getMessage and clearFields dereference it.
     */
    private JTable                  fieldsTable = null;
    private PropertiesTableModel    propertiesModel = null;
    private JTable                  propertiesTable = null;
    protected JTabbedPane           tabbedPane;

    /**
     * Separate from UI.readonly, which is the field setReadOnly and the name listener actually
     * use.
     */
    private boolean                 readonly = false;
    /**
     * Chooses Topic or Queue when header destination and reply-to text is turned into a
     * Destination.
     */
    private boolean                 isTopicSession = false;
    /**
     * Governs header-cell editability and whether getMessage copies header cells back; only the
     * constructor sets it.
     */
    private boolean                 hasUpdateableProperties = false;


    //----------------------------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------------------------

    JPanel getUI(boolean hasUpdateableProperties) {

        // Each call builds a new UI and repoints ui, fieldsTable, propertiesTable and tabbedPane
        // at it; the two models are shared, not rebuilt.
        ui = new UI(hasUpdateableProperties);
        return ui;        
    }

    //----------------------------------------------------------------------
    // Return session name and jmsmessageid on toString()
    //----------------------------------------------------------------------

    public String toString() {

        // Both stay empty if the message has no destination or a JMSException occurs.
        String sessionName = "";
        String messageID = "";

        try {   

            Destination destination = message.getJMSDestination();
            // Topic is tested first, so a destination that is both a Topic and a Queue shows its
            // topic name.
            if (destination instanceof Topic) {
                sessionName = ((Topic)destination).getTopicName();
            } else if (destination instanceof Queue) {
                // A Queue destination gives its queue name; with no destination the name stays empty.
                sessionName = ((Queue)destination).getQueueName();
            }
            // The ID can be null, for example after clearFields sets it to null, and string
            // concatenation then shows the text "null".
            messageID = message.getJMSMessageID();

        } catch (JMSException jmse) {}

        // The label key is the helper's type name followed by a colon, giving text shaped like
        // "<label> <destination name>: <message id>".
        return prAccessor.getString(m_msgHelper.getMessageTypeName() + ":") + 
            " " + sessionName + ": "
            + messageID;
    }

    /**
     * Returns the same message object the models edit, not a copy; properties are not written here
     * but by getMessageProperties.
     */
    Message getMessage() {

        // set object data... only the following
        // fields can be set on an outgoing message...
        // 1. correlation id
        // 2. ReplyTo 
        // 3. JMSType

        // get changes to fields panel
        if (hasUpdateableProperties) {
            try {
                Object value = null;

                // Row 4 is the correlation ID; a null cell is stored as an empty string rather
                // than null.
                value = (String)fieldsTable.getValueAt(4, 1);
                if (value == null) {
                    value = "";
                }
                message.setJMSCorrelationID((String)value);

                // Row 5 normally holds a Destination object. The empty string that getValueAt
                // returns after a JMSException is turned into null here, which clears reply-to.
                value = fieldsTable.getValueAt(5, 1);
                if (value != null) {
                    if (value.toString().length() == 0) {
                        value = null;
                    }
                }
                message.setJMSReplyTo((Destination)value);

                // Row 7 is JMSType; null becomes an empty string as for the correlation ID. A
                // JMSException skips the remaining copies.
                value = (String)fieldsTable.getValueAt(7, 1);
                if (value == null) {
                    value = "";
                }
                message.setJMSType((String)value);

            } catch (JMSException jmse) {}
        }

        return message;
    }

    //----------------------------------------------------------------------
    // Where we actually set properties on the message...
    // by accessing and setting the table model, 
    // we allow editing of the jtable...
    //----------------------------------------------------------------------
    void getMessageProperties() {
        // Writes the table's name/value copy into the message, replacing all of its existing
        // properties.
        propertiesModel.setProperties();
    }

    //----------------------------------------------------------------------
    // clear the message fields/properties
    //----------------------------------------------------------------------
    void clear() {
        // Header reset runs first and needs fieldsTable, so getUI must already have been called.
        fieldsModel.clearFields();
        propertiesModel.clearProperties();
    }

    void repopulate(Message message, boolean hasUpdateableProperties, boolean isTopicSession) {

        // The header table reads this message on its next getValueAt; the properties copy is
        // reloaded at once below.
        this.message = message;
        this.isTopicSession = isTopicSession;        
        propertiesModel.populateProperties();
    }

    //----------------------------------------------------------------------
    // user interface
    //----------------------------------------------------------------------
    protected UI                    ui = null;


    //----------------------------------------------------------------------
    // Delivery mode names
    //----------------------------------------------------------------------

    public static final String NON_PERSISTENT = "NON_PERSISTENT";
    /**
     * These names are what the header table shows for delivery mode and what setDeliveryMode
     * parses back, so they must match exactly.
     */
    public static final String NON_PERSISTENT_REPLICATED = "NON_PERSISTENT_REPLICATED";
    public static final String PERSISTENT = "PERSISTENT";
    public static final String DISCARDABLE = "DISCARDABLE";
}
