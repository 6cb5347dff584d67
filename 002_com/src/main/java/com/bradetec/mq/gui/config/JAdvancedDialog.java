/*
 * Shows the "hidden" configuration attributes of a broker config bean and its acceptor and queue
 * sub-beans, and lets the user edit them. On initialization it fills a two-column name/value table
 * from the attribute descriptions marked hidden. Each value comes from an existing view aspect
 * adapter or straight from the bean data. The Name and Value fields and the add, edit and remove
 * actions change only the table and a list of deleted rows, and every entry is checked against its
 * attribute description. Only the OK action writes to the parent tabbed dialog's edit mediator: it
 * first sends null for removed attributes, then writes rows whose values differ, and sets the flag
 * read through isChanged().
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanModelAspectAdapter;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanModelDescriptor;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.table.BeanPropertyTableColumn;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.PropertyDescriptorHelper;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.AttributeDescriptionMapIterator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Dialog whose parent must be a JConfigTabbedDialog, since many methods cast getParent() to it to
 * reach the model and edit mediator.
 */
public class JAdvancedDialog extends JMADialog
{
	private static final String SEPARATOR_ENTRY         = ";";
    private static final String SEPARATOR_ITEM          = "=";

	/**
	 * The add and edit actions read and trim these fields. Selecting a single table row copies
	 * that row's key and value into them.
	 */
	private JTextField	m_key;
	private JTextField	m_value;
	/**
	 * Holds HiddenRow models and is created by makeTablePanel. That must run before
	 * makeButtonPanel, which binds its button panel to this table.
	 */
	private JRowTable   m_table;

    /**
     * Used only to reach the management console when the add or edit action reports an error.
     */
    private IPlugin     m_plugin;
    /**
     * Created in getButtonActions and disabled there. The table model listener enables it on the
     * first user change.
     */
    private Action      m_okAction;

	private boolean	    m_changed   = false; // read by caller through isChanged()
	/**
	 * Set by the table listener on the first change and checked by canClose. The shown code never
	 * resets it.
	 */
	private boolean	    m_internalChanged = false; // use this for dialog operations
	/**
	 * Rows captured just before the remove action deletes them. OK replays them as null values
	 * before writing the remaining rows.
	 */
	private ArrayList   m_delList = new ArrayList();

	/**
	 * MessageFormat pattern: each doubled single quote prints as one apostrophe, and {0} is the
	 * element name carried by ElementNotCreatedException.
	 */
	private static final String NO_ELEMENT = "Can''t set this property!\n\n"
		+ "The {0} configuration hasn''t been created yet.\n"
		+ "Finish creating Broker configuration before attempting to set this property.";


	/**
	 * Stores the plugin. Widgets are built later in maInitialize, not here.
	 */
	public JAdvancedDialog(final JConfigDialog owner, IPlugin plugin, String title)
	{
		super(owner, title);
        m_plugin = plugin;
	}

	/**
	 * m_table is null if initialization failed before the table panel was built, hence the check.
	 */
	protected void maCleanup()
	{
		if (m_table != null)
		{
			m_table.cleanup();
		}
	}

    // cancel handler
    protected boolean canClose() {

		// ask before discarding local changes that have not been applied yet
		int mode = JOptionPane.YES_OPTION;
		// With no unapplied changes the dialog closes without asking, because mode stays
		// YES_OPTION.
		if ( m_internalChanged ) {
			mode = JOptionPane.showConfirmDialog(
										this,
										"There are unapplied changes.\n" +
										"Are you sure you want to cancel?",
										"Confirm Cancel",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE );
		}

		// Answering No, or closing the confirm box (CLOSED_OPTION), keeps the dialog open.
		return mode == JOptionPane.YES_OPTION;

	}

    /**
     * Builds a new OKAction around the default OK action on each call and keeps it in m_okAction.
     * The table listener added in maInitialize calls m_okAction, so this must have run before the
     * first user edit reaches the table.
     */
    public Action[] getButtonActions()
	{
        m_okAction = new OKAction(getDefaultOKAction());
        m_okAction.setEnabled(false);

		return new Action[]
		{
		   m_okAction,
		   getDefaultCancelAction()
		};
	}

	public void maInitialize()
	{
		try
		{
			JPartitionPanel panel = new JPartitionPanel(false, "r,p", null);
			// The entry panel is built before the button panel because the button panel needs
			// m_table and the text fields created inside makeEntryPanel.
			panel.add(makeEntryPanel());
			panel.add(makeButtonPanel());
			getContentPane().add(panel);
			// Rows loaded here are inserted before the listener below exists. Loading current
			// values therefore neither marks the dialog changed nor enables OK.
			buildTableFromViewAspectAdapters();

            // now we've populated the table we can look for changes
            m_table.getModel().addTableModelListener
            (
                new TableModelListener()
                {
                    public void tableChanged(TableModelEvent e)
                    {
                        boolean changed = false;

                        // Inserts and updates count only when they touch a single row. Whole-table
                        // events such as fireTableDataChanged, whose last row is
                        // Integer.MAX_VALUE, are ignored.
                        if ( ((e.getType() == TableModelEvent.INSERT) || (e.getType() == TableModelEvent.UPDATE)))
                        {
                            if (e.getFirstRow() == e.getLastRow())
                            {
                                changed = true;
                            }
                        }

                        // A delete counts whatever range of rows it covers.
                        if (e.getType() == TableModelEvent.DELETE)
                        {
                            changed = true;
                        }

                        // record the change and enable OK
                        if (changed)
                        {
                            if (!m_internalChanged)
                                m_internalChanged = true;
                            m_okAction.setEnabled(true);
                        }

                    }
                }
            );

		}
		catch (Exception e)
		{
			// In developer mode the stack trace also goes to stderr; the console is notified in
			// every case.
			if (MgmtConsole.DEVELOPER_MODE)
			{
				e.printStackTrace();
			}

            MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to initialize dialog.", e, true);
		}
	}

	private JPanel makeEntryPanel() throws Exception
	{
		final JPartitionPanel panel = new JPartitionPanel(true, "p,r", null, 5, 0, 0);
		panel.add(makeEditPanel());
		panel.add(makeTablePanel());

		return panel;
	}

	private JComponent makeTablePanel() throws Exception
	{

		// Both columns are read-only and bound to the HiddenRow bean properties "key" and "value",
		// which HiddenRow's getters and setters provide. 70 and 30 are the widths passed to
		// BeanPropertyTableColumn.
		final TableColumn[] columns = new TableColumn[2];
		columns[0] = new AdvancedTableColumn(0, PropertyDescriptorHelper.find(hiddenRowClass(), "key"), "Name", 70);
		columns[1] = new AdvancedTableColumn(1, PropertyDescriptorHelper.find(hiddenRowClass(), "value"), "Value", 30);
		m_table = new JRowTable(columns, this.getClass().getName());
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(final ListSelectionEvent e)
			{
				// Only a settled selection of exactly one row is copied into the fields. A
				// multi-row selection leaves the fields alone, so remove can act on several rows.
				if (!e.getValueIsAdjusting() && m_table.getSelectedRowCount() == 1)
				{
					final int selectedRow = m_table.getSelectedRow();

					final IModelTableModel model = (IModelTableModel) m_table.getModel();
					final HiddenRow row = (HiddenRow) model.getRowModel(selectedRow);
					m_key.setText(row.getKey());
					// Every path that creates a row rejects a null value first, so toString here
					// has a value to work on.
					String s = row.getValue().toString();
					m_value.setText(s);
				}
			}
		});

		final ExtendedJScrollPane result = new ExtendedJScrollPane(m_table);
		// The preferred height fits about ten rows.
		result.setPreferredSize(new Dimension(m_table.getPreferredSize().width, m_table.getRowHeight() * 10));

		return result;
	}


	private JPanel makeEditPanel()
	{
		final JPartitionPanel panel = new JPartitionPanel(false, "p,r", null, 5, 0, 0);
		m_key = new JTextField();
		m_value = new JTextField();
		panel.addRow("Name", m_key);
		panel.addRow("Value", m_value);
		return panel;
	}

	private JPanel makeButtonPanel()
	{
		// The panel is added as a document listener on both text fields, so typing in either field
		// reaches it.
		final JRowTableButtonPanel result = new JRowTableButtonPanel(m_table, false, 5, 0, 0);
		result.setSelectionDependent(false);
		m_key.getDocument().addDocumentListener(result);
		m_value.getDocument().addDocumentListener(result);
		result.setAddAction(new NewRestrictedAction());
		result.setEditAction(new EditRestrictedAction());
		// Wraps the panel's own remove action so the selected rows are recorded in m_delList
		// before the wrapped removal runs.
		result.setRemoveAction(new DelRestrictedAction(result.getRemoveAction()));
		return result;
	}

	public String getHiddenString()
	{
		return null;
	}

	/**
	 * Looks up the parent edit form's adapter for the key used as an aspect name. Null means no
	 * adapter exists for that name yet.
	 */
	public ViewAspectAdapter getViewAspectAdapter(String key)
	{
		final JConfigTabbedDialog dialog = (JConfigTabbedDialog) this.getParent();
		return dialog.getEditForm().getModelEditMediator().getViewAspectAdapter(ModelAspectId.forName(key));
	}

	protected IAttributeDescription getPathAttributeDescription(String key) throws Exception
	{
        return getPathAttributeDescription(ConfigFactory.createConfigPath(key));
	}

	/**
	 * Resolves the description against the broker bean's type by default. When the path string
	 * starts with the acceptor or queue reference path, it uses the referenced bean's type instead
	 * and drops the first two path elements before the lookup.
	 */
	protected IAttributeDescription getPathAttributeDescription(IConfigPath configPath) throws Exception
	{
		final JConfigTabbedDialog dialog = (JConfigTabbedDialog) getParent();
        final IConfigBean config = (IConfigBean) ((ConfigBeanModel) dialog.getModel()).getData();
		IConfigType configType = config.getConfigType();
		if (configPath.toString().startsWith( BrokerPlugin.REF_ACCEPTORS.toString()))
		{
			final IConfigBean acceptor = (IConfigBean) config.getAttribute(BrokerPlugin.REF_ACCEPTORS);
			// A missing acceptor bean becomes an ElementNotCreatedException, whose message asks
			// the user to finish creating the broker configuration.
			if (acceptor == null)
			{
				throw new ElementNotCreatedException("Acceptor");
			}
			configType = acceptor.getConfigType();
			configPath = configPath.subPath(2, configPath.size());
		}
		// This test runs on the path as it may have been shortened by the acceptor branch above.
		if (configPath.toString().startsWith( BrokerPlugin.REF_QUEUES.toString()))
		{
			final IConfigBean queue = (IConfigBean) config.getAttribute(BrokerPlugin.REF_QUEUES);
			if (queue == null)
			{
				throw new ElementNotCreatedException("Queue");
			}
			configType = queue.getConfigType();
			configPath = configPath.subPath(2, configPath.size());
		}

		// A null result means the attribute is unknown; validate turns that into an error for the
		// user.
		return configType.getAttributeDescription(configPath);
	}

    //key是属性名，value是输入的值
	public Object validate(String key, String value) throws Exception
	{
        // if we already have the value - delay any processing
        ViewAspectAdapter va = getViewAspectAdapter(key);
        // A key already bound to an adapter other than RestrictedViewAspectAdapter is refused.
        // Adapters of that restricted type, created by this dialog's OK action, pass, so such a
        // value can be changed again.
        if( va != null && !(va instanceof RestrictedViewAspectAdapter))
            throw new ConfigServiceException("Property has already been set!");

		// now try and convert the string value to a known data type
		IAttributeDescription  pDescrip = getPathAttributeDescription(key);
		if (pDescrip == null)
		{
			throw new ConfigServiceException("The name entered is not a known property.");
		}
        //不是一个隐藏的属性，直接抛出异常
		if (!isDescriptionHidden(pDescrip))
		{
			throw new ConfigServiceException("This property cannot be entered here.");
		}

		Object property = null;
		// Boolean attributes get lower-cased input, so for example "TRUE" reaches the
		// description's validate as "true".
		if (pDescrip.getType() == booleanClass())
		{
			value = value.toLowerCase();
		}

		try
		{
			// The description converts the string to its typed value, and its exceptions propagate
			// to the calling action, which shows the message.
			property = pDescrip.validate( value );

            //获得default属性值
            Object defaultValue = pDescrip.getProperty( "mx.config.default" );

            //如果新设置的值和默认值，抛出异常。
            if ( defaultValue != null && property != null && property.equals( defaultValue ) )
            {
                throw new ConfigServiceException("Value is a default - remove property to revert to default.");
            }
		}
		catch (Exception ex)
		{
			// A conversion failure or a default-value rejection leaves the method with its
			// original exception.
			throw ex;
		}

		// A null conversion result is treated as a failure, which keeps null values out of the
		// table.
		if (property == null)
		{
			throw new ConfigServiceException("Failed to convert string to value!");
		}

		return property;
	}

    //如果是一个隐藏的属性，返回true;否则，返回false
    private boolean isDescriptionHidden(IAttributeDescription pDescrip)
    {
        // The hidden marker is a Boolean property; if it is absent or false, the attribute is not
        // hidden.
        Boolean  hdsc_status = (Boolean) pDescrip.getProperty( "mx.config.hidden" );
        return ( hdsc_status != null ) && hdsc_status.equals( Boolean.TRUE );
    }

	/**
	 * Loads rows in three passes: the broker bean, then the acceptor sub-bean, then the queue
	 * sub-bean, and rows appear in that order. A sub-bean that does not exist yet yields a null
	 * type, and its pass is skipped.
	 */
	private void buildTableFromViewAspectAdapters()
	{
		final JConfigTabbedDialog dialog = (JConfigTabbedDialog) this.getParent();

        buildTableFromType(getReferencedConfigType(null), null);
        buildTableFromType(getReferencedConfigType(BrokerPlugin.REF_ACCEPTORS), BrokerPlugin.REF_ACCEPTORS);
        buildTableFromType(getReferencedConfigType(BrokerPlugin.REF_QUEUES), BrokerPlugin.REF_QUEUES);

	}

    /**
     * A null prefix returns the broker bean's own type. Otherwise it returns the type of the bean
     * referenced at that path, or null if that bean is absent.
     */
    protected IConfigType getReferencedConfigType(IConfigPath prefixCfgPath)
    {
        final JConfigTabbedDialog dialog = (JConfigTabbedDialog) getParent();
        IConfigBean referencedBean = (IConfigBean) ((ConfigBeanModel)dialog.getModel()).getData();
        if (prefixCfgPath != null)
        referencedBean = (IConfigBean) referencedBean.getAttribute(prefixCfgPath);

        return (referencedBean != null) ? referencedBean.getConfigType() : null;
    }

    /**
     * For each hidden attribute of the type, builds the full path (prefix plus key) and appends a
     * row when a value is found. Attributes that are not hidden are skipped.
     */
    protected void buildTableFromType(IConfigType configType, IConfigPath prefixCfgPath)
    {
        if (configType == null)
            return;

        final JConfigTabbedDialog dialog = (JConfigTabbedDialog) this.getParent();
        final ModelEditMediator mediator = dialog.getEditForm().getModelEditMediator();

        final IModelTableModel model = (IModelTableModel) m_table.getModel();
        for (final Iterator it = new AttributeDescriptionMapIterator(configType); it.hasNext();)
        {
            final IConfigPath key = (IConfigPath) it.next();
            final IAttributeDescription pDescrip = configType.getAttributeDescription(key);
            // The default is used below to leave out raw bean values equal to it.
            Object property = pDescrip.getProperty( "mx.config.default" );

            if (isDescriptionHidden(pDescrip))
            {
                // In developer mode each hidden attribute name, with its prefix, is printed to
                // stdout.
                if (MgmtConsole.DEVELOPER_MODE)
                {
                    StringBuffer keyBuf = new StringBuffer();
                    if (prefixCfgPath != null)
                    {
                        keyBuf.append(prefixCfgPath.toString()).append(".");
                    }
                    keyBuf.append(key.toString());

                    System.out.println(keyBuf.toString());
                }

                // Row keys carry the prefix so that validate and the OK action can resolve them
                // through getPathAttributeDescription, which strips the prefix again.
                IConfigPath fullConfigPath = ConfigFactory.createConfigPath();
                if (prefixCfgPath != null)
                    fullConfigPath.append(prefixCfgPath);

                fullConfigPath.append(key);

                final ModelAspectId id = ModelAspectId.forName(fullConfigPath.toString());

                ViewAspectAdapter va = mediator.getViewAspectAdapter(id);

                HiddenRow row = null;

                // With no adapter the raw bean data is read. A value equal to the default is
                // skipped, and an absent value adds no row.
                if (va == null)
                {
                    ConfigBeanModel model1 = (ConfigBeanModel)dialog.getModel();
                    final IConfigBean data = (IConfigBean)model1.getData();

                    // try and direct map to model in case it is there (i.e. unknown attribute)
                    final Object param = data.getAttribute(fullConfigPath);
                    if (param != null)
                    {
                        if (property != null && property.equals(param))
                        {
                            continue;
                        }
                        row = new HiddenRow(id.getName(), param);
                    }
                }
                else
                {
                    // A restricted adapter contributes its current model value if that value is
                    // not null. A conversion failure is reported and the row is skipped.
                    if (va instanceof RestrictedViewAspectAdapter)
                    {
                        try
                        {
                            if ((va.getModelAspectValue()) != null)
                            {
                                row = new HiddenRow(id.getName(), va.getModelAspectValue());
                            }
                        }
                        catch (ViewValueConversionException e)
                        {
                            MgmtConsole.getMgmtConsole().notifyMessage(4, e.toString(), true);
                        }
                    }
                    else  // report error - hidden property is known to dialog
                    {
                        // An ordinary adapter on a hidden attribute is reported as a warning, and
                        // no row is added.
                        MgmtConsole.getMgmtConsole().notifyMessage(this,
                                3, fullConfigPath.toString() + " is a known property but also appears to be a valid attribute!", null, true);
                    }
                }

                if (row != null) // add it to the table
                {
                    model.insertRow(row, model.getRowCount());
                }
            }
        }
    }

	/**
	 * True only after an OK press that wrote or removed at least one attribute.
	 */
	public boolean isChanged()
	{
		return m_changed;
	}

	/**
	 * Adds a model aspect adapter for the path to the edit form's descriptor unless one with the
	 * same name exists. A failed attribute lookup is swallowed, so the caller still goes on with
	 * its own RestrictedViewAspectAdapter.
	 */
	public void ensureModelAspectAdapter(IConfigPath configPath)
	{
		final ConfigBeanModelDescriptor descriptor = (ConfigBeanModelDescriptor) ((JConfigTabbedDialog) getParent()).getEditForm().getModelDescriptor();
		ModelAspectAdapter[] adapters = descriptor.getModelAspectAdapters();

        // if we already exist then just return
        boolean found = false;
		// The loop stops at the first match. Only ConfigBeanModelAspectAdapter entries are
		// compared, by aspect name against the path string.
		for ( int i = 0 ; !found && (i < adapters.length) ; i++ )
		{
			if (adapters[i] instanceof ConfigBeanModelAspectAdapter &&
                ((ConfigBeanModelAspectAdapter)adapters[i]).getModelAspectId().getName().equals(configPath.toString()) )
			{
				found = true;
			}
		}

        if (!found)
        {
            try
            {
                IAttributeDescription description = getPathAttributeDescription(configPath);
                descriptor.addModelAspectAdapter(configPath, description);
            }
            catch (Exception e)
            {
                //problem locating attribute - so can't add adapter but we can put the data in the dialog
            }
        }
	}

	/**
	 * The message is built when requested. For example, "Acceptor" yields "The Acceptor
	 * configuration hasn't been created yet."
	 */
	class ElementNotCreatedException extends Exception
	{
		String m_elementName;

		public ElementNotCreatedException(String elementName)
		{
			m_elementName = elementName;
		}

		public String getMessage()
		{
			return MessageFormat.format(NO_ELEMENT, new Object[] {m_elementName});
		}
	}

	/**
	 * The table columns find these accessors through the property names "key" and "value", so
	 * renaming the accessors breaks the columns.
	 */
	public class HiddenRow
	{
		private String m_key;
		private Object m_value;

		public HiddenRow(String key, Object value)
		{
			setKey(key);
			setValue(value);
		}

		public void setKey(String key)
		{
			m_key = key;
		}

		public String getKey()
		{
			return m_key;
		}

		public void setValue(Object value)
		{
			m_value = value;
		}

		public Object getValue()
		{
			return m_value;
		}
	}

	/**
	 * Cells cannot be edited in the table; values change only through the text fields and the edit
	 * action.
	 */
	class AdvancedTableColumn extends BeanPropertyTableColumn
	{
		AdvancedTableColumn(int column, PropertyDescriptor descriptor, String header, int width)
		{
			super(column, descriptor, width);
			setHeaderValue(header);
			setEditable(false);
		}
	}

	/**
	 * Wraps the default OK action. It applies removals, then writes changed rows to the mediator,
	 * then delegates.
	 */
	class OKAction extends BasicGuiAction
	{
		public OKAction(BasicAction action)
		{
			super("dialog.ok", action);
		}

		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// Removals run first. A key that was removed and then added again ends with the
				// value from the table rows, which are written afterwards.
				removeAttributes();

				// now update our model and the other dialog model
				final JConfigTabbedDialog dialog = (JConfigTabbedDialog) JAdvancedDialog.this.getParent();
				final ModelEditMediator mediator = dialog.getEditForm().getModelEditMediator();

                final IModelTableModel model = (IModelTableModel) m_table.getModel();
                // Each row's value is compared with its adapter's model value. Only rows that
                // differ get a new view value, a change event and m_changed set.
                for (int i = 0; i < model.getRowCount(); i++)
                {
                    final HiddenRow row = (HiddenRow) model.getRowModel(i);
                    ViewAspectAdapter va = mediator.getViewAspectAdapter(ModelAspectId.forName(row.getKey()));

                    // A key with no adapter was added in this dialog. It gets a descriptor entry
                    // and a new restricted adapter to carry its value.
                    if (va == null) // new attribute - so add an adapter
                    {
                        IConfigPath configPath = ConfigFactory.createConfigPath(row.getKey());
                        ensureModelAspectAdapter(configPath);
                        va = new RestrictedViewAspectAdapter(configPath, mediator);
                    }

                    //如果va的ModelAspectValue不等于row的value
                    if ((va.getModelAspectValue() == null) ||
                        !va.getModelAspectValue().equals(row.getValue()) )
                    {
                        ( (RestrictedViewAspectAdapter) va ).setViewAspectValue(row.getValue());
                        ( (RestrictedViewAspectAdapter) va ).makeChanged();
                        m_changed = true;
                    }
                }
			}
			catch (ViewValueConversionException e)
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Error modifying advanced properties.", e, true);
			}

			// The wrapped default OK action runs whether or not writing succeeded.
			super.actionPerformed(ev);
		}

        //对那些已经删除的属性，我们也要重现setValue(null)
		private void removeAttributes() throws ViewValueConversionException
		{
			// Each deleted row gets a null view value and a change event. A row without an adapter
			// first gets a new one whose model value is seeded with the row's old value.
			final JConfigTabbedDialog dialog = (JConfigTabbedDialog) JAdvancedDialog.this.getParent();
			final ModelEditMediator mediator = dialog.getEditForm().getModelEditMediator();

			for (int i = 0; i < m_delList.size(); i++)
			{
				final HiddenRow row = (HiddenRow) m_delList.get(i);

				ViewAspectAdapter va = mediator.getViewAspectAdapter(ModelAspectId.forName(row.getKey()));
				if (va == null) // if we've added then we didn't have an adapter here
				{
					IConfigPath configPath = ConfigFactory.createConfigPath(row.getKey());
					ensureModelAspectAdapter(configPath);
					va = new RestrictedViewAspectAdapter(configPath, mediator);
					( (RestrictedViewAspectAdapter) va ).setModelAspectValue(row.getValue());
				}

				( (RestrictedViewAspectAdapter) va ).setViewAspectValue(null);
				( (RestrictedViewAspectAdapter) va ).makeChanged();

				m_changed = true;
			}
		}
	}

	/**
	 * Adapter with no visible component that holds its value in a field. Edits are always allowed,
	 * and a change is announced only when makeChanged is called.
	 */
	public class RestrictedViewAspectAdapter extends ViewAspectAdapter
	{
		private Object value;

		public RestrictedViewAspectAdapter(IConfigPath key, ModelEditMediator editMediator)
		{
			super(ModelAspectId.forName(key.toString()), EditRule.ALWAYS, null, editMediator);
		}

		// getViewComponent() should never be called in this model implementation
		// so no code to implement
		public Component getViewComponent()
		{
			return null;
		}

		public boolean isEditable()
		{
			return true;
		}

		public void setEditable(boolean param)
		{
		};

		public Object getViewAspectValue()
		{
			return value;
		}

		public String getViewAspectStringValue()
		{
			return getViewAspectValue().toString();
		}

		/**
		 * Only stores the value and fires no event, so callers follow it with makeChanged, as the
		 * OK action does.
		 */
		protected void setViewAspectValue(Object value)
			throws IllegalArgumentException
		{
			this.value = value;
		}

		public void makeChanged()
		{
			fireChangeEvent();
		}

		protected void setViewAspectStringValue(String value)
		{
			// Values arrive already converted by validate, so string input is refused.
			throw new IllegalArgumentException("Don't support String values!");
		}
	}

	/**
	 * Appends a validated new row for a key not yet listed in the table.
	 */
	class NewRestrictedAction extends BasicGuiAction
	{

		public NewRestrictedAction()
		{
			super("broker.advanced.restricted.new");
		}

		public void actionPerformed(ActionEvent ev)
		{
			final String key = m_key.getText().trim();

			final IModelTableModel model = (IModelTableModel) m_table.getModel();
			// findCell returns -1 when no row matches the key. A non-negative result means the key
			// is already listed, and adding it again does nothing.
			final int row = model.findCell(0, 0, key);
			if (row >= 0)
			{
				return;
			}

			try
			{
				//校验一下value是否符合语法标准。
				final Object value = validate(key, m_value.getText().trim());

				model.insertRow(new HiddenRow(key, value), m_table.getRowCount());
			}
			catch (Exception e)
			{
                final MgmtConsole console = m_plugin.getPluginContext().getMgmtConsole();
				console.notifyMessage(JAdvancedDialog.this, 3, e.getMessage(), e, true);
			}
		}

		/**
		 * Enabled only for a non-empty key that is not in the table yet; the requested state is
		 * ANDed with that condition.
		 */
		public void setEnabled(boolean enabled)
		{
			final String key = m_key.getText().trim();
			final IModelTableModel model = (IModelTableModel) m_table.getModel();
			final int row = model.findCell(0, 0, key);

			boolean active = false;
			if (key.length() > 0)
			{
				active = row == -1 ? true : false;
			}

			super.setEnabled(enabled && active);
		}
	}

	/**
	 * Replaces the value of an existing row with the validated input, or appends a new row when
	 * the key is not listed.
	 */
	class EditRestrictedAction extends BasicGuiAction
	{
		EditRestrictedAction()
		{
			super("broker.advanced.restricted.edit");
		}

		public void actionPerformed(ActionEvent ev)
		{
			final String key = m_key.getText().trim();
			final IModelTableModel model = (IModelTableModel) m_table.getModel();
			final int row = model.findCell(0, 0, key);
			try
			{
				//校验一下输入的value对不对。
                final Object value = validate(key, m_value.getText().trim());
				if (row >= 0) //已经指定过了，直接设置就是了。
				{
					final HiddenRow hiddenRow = (HiddenRow) model.getRowModel(row);
					// Changing the row bean does not notify the table by itself. The explicit
					// single-row update event that follows also passes the listener's single-row
					// test, so OK is enabled.
					hiddenRow.setValue(value);
					((AbstractTableModel) model).fireTableRowsUpdated(row, row);
				}
				else
				{
					model.insertRow(new HiddenRow(key, value), m_table.getRowCount());
				}
			}
			catch (Exception e)
			{
                final MgmtConsole console = m_plugin.getPluginContext().getMgmtConsole();
				console.notifyMessage(JAdvancedDialog.this, 3, e.getMessage(), e, true);
			}
		}

		/**
		 * Enabled only when the key matches a row and the trimmed field text differs from that row
		 * value's string form. For example, a row holding Boolean true stays disabled for input
		 * "true" and is enabled for "false".
		 */
		public void setEnabled(boolean enabled)
		{

			boolean active = false;
			final IModelTableModel model = (IModelTableModel) m_table.getModel();
			final String key = m_key.getText().trim();
			final String value = m_value.getText().trim();
			final int row = model.findCell(0, 0, key);
			if (row >= 0)
			{
				final HiddenRow hiddenRow = (HiddenRow) model.getRowModel(row);
				if (!hiddenRow.getValue().toString().equals(value))
				{
					active = true;
				}
			}

			super.setEnabled(enabled && active);
		}
	}

	class DelRestrictedAction extends BasicGuiAction
	{
		public DelRestrictedAction(Action action)
		{
			super(null, action);
			setCheckTargetValue(true);
		}

		public void actionPerformed(ActionEvent ev)
		{
			// Rows are collected before the wrapped removal runs, because the selected indices no
			// longer match the rows once they are gone.
			final int[] rows = m_table.getSelectedRows();
			for (int i = 0; i < rows.length; i++)
			{
				final IModelTableModel model = (IModelTableModel) m_table.getModel();
				final HiddenRow row = (HiddenRow) model.getRowModel(rows[i]);
				m_delList.add(row);
			}

			super.actionPerformed(ev);
		}

	}

	/**
	 * Loads the HiddenRow class by its binary name, with "$" before the nested class, and caches
	 * it for PropertyDescriptorHelper lookups.
	 */
	private static Class hiddenRowClass() {
	    return (hiddenRowClass != null) ? hiddenRowClass :
	        (hiddenRowClass = classForName("com.bradetec.mq.gui.config.JAdvancedDialog$HiddenRow"));
	}
	static Class hiddenRowClass;
	/**
	 * Cached Boolean class, compared with the attribute description's type in validate.
	 */
	private static Class booleanClass() {
	    return (booleanClass != null) ? booleanClass :
	        (booleanClass = classForName("java.lang.Boolean"));
	}
	static Class booleanClass;
	/**
	 * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the original
	 * as its cause.
	 */
	static Class classForName(String className) {
	    try {
	        return Class.forName(className);
	    }
	    catch (ClassNotFoundException e) {
	        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	    }
	}
	
}
