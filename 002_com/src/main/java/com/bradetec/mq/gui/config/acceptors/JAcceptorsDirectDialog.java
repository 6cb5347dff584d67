/*
 * Edits a direct (HTTP/HTTPS) acceptor by adding an SSL tab and a Protocols table to the shared
 * acceptor dialog. The table is bound to the bean's ACCEPTOR_PROTOCOLS attribute through a list
 * adapter or a map adapter, chosen by that attribute's runtime type. The New button pops up a menu
 * with one item per inbound protocol factory plus a chooser for existing MQ_WS_PROTOCOL elements.
 * Edit opens the matching factory's dialog. Remove asks for confirmation when a selected template
 * has linked instances. The button panel and the cell renderer both treat MQ_WS_PROTOCOL rows
 * specially, because those rows reference shared elements rather than owning an editable bean.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.ComponentChooserDialog;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigElementTableCellRenderer;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.ArrowIcon;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeListAspectAdapter;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mq.gui.config.MQPluginFactory;
import com.bradetec.mq.gui.config.acceptors.protocols.IProtocolConfigFactory;
import com.bradetec.mq.gui.config.acceptors.protocols.JProtocolsDefaultDialog;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;

public class JAcceptorsDirectDialog extends JAcceptorsBaseDialog
{
	//............................................................................
	
	static private final String RES_NEW = "broker.acceptor.protocol.new";
	static private final String RES_EDIT = "broker.acceptor.protocol.edit";
	static private final String RES_REMOVE = "broker.acceptor.protocol.remove";
	
	/**
	 * Each row is {value stored under DIRECT_CONTENT_HTTP, value stored under DIRECT_CONTENT_JMS}.
	 * Factory filters match only the second column, and "BYTES" appears twice, so filtering
	 * "BYTES" drops both of those rows.
	 */
	static private final String[][] DEFAULT_CONTENT_MAP = {
		{ "text/xml", "XML"},
		{ "text/*", "TEXT"},
		{ "application/*", "BYTES"},
		{ "multipart/*", "MULTIPART"},
		{ "*/*", "BYTES"},
		{ "application/soap+xml", "XML/Multipart Message"}
	};
				
	//	Ctors:
	//............................................................................
	//	Construct
	public JAcceptorsDirectDialog( JMAFrame parent, IConfigType configType )
	{
		super(parent, "broker.acceptors.direct", configType, new String[] {"http", "https"});		
		// Created here rather than in initUI, so initUI, initForm and maCleanup can all use m_ssl
		// without a null check.
		m_ssl = new SSLPanel(this);
	}
	
	//	Methods:
	//............................................................................
	//	initUI()
	public void initUI() throws Exception
	{
		super.initUI();
		// Built after the base UI so the SSL tab is added after the base dialog's tabs.
		m_ssl.initUI();
		addTabPanel("SSL", m_ssl);
	}
	
	//	initForm()
	public void initForm() throws Exception 
	{
		super.initForm();				
		m_ssl.initForm();
	}

	//	maCleanup()
	protected void maCleanup()
	{
		super.maCleanup();
		
		// m_protocols is null if makeExtendedPanel never ran; it is cleared afterwards so a second
		// cleanup skips it.
		if (m_protocols != null)
		{
			m_protocols.cleanup();
		}
		m_protocols = null;
		m_ssl.cleanup();
	}
	
	//	makeExtendedPanel()
	protected JPanel makeExtendedPanel()
	{
		int colIdx = 0;

		// Two columns with model indexes 0 and 1; only the Name column receives the custom
		// renderer (see ProtocolTableColumn).
		TableColumn[] columns = new TableColumn[2];
		
		columns[colIdx++] = new ProtocolTableColumn( 
			0, 
			AcceptorsPlugin.DIRECT_NAME, 
			"Name", 
			50 );
			
		columns[colIdx++] = new ProtocolTableColumn( 
			1, 
			AcceptorsPlugin.DIRECT_TYPE, 
			"Type", 
			50 );

		m_protocols = new JRowTable( 
			columns, 
			this.getClass().getName() );

	
	
		ExtendedJScrollPane scrpnl = new ExtendedJScrollPane( m_protocols );
		// Sized to show five rows at the table's row height, with the table's own preferred width.
		scrpnl.setPreferredSize(new Dimension( 
			m_protocols.getPreferredSize().width, 
			m_protocols.getRowHeight() * 5 ));

		// add buttons

		ProtocolsButtonsPanel butpnl = new ProtocolsButtonsPanel(m_protocols);
		butpnl.setAddAction(new NewProtocolAction( getPlugin() ));
		butpnl.setEditAction(new EditProtocolAction( getPlugin() ));
		// The panel's stock remove action becomes the target, so the template check below runs
		// before the stock removal.
		butpnl.setRemoveAction(
			new RemoveProtocolAction(
				getPlugin(),
				butpnl.getRemoveAction() ));
		butpnl.setSelectionDependent(true);
		
		JButton but;
		but = butpnl.getButton(RES_NEW);
		if (but != null)
		{
			// Puts the label before the arrow icon that NewProtocolAction sets, marking the button
			// as a drop-down.
			but.setHorizontalTextPosition( SwingConstants.LEADING );
		}

		JPartitionPanel prtpnl = new JPartitionPanel( false, "r,p", "Protocols" );
		prtpnl.add(scrpnl);
		prtpnl.add(butpnl);

		// bind to data source
		
		Object protoMap = ((ConfigBeanModel)getModel()).getData().getAttribute(AcceptorsPlugin.ACCEPTOR_PROTOCOLS);
		// If the attribute is neither a list nor a map, no adapter is created and the table stays
		// unbound.
		if (protoMap instanceof IAttributeList)
		{
			new JTableAttributeListAspectAdapter( 
				getModelAspectId(AcceptorsPlugin.ACCEPTOR_PROTOCOLS), 
				m_protocols,
				EditRule.ALWAYS,
				this.getEditForm().getModelEditMediator() ); 
		}
		else if (protoMap instanceof IAttributeMap)
		{
			new ProtocolsTableAspectViewAdapter( 
				getModelAspectId(AcceptorsPlugin.ACCEPTOR_PROTOCOLS), 
				m_protocols, 
				EditRule.ALWAYS,
				this.getEditForm().getModelEditMediator() ); 
		}

		return prtpnl;
	}

	//............................................................................

	private boolean isInFilter( String[] filterArr, String value )
	{
		// A null filter excludes nothing, so every default row is added.
		if (filterArr == null)
		{
			return false;
		}
		
		for( int idx=0; idx<filterArr.length; idx++ )
		{
			// Exact, case-sensitive match; every filter element must be non-null because equals is
			// called on it.
			if (filterArr[idx].equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the DEFAULT_CONTENT_MAP rows not excluded by contentMapFilter to the bean's
	 * DIRECT_CONTENT_MAP, without looking at entries already present. The list form appends each
	 * entry, while the map form keys each entry by a fresh GUID. Any other attribute type leaves
	 * the bean unchanged. Example: filter {"BYTES"} adds four entries: XML, TEXT, MULTIPART and
	 * XML/Multipart Message.
	 */
	private void addDefinitionDefaults( IConfigBean definition, String[] contentMapFilter) throws ConfigServiceException 
	{
		Object obj = (Object)definition.getAttribute(AcceptorsPlugin.DIRECT_CONTENT_MAP);
		if (obj instanceof IAttributeList)
		{
			IAttributeList contentMapAttr = (IAttributeList)obj;
			
			for( int idx=0; idx<DEFAULT_CONTENT_MAP.length; idx++)
			{
				if (!isInFilter( contentMapFilter, DEFAULT_CONTENT_MAP[idx][1]))
				{			
					IAttributeMap entry = contentMapAttr.createAttributeMap(AcceptorsPlugin.DIRECT_CONTENT_MAP_ITEM.toString());
					entry.setAttribute(AcceptorsPlugin.DIRECT_CONTENT_HTTP, DEFAULT_CONTENT_MAP[idx][0]);
					entry.setAttribute(AcceptorsPlugin.DIRECT_CONTENT_JMS, DEFAULT_CONTENT_MAP[idx][1]);
					contentMapAttr.addAttribute(entry);				
				}
			}
		}
		else if (obj instanceof IAttributeMap)
		{
			IAttributeMap contentMapAttr = (IAttributeMap)obj;
			
			for( int idx=0; idx<DEFAULT_CONTENT_MAP.length; idx++)
			{
				if (!isInFilter( contentMapFilter, DEFAULT_CONTENT_MAP[idx][1]))
				{			
					IAttributeMap entry = contentMapAttr.createAttributeMap(AcceptorsPlugin.DIRECT_CONTENT_MAP_ITEM.toString());
					entry.setAttribute(AcceptorsPlugin.DIRECT_CONTENT_HTTP, DEFAULT_CONTENT_MAP[idx][0]);
					entry.setAttribute(AcceptorsPlugin.DIRECT_CONTENT_JMS, DEFAULT_CONTENT_MAP[idx][1]);
					contentMapAttr.setAttribute(ConfigFactory.createGUID(), entry);								
				}
			}
		}
	}

	//............................................................................

	JRowTable m_protocols;
	SSLPanel m_ssl;
	
	// member functions
	//............................................................................
	//	getProtocolList()
	public List getProtocolList()
	{
		// Reads the table model's rows, so makeExtendedPanel must have run first.
		return ((IModelTableModel)m_protocols.getModel()).getContents();
	}
	
	//............................................................................
	//	isSSLEnabled
	public boolean isSSLEnabled()
	{
		// True only when both the base dialog's secure checkbox and the SSL panel's CA checkbox
		// are selected.
		return  ( m_secure.isSelected() 
				&& m_ssl.m_caEnable.isSelected() );
	} 
		
	
	// ProtocolTableCellRenderer	
	//
	//		Use the default ConfigElementTableCellRenderer
	//

	class ProtocolTableCellRenderer extends ConfigElementTableCellRenderer
	{
		public ProtocolTableCellRenderer( String nameIconBind, IConfigPath typeIconBind )
		{
			super( nameIconBind, typeIconBind );
		}
		
		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column ) 
		{
			// Sets the inherited m_typeTip for this row before delegating to the superclass. If
			// the model or row is not of the expected type, the tip from the previously rendered
			// row is kept.
			if (table.getModel() instanceof ModelListTableModel)
			{
				ModelListTableModel model = (ModelListTableModel)table.getModel();
				
				Object rowModel = model.getRowModel(row);
				
				if (rowModel instanceof ConfigBeanModel)
				{
					IConfigBean instance = (IConfigBean)((ConfigBeanModel)rowModel).getData();			
					if (instance != null && instance.getConfigType().getName().equals("MQ_WS_PROTOCOL"))
					{
						m_typeTip = "MQ_WS_PROTOCOL";
					}
					else
					{
						m_typeTip = "Protocol";
					}
				}
			}

			return super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		}
	}
	
	//	WSProtocolElementFilter
	//............................................................................
	class WSProtocolElementFilter implements IPluginFilter
	{	
		/**
		 * Shows folders and MQ_WS_PROTOCOL elements in the chooser and hides everything else. The
		 * element must be a HashMap. Its name comes from _FOLDER_NAME, or else from the element
		 * identity, and only the last path segment is tested. Any exception, such as a failed
		 * cast, is reported and the element is shown.
		 */
		public boolean isPluginVisible(Object context, Object element)
		{
			try
			{
				HashMap map = (HashMap)element;
				String fullName = (String)map.get("_FOLDER_NAME");
				if (fullName == null)
				{
					fullName = ((IElementIdentity)map.get("_ELEMENT_IDENTITY")).getName();
				}
				// With no '/', lastIndexOf gives -1, so the whole name is used; "a/b/_x" yields
				// "_x", which is hidden.
				String name = fullName.substring(fullName.lastIndexOf('/')+1);
				
				// Filter out any element whose name begins with '_'
				if (name.startsWith("_"))
				{
					return false;
				}
				
				String elementTypeName = (String)map.get("TYPE");
				String elementVersion = (String)map.get("CONFIG_VERSION");
			
				// An entry with no TYPE is kept only if it is a folder.
				if (elementTypeName == null)
				{
					if (!map.containsKey("_FOLDER_NAME"))
					{
						return false;
					}
					else
					{
						// Allow folders
						return true;
					}
				}
				
				if (elementTypeName.equals("MQ_WS_PROTOCOL"))
				{
					return true;
				}				
				else
				{
					return false;
				}
	
			}
			catch(Exception ex)
			{
				MgmtConsole.displayMessage( 4, "Error filtering components.", ex, true );
			}
			
			return true;
		}
	}

	//	WSProtocolChooserDialog
	//............................................................................
	public class WSProtocolChooserDialog extends ComponentChooserDialog 
	{
		public WSProtocolChooserDialog(IPluginContext context,IConfigServer configServer,IPluginFilter filter)
		{
			super(MgmtConsole.getMgmtConsole(), "wsprotocol_chooser", context, configServer,filter,false);
		}
	}
			
	//	WSProtocolChooseAction
	//............................................................................
	class WSProtocolChooseAction extends BasicPluginAction
	{
		WSProtocolChooseAction( IPlugin plugin )
		{
			super( plugin, "wsprotocol.chooser" );
		}

		/**
		 * The chooser starts from an empty HashMap; close command 0 means the user accepted. Each
		 * selected key is an element path, and the default child is loaded from it, e.g. "/P/WS1"
		 * becomes "/P/WS1/_Default". A duplicate throws out of the loop, so rows added before it
		 * stay and later selections are skipped.
		 */
		public void actionPerformed( ActionEvent e )
		{
			// Show the dialog..
			
			IConfigServer configServer = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer();						
			JPropSheetDialog chooser = new WSProtocolChooserDialog(getPluginContext(), configServer,new WSProtocolElementFilter());

			try
			{
				// show the dialog
				
				chooser.editInstance(getPlugin(),new HashMap<>(),false);
				chooser.setVisible(true);
				
				if (chooser.getCloseCommand() == 0)
				{
					HashMap map = (HashMap)chooser.getModel();
					
					for(Iterator iter = map.keySet().iterator();iter.hasNext();)
					{
						String protocolPath = (String)iter.next();
						protocolPath += "/_Default";
						
						if (isUniqueConfiguration(protocolPath) == true)
						{
							IConfigBean protocol = (IConfigBean)configServer.loadConfigElement(protocolPath);
							((IModelTableModel)m_protocols.getModel()).addRow(new ConfigBeanModel(protocol));
						}
						else
						{
							throw new Exception("Duplicate. Already in a list");
						}			
					}
				}
			}
			catch( Exception ex )
			{
				MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to add WebService Protocol." , ex, true);
			}
		}
		
		/**
		 * Checks only the acceptor bean's ACCEPTOR_PROTOCOLS attribute, comparing full names of
		 * its MQ_WS_PROTOCOL entries. The cast requires that attribute to be a map; if it is a
		 * list, the resulting exception is reported by actionPerformed.
		 */
		private boolean isUniqueConfiguration(String protocolPath) 
		{
			IConfigBean configBean = (IConfigBean)((ConfigBeanModel)getModel()).getData();						
			IAttributeMap existingProtocols = (IAttributeMap)configBean.getAttribute(AcceptorsPlugin.ACCEPTOR_PROTOCOLS);					
						
			for(Iterator iter = existingProtocols.keySet().iterator();iter.hasNext();)
			{
				Object key = iter.next();
													
				IConfigBean existingProtocol = (IConfigBean)existingProtocols.get(key);
				String typeName =  existingProtocol.getConfigType().getName();
										
				if (typeName.equals("MQ_WS_PROTOCOL") == true)
				{
					if (existingProtocol.getName().equals(protocolPath) == true)
					{
						return false;
					}
				}
			}
			
			return true;										
		}
	}

	//	ProtocolTableColumn
	//............................................................................
	class ProtocolTableColumn extends TableAttributeMapColumn
	{
		public ProtocolTableColumn(
			int col, IConfigPath name, String title, int width )
		{
			super( col, name, title, width );

			// Only the Name column gets the renderer, with "Protocol" as its icon binding.
			if (name.equals(AcceptorsPlugin.DIRECT_NAME))
			{
				setCellRenderer( new ProtocolTableCellRenderer(
					"Protocol",
					AcceptorsPlugin.DIRECT_NAME ));
			}
		}
			
		/**
		 * A WS protocol row's bean name ends with the "/_Default" segment added by the chooser.
		 * This strips that segment so the column shows the referenced element, e.g.
		 * "/P/WS1/_Default" becomes "/P/WS1". The name must contain a '/'. Every other row or
		 * column uses the inherited lookup.
		 */
		protected Object getColumnValue( Object data, IConfigPath propName )
		{		
			IConfigBean bean = (IConfigBean)((ConfigBeanModel)data).getData();

			if (bean.getConfigType().getName().equals("MQ_WS_PROTOCOL")
		 			   && propName.equals(AcceptorsPlugin.DIRECT_NAME))
		 	{
		 		// Strip off the last path segment
		 		String name = bean.getName();
		 		name = name.substring(0,name.lastIndexOf("/"));		 		
		 		return ReferenceToStringConverter.convertToView(name);
		 	}
			else
			{
			    return super.getColumnValue(data, propName);
			}
		}
	}

	//............................................................................	
	//	RemoveProtocolAction	
	class RemoveProtocolAction extends BasicPluginAction
	{
		RemoveProtocolAction( IPlugin plugin, Action targetAction )
		{
			super( plugin, RES_REMOVE );
			setTargetAction(targetAction);
		}
		
		/**
		 * Asks for confirmation before delegating to the stock remove action when any selected row
		 * is a prototype with at least one linked instance. An exception during the check reports
		 * a message and removes nothing.
		 */
		public void actionPerformed( final ActionEvent e )
		{	
			// check if any selected row is a prototype with linked instances
			
			boolean skipDeletion = false;
			
			try
			{
				boolean prototypeExist = false;
							
				int selRows[] = m_protocols.getSelectedRows();
				
				for( int idx = 0; idx<selRows.length; idx++ )
				{ 
					ConfigBeanModel data = 
						(ConfigBeanModel)(((IModelTableModel)m_protocols.getModel()).getRowModel( 
						selRows[idx] ));
			
					IConfigBean config = (IConfigBean)data.getData();
					
					
					if (config != null && config instanceof IConfigPrototype)
					{
						IConfigPrototype proto = (IConfigPrototype)config;
						
						if ( proto.getPrototypeInstances().size () > 0 )
						{
							prototypeExist = true;
							// A single confirmation covers the whole selection, however many
							// templates it contains.
							break;
						}													
					}
				}
					
				if ( prototypeExist == true )
				{
					int answer = MgmtConsole.getMgmtConsole().showConfirmDialog(
						"Deleting a protocol template will remove all linked instances.\nAre you sure you want to delete?",
						"Delete Protocol Template",
					  JOptionPane.QUESTION_MESSAGE,
					  JOptionPane.YES_NO_OPTION );
						
					// Only an explicit Yes proceeds with deletion. Closing the dialog or any other
					// answer cancels the removal.
					if (answer != JOptionPane.YES_OPTION) 
					{
						skipDeletion = true;
					}
				}
			}
			catch (Exception ex)
			{
				MgmtConsole.getMgmtConsole().notifyMessage( 3, "Failed to delete Protocol(s) - failed template checks.", false );				
				return;
			}
					
			if (skipDeletion == false)	
			{
				super.actionPerformed(e); //let the original(Remove) action  handle the removal
			}
		}
	}

	//............................................................................	
	//	EditProtocolAction	
	class EditProtocolAction extends BasicPluginAction
	{
		final JAcceptorsDirectDialog dialog = JAcceptorsDirectDialog.this;

		EditProtocolAction( IPlugin plugin )
		{
			super( plugin, RES_EDIT );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			// Deferred to a later event-dispatch turn. Only the first selected row is edited. Rows
			// whose type has no inbound factory are silently ignored. The dialog edits the row's
			// existing model, so on OK (close command 0) only a repaint of that row is needed.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					try
					{
						int row = m_protocols.getSelectedRow();
						if (row != -1)
						{
							IModelTableModel model =(IModelTableModel)m_protocols.getModel();
							ConfigBeanModel data = (ConfigBeanModel)(model.getRowModel(row));
							IConfigBean instance = (IConfigBean)data.getData();
							IConfigType type = instance.getConfigType();
							
							// Use special config dialog for certain entities
							
							String entityTypeName = type.getName();
							IProtocolConfigFactory factory = getFactory(entityTypeName);
							if (factory != null)
							{
								JConfigDialog entityProps = factory.getDialog( JAcceptorsDirectDialog.this, type);
								
								if (entityProps == null)
								{
									// A factory may return no dialog, in which case the generic
									// protocol dialog is used instead.
									entityProps = new JProtocolsDefaultDialog(JAcceptorsDirectDialog.this,type);
								}
								
								if (entityProps != null)
								{								
									entityProps.setValidator(new ConfigBeanValidator());
									entityProps.editInstance( getPlugin(), data, false);
									entityProps.setVisible(true);
									
									if (entityProps.getCloseCommand() == 0)
									{										
										((AbstractTableModel)m_protocols.getModel()).fireTableRowsUpdated(row,row);
									}
								}
							}
						}
					}
					catch( Exception ex )
					{
						MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to edit protocol." , ex, true);
					}
				}
			});
		}	
		
		/**
		 * Returns the first inbound factory whose type equals the given name, or null if the list
		 * is null or nothing matches.
		 */
		IProtocolConfigFactory getFactory(String entityTypeName) throws Exception
		{
			List protocolsList = MQPluginFactory.getInboundList();
			if (protocolsList != null)
			{
				for(int j=0;j<protocolsList.size();j++)
				{
					IProtocolConfigFactory protocolFactory = (IProtocolConfigFactory)protocolsList.get(j);
					if (protocolFactory != null && protocolFactory.getType().equals(entityTypeName) == true)
					{
						return protocolFactory;
					}
				}
			}
			return null;	
		}
	}



	//............................................................................
	class NewProtocolItemAction extends BasicPluginAction
	{
		public NewProtocolItemAction( IPlugin plugin, IProtocolConfigFactory factory)
		{
			super(plugin,null);
			
			// The menu label comes from the factory, not from a resource key, hence the null key
			// passed to super.
			putValue(NAME,factory.getName());
			m_factory = factory;
		}

		/**
		 * Creates a default bean of the factory's type at the plugin path plus a fresh GUID, then
		 * seeds its content map. It is then edited as a new instance, and only on OK (close
		 * command 0) is the dialog's model added as a table row. On cancel the bean is never added
		 * to the table.
		 */
		public void actionPerformed( ActionEvent e )
		{
			
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{	
					try
					{
				
						// get the config server
						
						IConfigServer configServer = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer();
						// The plugin's config version selects the config type, and createBean
						// below also receives the product version.
						String version = getPlugin().getAttributes().getConfigVersion();
					
						// get the config type
										
						IConfigType configType = configServer.loadConfigType(m_factory.getType(), version );
										
						// create config (default) bean
						
						String elementPath = getPlugin().getPluginPath() + "/" + ConfigFactory.createGUID();
						// New protocols follow the acceptor: inside a template they are created as
						// prototypes too.
						boolean isPrototype = ((ConfigBeanModel)getModel()).getData() instanceof IConfigPrototype;
						IConfigBean defaultBean = ConfigHelper.createBean( configServer, elementPath, m_factory.getType(), version, getPlugin().getAttributes().getProductVersion(), isPrototype);
																										
						// use config dialogs from the config factory
						JConfigDialog dialog;
												
						dialog = m_factory.getDialog(JAcceptorsDirectDialog.this, configType);
						if(dialog == null)
						{
							dialog = new JProtocolsDefaultDialog( JAcceptorsDirectDialog.this, configType );
						}					
																									
						// Runs before the dialog opens so the user sees and can edit the default
						// content-map entries.
						addDefinitionDefaults( defaultBean, m_factory.getContentMapFilter() );
						
						// edit the new instance:
						
						ConfigBeanModel dialogModel = new ConfigBeanModel(defaultBean,ConfigFactory.createGUID());
	
						dialog.setValidator(new ConfigBeanValidator());						
						dialog.editInstance(getPlugin(), dialogModel , true);
						dialog.setVisible(true);
	
						if( dialog.getCloseCommand() == 0 )
						{
							((IModelTableModel)m_protocols.getModel()).addRow(dialog.getModel());						
						}
					}
					catch ( Exception ex )
					{
						MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to create new protocol." , ex, true);						
					}
				}
			});
		}

		private IProtocolConfigFactory m_factory;
	}

	//............................................................................
	//	NewProtocolAction
	
	class NewProtocolAction extends BasicPluginAction
	{
		public NewProtocolAction( IPlugin plugin )
		{
			super( plugin, RES_NEW );
			putValue( SMALL_ICON, ArrowIcon.ARROW_SOUTH );
		}
		
		/**
		 * Rebuilds the popup on each click with one item per inbound factory, then a separator and
		 * the WS chooser. If the factory list is null, the menu stays empty and nothing is shown.
		 * The event source must be the JButton, which anchors the menu.
		 */
		public void actionPerformed( ActionEvent e )
		{
			try
			{

				// Add in all self installed protocols
				
				JPopupMenu menu = new JPopupMenu("-");
				List entityList = MQPluginFactory.getInboundList();
				if (entityList != null)
				{
					for(int i=0;i<entityList.size();i++)
					{
						IProtocolConfigFactory factory = (IProtocolConfigFactory)entityList.get(i);
						menu.add( new JBasicMenuItem( new NewProtocolItemAction( getPlugin(), factory )));						
					}
					
					menu.addSeparator();
					
					// And one for 'using existing ws protocol'
					
					menu.add( new JBasicMenuItem( new WSProtocolChooseAction( getPlugin() )));
	
				}
				
				// Show the menu.

				if ( menu.getComponentCount() > 0  )
				{
					JButton but = (JButton)e.getSource();
				
					Point loc = Helper.getPopupMenuOrigin( but, menu );
					menu.show( but, loc.x, loc.y );
				}
			}
			catch( Exception ex )
			{
				MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to create new protocol." , ex, true);
				
			}
		}
			
	}

	//............................................................................
	//	ProtocolsButtonsPanel	
	class ProtocolsButtonsPanel extends JRowTableButtonPanel 
	{ 
		public ProtocolsButtonsPanel( JRowTable rptab )
		{
			super(rptab);
		}
		
		protected void updateState( ListSelectionModel selmod )
		{			
			// The Add action is always enabled. Remove is enabled whenever one or more rows are
			// selected, and rc is 0 when the selection model is null. Edit is disabled with no
			// selection or when the first selected row is MQ_WS_PROTOCOL; otherwise it is enabled
			// only for exactly one selected row.
			int rowSelected = -1;
			
			int rc = selmod != null ? getSelectedRowCount(selmod) : 0;
			
			if(getAddAction() != null)
			{
				getAddAction().setEnabled(true);
			}

			if(getEditAction() != null)
			{	
				rowSelected = getTable().getSelectedRow();	
				
				if ( rowSelected == - 1 )
				{
					getEditAction().setEnabled(false);			
				}
				
				
				if ( rowSelected != -1 )
				{
					ConfigBeanModel model = (ConfigBeanModel)((IModelTableModel)getTable().getModel()).getRowModel( rowSelected );
					IConfigBean config = null;
					// A missing row model leaves config null, so Edit then depends only on the
					// selection count.
					if (model != null)
					{
						config = (IConfigBean)model.getData();			
					}
	
					// Disable EDIT if entity is MQ_WS_PROTOCOL
	
					if (config != null && config.getConfigType().getName().equals("MQ_WS_PROTOCOL"))
					{
						getEditAction().setEnabled(false);
					}
					else
					{
						getEditAction().setEnabled(rc == 1);
					}
				}
			}
			
			if(getRemoveAction() != null)
			{	
				getRemoveAction().setEnabled(rc > 0);
			}
		}
	} // class ProtocolsButtonsPanel

	//............................................................................
	
}
