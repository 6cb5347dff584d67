/*
 * Configuration dialog that edits one routing definition on three tabs: general parameters,
 * connection settings with an editable list of connection URLs, and proxy overrides. initUI builds
 * the panels and must run before initForm, because initForm binds model aspects to components that
 * initUI creates, such as the URL table and the proxy panel. Most fields bind through generic
 * adapters from the superclass. Two local adapters handle the special cases: the URL table, which
 * the model stores as one comma-joined string, and the user name, which a checkbox can replace
 * with a fixed marker value. URL rows are added and edited through a small modal dialog over a
 * ConnectionUrlModel, and a local validator checks that the node name is unique when a definition
 * is created.
 */
package com.bradetec.mq.gui.config.routes;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.DomainComboBoxAdapter;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

public class JSonicBaseDialog extends JAbstractDefinitionDialog
{
    /**
     * Fixed user name written into the user field when the certificate checkbox is selected;
     * loading this exact value back selects the checkbox and disables the user and password
     * controls.
     */
    private static String           AUTHENTICATED_USER = "AUTHENTICATED";
    
    // Components
    JTextField                      m_routeName = new JTextField();
    /**
     * Same component that initGenericPanelAdapters hands to UserFieldAdapter; enableFields reaches
     * it through the outer instance because the adapter's own field of the same name shadows it.
     */
    JTextField                      m_user = new JTextField();
    /**
     * Switches between a typed user name and the AUTHENTICATED_USER marker; UserFieldAdapter
     * attaches its listener.
     */
    JCheckBox                       m_useCertificate = new JCheckBox();
    JTextField                      m_routeAcceptor = new JTextField();
    /**
     * Bound through JPasswordButtonViewAspectAdapter and disabled together with the user field
     * while the checkbox is selected.
     */
    JButton                         m_password = new JButton();
    JCheckBox                       m_loadBalancing = new JCheckBox();
    JCheckBox                       m_sequential = new JCheckBox();
    JTextField                      m_timeout = new JTextField();
    JTextField                      m_subExpiration = new JTextField();
    JCheckBox                       m_advertise = new JCheckBox();
    JCheckBox                       m_staticRouting = new JCheckBox();
    JCheckBox                       m_propagateJMSXUSerid = new JCheckBox();
    /**
     * Null until initUI runs; initURLPanelAdapters later calls its initGui, so that order is
     * required.
     */
    JBrokerProxyOverridePanel       m_panelProxyOverrides = null;
    /**
     * Created in makeConnectionURLPanel; each row model is a single URL String.
     */
    JRowTable                       m_urlTable;
    /**
     * Heading above the URL list; setViewAspectValue colors it red when the model has no URL value
     * and black when it has one.
     */
    JLabel                          m_label;
    
    // constructor
    
    public JSonicBaseDialog(JMAFrame frame, IAttributeDescription attrDesc)
    {
        // The validator is installed right after construction, so creating a definition runs the
        // node-name uniqueness check in LocalConfigBeanValidator.
        super(frame, "broker.definitions", attrDesc);
        // set the validator
        setValidator(new LocalConfigBeanValidator());
    }
    
    //
    // abstract implementation
    //
    public void initUI() throws Exception
    {
        // root ui
        setTitle(super.getTitle() + " - Dynamic Routing");
        
        // Instantiate special combo panels
        m_panelProxyOverrides = new JBrokerProxyOverridePanel(this);
        
        // Only the General panel is wrapped here, because makeConnectionPanel already returns a
        // JPartitionPanel and makeAdvancedPanel wraps the proxy panel itself.
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("Connection", makeConnectionPanel());
        addTabPanel("Advanced", makeAdvancedPanel());
    }
    
    /**
     * Relies on initUI having run: the URL adapter needs m_urlTable and initURLPanelAdapters needs
     * m_panelProxyOverrides, and both are created there.
     */
    public void initForm() throws Exception
    {
        initGenericPanelAdapters();
        initURLPanelAdapters();
    }
    
    //
    // overrides
    //
    protected void maCleanup()
    {
        super.maCleanup();
        
        // m_urlTable stays null if initUI never reached makeConnectionURLPanel, so the cleanup is
        // guarded.
        if(m_urlTable != null )
            m_urlTable.cleanup();
    }
    
    //
    // factory
    //
    private JPanel makeGeneralPanel()
    {
        JPartitionPanel panel = new JPartitionPanel("Parameters");
        
        String secondsUnit = getResourceUnit("seconds");
        String hoursUnit = getResourceUnit("hours");
        
        // Rows appear top to bottom in the order added; each label comes from the resource key
        // paired with its attribute.
        panel.addRow(getResourceLabel(DefinitionsPlugin.NODE_NAME, "definition.nodename"), m_routeName);
        panel.addRow(getResourceLabel(DefinitionsPlugin.IDLE_TIMEOUT, "definition.timeout"), m_timeout, secondsUnit);
        panel.addRow(getResourceLabel(DefinitionsPlugin.GLOBAL_SUBSCRIPTION_EXPIRATION, "definition.sub_expiration"), m_subExpiration, hoursUnit);
        panel.addRow(getResourceLabel(DefinitionsPlugin.ROUTING_ACCEPTOR, "definition.routing_acceptor"), m_routeAcceptor);
        panel.addRow(getResourceLabel(DefinitionsPlugin.ADVERTISE, "definition.advertise"), m_advertise);
        
        panel.addRow(getResourceLabel(DefinitionsPlugin.STATIC_ROUTING, "definition.staticrouting"), m_staticRouting);
        
        panel.addRow(getResourceLabel(DefinitionsPlugin.PROPAGATE_JMSXUSERID, "definition.propagatejmsxuserid"), m_propagateJMSXUSerid);
        

        return panel;
    }

    private JPanel makeConnectionPanel() throws Exception
    {
        JPartitionPanel panel = new JPartitionPanel(true, "p,r", null );
        
        // add top: connection params
        panel.add(makeConnectionParametersPanel());
        // add bottom: url list
        panel.add(makeConnectionURLPanel());
        
        return panel;
    }
    
    private JPanel makeAdvancedPanel() throws Exception
    {
        return JPartitionPanel.wrap(m_panelProxyOverrides);
    }
    
    // 
    // helpers
    //
    private JPanel makeConnectionParametersPanel() throws Exception
    {
        JPartitionPanel panel = new JPartitionPanel("Parameters");
        
        // User use certificate row
        // Show this label in bold italic when the user name's value source is 0.
        int src = getAttributeValueSource( DefinitionsPlugin.USER_NAME ); 
        // The label gets a null attribute because the checkbox has no model attribute of its own;
        // UserFieldAdapter derives the checkbox state from the user name value.
        JLabel userCALabel = getResourceLabel(null, "definition.user_ca");
        if(src == 0)
            userCALabel.setFont(userCALabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
        
        panel.addRow( userCALabel, m_useCertificate );
        
        panel.addRow(getResourceLabel(DefinitionsPlugin.USER_NAME, "definition.user"), m_user);

        // Unlabelled row: the password button is merged with a leading empty JPanel into a single
        // component.
        panel.addRow(
            (String)null, 
            JPartitionPanel.merge("r,p", false, 0, 0, 0, new JComponent[]{new JPanel(), m_password})
        );
        
        panel.addRow(getResourceLabel(DefinitionsPlugin.LOAD_BALANCING, "definition.loadbalancing"), m_loadBalancing);
        
        panel.addRow(getResourceLabel(DefinitionsPlugin.SEQUENTIAL, "definition.sequential"), m_sequential);
        
        // Add broker selection control
        JLabel label = getResourceLabel(DefinitionsPlugin.BROKER, "definition.broker");
        
        // m_outboundBroker is not declared in this class. Outside a cluster, both it and its label
        // are disabled, matching the NEVER edit rule its adapter gets in initGenericPanelAdapters.
        if( !isCluster() )
        {
            m_outboundBroker.setEnabled( false );
            label.setEnabled( false );
        }
            
        panel.addRow(label, m_outboundBroker);
        
        return panel;
    }
    
    private JPanel makeConnectionURLPanel()
    {
        JPartitionPanel panel = new JPartitionPanel(true, "p,r", "", 0, 0, 0);
        
        // The leading asterisk is part of the label text; only the label's color changes with the
        // model value.
        m_label = new JLabel("*Connection URL's:");
        
        JPartitionPanel listPanel = new JPartitionPanel(false, "r,p", null);
        
        TableColumn[] columns = 
        { 
            new URLTableColumn(0, "URL", 100)
        };
        
        // set table
        m_urlTable = new JRowTable(columns, getClass().getName());
        ExtendedJScrollPane panelScroll = new ExtendedJScrollPane(m_urlTable);
        // The viewport is sized to the URL column's preferred width (100) and three row heights.
        // For example, a 16-pixel row height gives a 100 by 48 viewport, and longer lists scroll.
        m_urlTable.setPreferredScrollableViewportSize(
            new Dimension(
                columns[0].getPreferredWidth(), 
                m_urlTable.getRowHeight() * 3
            )
        ); 
        
        listPanel.add(panelScroll);
        
        // make buttonpanel
        JRowTableButtonPanel buttonPanel = new JRowTableButtonPanel(m_urlTable);
        // add actions
        buttonPanel.setAddAction(new AddAction());
        buttonPanel.setEditAction(new EditAction());
        // The remove action wraps the button panel's existing remove action rather than adding
        // local logic, so removal behavior comes from JRowTableButtonPanel.
        buttonPanel.setRemoveAction(new RemoveAction(buttonPanel.getRemoveAction()));
        
        // assemble
        listPanel.add(buttonPanel);
        panel.add(m_label);
        panel.add(listPanel);
        
        return panel;
    }

    //
    // initialization
    //
    private void initGenericPanelAdapters() throws Exception
    {
        // The node name is editable only at creation (FOR_INIT) and goes through
        // ValidNameFromTextFieldConverter with argument 9.
        new JTextFieldAdapter(
            getModelAspectId(DefinitionsPlugin.NODE_NAME), 
            m_routeName,
            EditRule.FOR_INIT, 
            new ValidNameFromTextFieldConverter(9),
            getEditForm().getModelEditMediator()
        );
        
        // Broker selection is writable only for clusters, the same test
        // makeConnectionParametersPanel uses to disable the combo box.
        new DomainComboBoxAdapter(
            getModelAspectId(DefinitionsPlugin.BROKER), 
            m_outboundBroker, 
            isCluster()? EditRule.ALWAYS : EditRule.NEVER,
            new MembersConverter(),
            getEditForm().getModelEditMediator()
        );
        
        // The user name is FOR_INIT when isFieldEditOnInit says so and editable otherwise. The
        // adapter is not stored, but it stays reachable through the item and document listeners it
        // registers.
        new UserFieldAdapter(
            m_user,
            m_useCertificate,
            getModelAspectId(DefinitionsPlugin.USER_NAME), 
            isFieldEditOnInit(DefinitionsPlugin.USER_NAME)? EditRule.FOR_INIT : EditRule.ALWAYS,
            getEditForm().getModelEditMediator()         
        );
      
        // The password aspect is bound with getMediator(), while the adapters above use the edit
        // form's mediator.
        new JPasswordButtonViewAspectAdapter(
            ModelAspectId.forName(DefinitionsPlugin.USER_PASSWORD.toString()),
            m_password,
            EditRule.ALWAYS,
            null,
            getMediator(),
            false 
        );
        
        // Timeout uses an int converter and subscription expiration a long one; the acceptor text
        // and the check boxes need no converter.
        createJCheckBoxAdapter(DefinitionsPlugin.LOAD_BALANCING, m_loadBalancing, null);
        createJCheckBoxAdapter(DefinitionsPlugin.SEQUENTIAL, m_sequential, null);
        createJTextFieldAdapter(DefinitionsPlugin.IDLE_TIMEOUT, m_timeout, new IntToStringConverter());
        createJTextFieldAdapter(DefinitionsPlugin.GLOBAL_SUBSCRIPTION_EXPIRATION, m_subExpiration, new LongToStringConverter());
        createJTextFieldAdapter(DefinitionsPlugin.ROUTING_ACCEPTOR, m_routeAcceptor, null);
        createJCheckBoxAdapter(DefinitionsPlugin.ADVERTISE, m_advertise, null);
    
        createJCheckBoxAdapter(DefinitionsPlugin.STATIC_ROUTING, m_staticRouting, null );
        
        createJCheckBoxAdapter(DefinitionsPlugin.PROPAGATE_JMSXUSERID, m_propagateJMSXUSerid, null);
    }
    
    private void initURLPanelAdapters()
    {
        // url list
        ModelAspectId id = ModelAspectId.forName(DefinitionsPlugin.URLS.toString());

        // The URL list is stored as one comma-delimited string aspect. The adapter listens to the
        // table model, so row changes are reported back as changes of that string.
        new DelimitedStringTableViewAspectAdapter(
            id,
            m_urlTable, 
            isFieldEditOnInit(DefinitionsPlugin.URLS)? EditRule.FOR_INIT : EditRule.ALWAYS,            
            getMediator()
        );
        
        // init lists
        m_panelProxyOverrides.initGui();
    }
    
    // 
    // local helper classes
    //
    class EditAction extends BasicGuiAction
    {
        public EditAction()
        {
            super("broker.definitions.dra.url.edit");
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            // Expects at least one selected row; only the first selected row is edited, even when
            // several are selected.
            int iRow = m_urlTable.getSelectedRows()[0];
            
            IModelTableModel tm = (IModelTableModel)m_urlTable.getModel();
            String oldUrl = (String)tm.getRowModel(iRow);
            // The dialog edits a separate ConnectionUrlModel, and the table changes only after the
            // checks below pass.
            ConnectionUrlModel urlModel = new ConnectionUrlModel(oldUrl);

            ConnectionUrlDialog dlg = new ConnectionUrlDialog(JSonicBaseDialog.this, "broker.definitions.dra.url.edit");
            try
            {
                dlg.editInstance(JSonicBaseDialog.this.getPlugin(), urlModel, false);
                dlg.setVisible(true);
            }
            catch(Exception ex)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                    "Failed to edit group attribute",
                    ex,
                    false
                );
            }
            
            // Changes are applied only when the dialog closes with command 0; any other close
            // leaves the row untouched.
            if(dlg.getCloseCommand() == 0)
            {
                String newUrl = urlModel.getUrl();
                
                // lengths
                if(newUrl.length() == 0)
                    return;
                
                // same value
                if(tm.getRowModel(iRow).equals(newUrl))
                    return;

                // existance
                int exIdx = tm.findCell(0, 0, newUrl);

                // A match at a different row means the edit would duplicate an entry, so the edit
                // is refused with a beep and nothing changes.
                if(exIdx != -1 && exIdx != iRow)
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }

                // commit
                tm.getContents().set(iRow, newUrl);
                ((AbstractTableModel)tm).fireTableRowsUpdated(iRow, iRow);
            }
        }
    }
    
    /**
     * Adds no behavior of its own; it passes the panel's default remove action to BasicGuiAction
     * under this dialog's resource key.
     */
    class RemoveAction extends BasicGuiAction
    {
        public RemoveAction(Action action)
        {
            super("broker.definitions.dra.url.remove", action);
        }
    }
    
    class AddAction extends BasicGuiAction
    {
        public AddAction()
        {
            super("broker.definitions.dra.url.add");
        }
        
        public void actionPerformed(ActionEvent evt)
        {   
            ConnectionUrlDialog dlg = new ConnectionUrlDialog(JSonicBaseDialog.this, "broker.definitions.dra.url.add");
            
            IModelTableModel tm = (IModelTableModel)m_urlTable.getModel();
            ConnectionUrlModel urlModel = new ConnectionUrlModel();
            
            try
            {
                // Passes true here, where EditAction passes false for an existing row.
                dlg.editInstance(JSonicBaseDialog.this.getPlugin(), urlModel, true);
                dlg.setVisible(true);

                if(dlg.getCloseCommand() == 0)
                {
                    String url = urlModel.getUrl();
                    
                    // Blank entries and URLs already in the table are dropped silently, without
                    // the beep EditAction uses. For example, with "a" listed, adding " a " trims
                    // to "a", is found, and is not inserted.
                    if(url.length() > 0)
                    {
                        if(tm.findCell(0, 0, url) == -1)
                        {
                            // New URLs go to the end of the table. The row is then looked up again
                            // so it can be selected; findCell returns -1 when the URL is absent.
                            tm.insertRow(url, m_urlTable.getRowCount());
                            int iRow = tm.findCell(0, 0, url);
                            
                            if(iRow != -1)
                                m_urlTable.getSelectionModel().setSelectionInterval(iRow, iRow);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                    "Failed in to add connection url",
                    ex,
                    false
                );
            }
        }
    }
    
    /**
     * Bridges the URL table and a single comma-delimited string aspect: reading joins the rows,
     * writing splits the string back into rows, and table model events report edits.
     */
    class DelimitedStringTableViewAspectAdapter extends ViewAspectAdapter implements TableModelListener
    {
        private JRowTable m_table;
        private boolean m_editable;
        private PropertyChangeSupport           m_pcSupport;

        public DelimitedStringTableViewAspectAdapter(ModelAspectId id, JRowTable table, ModelEditMediator mediator)
        {
            this(id, table, EditRule.ALWAYS, mediator);
        }
        
        public DelimitedStringTableViewAspectAdapter(ModelAspectId id, JRowTable table, EditRule editRule, ModelEditMediator mediator)
        {            
            super(id, editRule, null, mediator);
            m_table = table;
            m_pcSupport = new PropertyChangeSupport(this);
            // Registering on the table model here means row inserts, updates and clears reach
            // tableChanged.
            m_table.getModel().addTableModelListener(this);
        }
        
        public Component getViewComponent()
        {
            return m_table;
        }
        
        public boolean isEditable()
        {
            return m_editable;
        }
        
        /**
         * Only the stored flag and the "editable" property event change; the table itself is not
         * touched.
         */
        public void setEditable(boolean flag)
        {
            boolean oldFlag = m_editable;
            m_editable = flag;
            
            if(flag != oldFlag)
            {
                m_pcSupport.firePropertyChange("editable", oldFlag, flag);
            }
        }

        /**
         * Rows are joined with commas and no spaces, so rows "a" and "b" give "a,b". An empty
         * table gives an empty string, never null.
         */
        public Object getViewAspectValue()
        {
            IModelTableModel tm = (IModelTableModel)m_table.getModel();
            StringBuffer temp = new StringBuffer();
            
            for(int i =0; i < tm.getRowCount(); i++)
            {
                if(i > 0)
                    temp.append(",");
                
                String o = (String)tm.getRowModel(i);
                temp.append(o);
            }
            
            return temp.toString();
        }

        public String getViewAspectStringValue()
        {
            return getViewAspectValue().toString();
        }

        /**
         * A null value clears the table and turns the URL label red. A String is tokenized on
         * commas, and each token becomes a row in order. Any other type is rejected.
         */
        protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
        {
            IModelTableModel tm = (IModelTableModel)m_table.getModel();
            String value;
            
            if(newValue == null)
            {
                tm.clear();
                m_label.setForeground(Color.RED);
            }
            else if(newValue instanceof String)
            {
                value = (String)newValue;
                // StringTokenizer skips empty tokens, so "a,,b" yields two rows, "a" and "b", and
                // a value with no tokens leaves the table empty.
                StringTokenizer st = new StringTokenizer(value, ",");
                int iRow;
                
                tm.clear();
                m_label.setForeground(Color.BLACK);
                
                while(st.hasMoreTokens())
                {
                    iRow = tm.getRowCount();
                    tm.insertRow(st.nextToken(), iRow);
                }
            }
            else
                throw new IllegalArgumentException("Expecting a String!");
        }

        protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
        {
            setViewAspectValue(newValue);
        }

        public void tableChanged(TableModelEvent e)
        {
            // ignore events that carry no row or column information
            if ( e.getFirstRow() == -1 && e.getLastRow() == -1 && e.getColumn() == -1 )
                return;

            // Any event that names a row or column is reported as a change of the whole delimited
            // value through fireChangeEvent.
            fireChangeEvent();
        }
        
        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            m_pcSupport.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            m_pcSupport.removePropertyChangeListener(listener);
        }
    }
    
    /**
     * Single column whose value is the row object itself, since each row is a URL String.
     * setColumnValue ignores edits, so a URL changes only when EditAction replaces the row.
     */
    public class URLTableColumn extends RowTableColumn
    {
        public URLTableColumn(int logicalColumn, String columnName, int preferredWidth)
        {
            super(logicalColumn, columnName, preferredWidth);
        }

        public Object getColumnValue(Object row)
        {
            return (String)row;
        }

        public void setColumnValue(Object row, Object newValue)
        {
            // do nothing
        }                     
    }

    //
    // Connection Url Model
    //
    public class ConnectionUrlModel
    {
        /**
         * Holds the raw text; trimming happens only on read, in getUrl.
         */
        private String m_url;
        
        /**
         * A new model starts with an empty string, so getUrl returns "" for it and AddAction's
         * length check drops it.
         */
        public ConnectionUrlModel()
        {
            this("");
        }
        
        public ConnectionUrlModel(String url)
        {
            setUrl(url);
        }
        
        public void setUrl(String url)
        {
            m_url = url;
        }
        
        public String getUrl()
        {
            return m_url.trim();
        }
    }
    
    //
    // connection url editing dialog
    //    
    class ConnectionUrlDialog extends JPropSheetDialog
    {
        private JTextField m_url;
        
        /**
         * Built over ConnectionUrlModel; the single text field is created here and bound later in
         * initForm.
         */
        public ConnectionUrlDialog(JMADialog parent, String dialogResName)
        {
            super(parent, dialogResName, ConnectionUrlModel.class);
            m_url = new JTextField();
            setResizable(false);
        }

        public void initForm()
        {
            // The aspect name "url" matches the getUrl/setUrl pair of ConnectionUrlModel, the
            // model class given to the constructor.
            new JTextFieldAdapter(
                ModelAspectId.forName("url"),
                m_url,
                EditRule.ALWAYS,
                null,
                getMediator()
            );
        }

        public void initUI()
        {
            getContentPane().add(makeParamsPanel());
        }
        
        private JPanel makeParamsPanel()
        {
            
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            Insets               g_insets_5555 = new Insets(5,5,5,5);
            
            // The label cell uses no fill; the field cell uses HORIZONTAL fill and a nonzero
            // weight, so it takes the extra width.
            Helper.setConstraints( gbc, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, g_insets_5555, 0, 0);
            panel.add( new JLabel("URL: "), gbc );
            
            Helper.setConstraints( gbc, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, g_insets_5555, 0, 0);
            panel.add( m_url, gbc );
            
            // Borrows the border from a throwaway JPartitionPanel, so this panel gets the border
            // JPartitionPanel prefers.
            panel.setBorder(new JPartitionPanel().getPreferredBorder());
            
            return panel;
        }
    }
    
    //
    // Validator overide, checks for node uniqueness
    //
    public class LocalConfigBeanValidator extends ConfigBeanValidator
    {
        /**
         * Runs on creation: reads the node name from the bean data, lets
         * DefinitionsPlugin.checkNodeNameUniqueness reject a duplicate, then delegates to
         * validateModelEdit in the superclass.
         */
        public void validateModelCreation(ModelObjectAdapter model) throws ModelValidationException
        {
            ConfigBeanModel beanModel = (ConfigBeanModel)model.getModelObject();
            
            String userName = (String) beanModel.getData().getAttribute(DefinitionsPlugin.USER_NAME);
            String nodeName = (String) beanModel.getData().getAttribute(DefinitionsPlugin.NODE_NAME);

            ((DefinitionsPlugin)JSonicBaseDialog.this.getPlugin()).checkNodeNameUniqueness( nodeName, model );

            super.validateModelEdit(model);
        }
    }

    //
    // local class impl of user, user cert edit behavior
    //
    public class UserFieldAdapter extends ViewAspectAdapter implements ItemListener, DocumentListener, UndoableEditListener
    {
        // components
        private JTextField  m_user;
        /**
         * Checkbox whose selection swaps the text between a typed name and AUTHENTICATED_USER.
         */
        private JCheckBox   m_checkBox;
        
        /**
         * Stays false unless changed. setViewComponent reads it only from the constructor, so the
         * undo listener is attached only if the flag is already true at that point.
         */
        private boolean     fireUndoableTextEvents = false;

        /**
         * Short form with a null edit rule and a null mediator.
         */
        public UserFieldAdapter(JTextField m_user, JCheckBox m_checkBox, ModelAspectId id )
        {
            this(m_user, m_checkBox, id, null, null);
        }

        public UserFieldAdapter(JTextField m_user, JCheckBox m_checkBox, ModelAspectId id, EditRule editRule, ModelEditMediator mediator)
        {
            super(id, editRule, null, mediator);
        
            // set references
            this.m_user = m_user;
            this.m_checkBox = m_checkBox;
        
            // attach checkbox listener
            this.m_checkBox.addItemListener(this);
        
            // set view
            setViewComponent();
        }
        
        /**
         * Called from the constructor; calling it again would add the document listener a second
         * time.
         */
        public void setViewComponent()
        {
            // attach jtf listeners
            m_user.getDocument().addDocumentListener(this);
            
            if (fireUndoableTextEvents ) 
            {
                m_user.getDocument().addUndoableEditListener(this);            
            }
        }

        public Component getViewComponent()
        {
            return m_user;
        }

        /**
         * An empty field yields "" rather than null, so an empty user name is stored as an empty
         * string.
         */
        public Object getViewAspectValue()
        {
            return (m_user.getText().length() == 0 ? "" : m_user.getText());
        }

        public String getViewAspectStringValue()
        {
            return (m_user.getText().length() == 0 ? "" : m_user.getText());
        }
        
        /**
         * Null empties the field but leaves the checkbox as it was. The marker value selects the
         * checkbox and disables the user and password controls. Other values set the text without
         * clearing a checkbox that is already selected.
         */
        protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
        {
            if(newValue == null)
            {
                m_user.setText("");
            }
            else
            {
                m_user.setText( (String)newValue );
                // initialize checkbox 
                if( ((String)newValue).equals(AUTHENTICATED_USER))
                {  
                    // Selecting the box fires itemStateChanged only if the state actually changes,
                    // which writes the same marker text and disables the fields. The explicit
                    // enableFields call also covers a box that was already selected.
                    m_checkBox.setSelected(true);
                    enableFields(false);
                }
            }
        }

        protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
        {
            if(newValue == null)
            {
                m_user.setText("");
            }
            else
            {
                m_user.setText(newValue);
                // initialize checkbox 
                if(newValue.equals(AUTHENTICATED_USER))
                {  
                    m_checkBox.setSelected(true);                
                    enableFields(false);
                }
            }
        }
        
        /**
         * Switches editability and restyles the field with look-and-feel values: a read-only field
         * gets the panel background and a plain 2/1/2/1 empty border.
         */
        public void setEditable(boolean flag)
        {
            if(flag != m_user.isEditable())
            {
                m_user.setEditable(flag);
                
                // normal TK look and feel
                m_user.setBackground(
                    flag? UIManager.getColor("TextField.background") : UIManager.getColor("Panel.background")
                );
                
                m_user.setBorder(
                    flag? UIManager.getBorder("TextField.border") : BorderFactory.createEmptyBorder(2, 1, 2, 1)	
                );
            }
        }
        
        /**
         * Uses the outer dialog's m_user and m_password because the constructor parameter named
         * m_user shadows the outer field; in this dialog both names refer to the same text field.
         */
        private void enableFields(boolean enable)
        {
            JSonicBaseDialog.this.m_user.setEnabled(enable);
            JSonicBaseDialog.this.m_user.setBackground(enable? UIManager.getColor("TextField.background") : UIManager.getColor("Panel.background"));
            m_password.setEnabled(enable);
        }

        /**
         * Reports the enabled state, which the checkbox controls, not the editable flag set by
         * setEditable.
         */
        public boolean isEditable()
        {
            return m_user.isEnabled();
        }
        
        public void itemStateChanged( ItemEvent e )
        {
            if( e.getItemSelectable() == m_checkBox)
            {
                // Deselecting clears the marker and re-enables typing; selecting writes the marker
                // and disables the user and password controls. Each setText also fires the
                // document listeners below, so the model sees the change.
                if( e.getStateChange() == ItemEvent.DESELECTED ){
                    // Enable  
                    m_user.setText("");
                    enableFields(true);
                }
                    
                if( e.getStateChange() == ItemEvent.SELECTED ){
                    // Disable
                    m_user.setText(AUTHENTICATED_USER);
                    enableFields(false);
                }
                
            }
        }

        /**
         * All three document callbacks report a change, so each keystroke, and each setText from
         * the checkbox or a model load, marks the aspect as changed.
         */
        public void changedUpdate(DocumentEvent event)
        {
            fireChangeEvent();
        }

        public void insertUpdate(DocumentEvent event)
        {
            fireChangeEvent();
        }

        public void removeUpdate(DocumentEvent event)
        {
            fireChangeEvent();
        }
                
        /**
         * Forwards undo edits only while the flag is set; the same flag decides whether this
         * listener was attached at all.
         */
        public void undoableEditHappened(UndoableEditEvent event)
        {
            if ( fireUndoableTextEvents )
            {
                fireUndoableEditEvent(event.getEdit());
            }
        }
        
    }

}
