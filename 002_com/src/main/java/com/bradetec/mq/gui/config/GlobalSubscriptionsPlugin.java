/*
 * Shows and edits a broker's global subscription rules in the management console. The plugin
 * builds a table pane from the SUBSCRIPTIONS attribute map of its config bean. It shows a message
 * pane instead when the grandparent plugin is unreadable or the broker belongs to a cluster. Menu
 * actions open a property-sheet dialog: its validator derives each rule's key from its topic, and
 * its propagator writes the map back through the config server, committing or rolling back when
 * the server is transacted. Deletion removes the keyed entry the same way, and after any change
 * the actions call refresh so the table rereads the map.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.perms.ManagementSecurityUtils;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.ITableContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Tree node for the subscriptions of one broker; its grandparent in the tree is taken to be the
 * broker plugin, whose path is handed to the property sheet.
 */
public class GlobalSubscriptionsPlugin extends AbstractConfigPlugin
{
    public static final String RES_TOPIC = "global_subscription.topic";
    public static final IConfigPath SUBSCRIPTIONS = ConfigFactory.createConfigPath("SUBSCRIPTIONS");
    /**
     * Path of a single rule inside the subscriptions map, used only to look up the attribute
     * description that the dialog and table rows are built from.
     */
    public static final IConfigPath SUBSCRIPTIONS_ENTRY = ConfigFactory.createConfigPath( SUBSCRIPTIONS )
        .append( "entry" );
    /**
     * Attribute paths read from each rule entry to fill the two table columns.
     */
    public static final IConfigPath NODES = ConfigFactory.createConfigPath("NODES");
    public static final IConfigPath TOPIC = ConfigFactory.createConfigPath("TOPIC");
    
    /**
     * content pane of this plugin
     */
    private IContentPane m_contentPane = null;
    
    /**
     * Constructor.
     *
     * @param context IPluginContext context for this plugin.
     * @param type String the type name.
     * @param attributes Map Map of TreeNode attributes.
     */
    public GlobalSubscriptionsPlugin(IPluginContext context, String type, Map attributes)
    {
        super( context, type, attributes );
    }
    
    /**
     * No property sheet is offered for the node itself; rules are edited one at a time through the
     * actions below.
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public boolean expand()
    {
        // The node never expands in the tree, since rules appear as table rows rather than child
        // nodes.
        return false;
    }

    /**
     * @see com.bradetec.ma.plugin.IPlugin#getPluginContentPane()
     */
    public IContentPane getPluginContentPane()
    {
        // Delegates each time, so the cluster check in createPluginContentPane is redone on every
        // request rather than frozen at first display.
        return createPluginContentPane();
    }

    /**
     * create a pane to display the properties of this config beans.
     * @return IContentPane the content pane
     */
    public IContentPane createPluginContentPane()
    {
        TreeNode attachment = null;
        try
        {
            // Any failure walking up two levels leaves attachment null, so the instanceof test
            // fails and the readability check is skipped rather than aborting pane creation.
            attachment = getParent().getParent();
        }
        catch(Exception e)
        {
        }

        if( attachment instanceof AbstractGUIPlugin )
        {
            ManagementSecurityUtils.Readability readable = ManagementSecurityUtils.getReadability((IPlugin)attachment);
            // plugin is not visible
            if( !readable.readable )
            {
                // An unreadable grandparent yields a fresh message pane that is not stored in
                // m_contentPane, so the cache is untouched.
                return new MessageContentPane( this, readable.message );
            }
        }

        // only show this data if it's a stand alone broker.
        // for broker cluster members, the global subscriptions only show up at the cluster level
        try
        {
            // Assumes the parent is a RoutesNodePlugin whose model wraps the broker bean; a wrong
            // type throws and falls into the catch below.
            ConfigBeanModel model = (ConfigBeanModel)((RoutesNodePlugin)getParent()).getModel();
            IConfigBean bean = (IConfigBean)model.getData();

            // A broker bean carrying a cluster reference counts as a cluster member; any other
            // type, or a broker without one, gets the rule table.
            if( bean.getConfigType().getName().equals("MQ_BROKER") &&
                bean.getAttribute( BrokerPlugin.REF_CLUSTER ) != null )
            {
                // Reuses an existing message pane but replaces a table pane, so toggling cluster
                // membership swaps the pane kind.
                if( m_contentPane == null ||
                    !( m_contentPane instanceof MessageContentPane ) )
                {
                    m_contentPane = new MessageContentPane( this, "Cluster Member - Global Subscriptions are at cluster level");
                }
            }
            else
            {
                if( m_contentPane == null ||
                    !(m_contentPane instanceof GlobalSubscriptionsContentPane) )
                    m_contentPane = new GlobalSubscriptionsContentPane(this);
            }
        }
        catch( Exception e )
        {
            // On failure the method still returns whatever pane was cached before, which is null
            // on the first call.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create content pane", e, false );
        }
        
        return m_contentPane;
    }

    /**
     * Gets the menu items for the specified type.
     * @param type int menu type.
     * @return the menu items for the specified type.
     */
    public JComponent[] getMenuItems( int type )
    {
        try
        {
            // Loads the broker bean fresh from the config server by its plugin path instead of
            // trusting the parent's in-memory model, so a cluster reference stored since the last
            // load is seen.
            IConfigServer configServer = ((IConfigBean)((ConfigBeanModel)getModel()).getData()).getConfigServer();
			BrokerPlugin broker = (BrokerPlugin)getParent().getParent();	// HACK: Makes two assumptions !!
            IConfigBean bean = (IConfigBean)configServer.loadConfigElement(broker.getPluginPath());
            if( bean.getConfigType().getName().equals("MQ_BROKER") &&
                bean.getAttribute( BrokerPlugin.REF_CLUSTER ) != null )
            {
                // Cluster members get no menu at all, for every menu type.
                return null;
            }
        }
        catch(Exception e)
        {
        }

        // Failures in the check above are ignored and menus are built as for a stand-alone broker.
        // Type 1 gives the New item, types 5 and 7 defer to the superclass, and all other types
        // give no items.
        if( type == 1 )
        {
            JBasicMenuItem menuItem = new JBasicMenuItem( new NewAction( this ) );
            return new JComponent[] { menuItem };
        }
        else if( ( type == 5 ) || ( type == 7 ) )
        {
            return super.getMenuItems( type );
        }
        return null;
    }

    /**
     * Left empty so this node contributes no annotation menu entries.
     */
    protected void addAnnotationMenu(List arrPlugins) {
    }
    
    /**
     * Table column that flattens list- or map-valued attributes into one comma-joined string so a
     * multi-valued node setting fits in a single cell.
     */
    class NodesTableColumn extends ConfigBeanTableColumn
    {
        public NodesTableColumn(int idx, IConfigPath path, String name, int width)
        {
            super( idx, path, name, width );
        }
        
        public Object getColumnValue(Object obj)
        {
            Object result = null;
            
            ConfigBeanModel model = (ConfigBeanModel)obj;
            // The name column shows the model's view name, which for a rule is its map key such as
            // Subscription_orders.
            if( m_configPath.equals(ConfigBeanModel.NAME) )
            {
                result = model.getViewName();
            }
            else
            {
                result = model.getData().getAttribute(m_configPath);

                if( result instanceof IAttributeList )
                {
                    // A list holding a and b renders as a,b; each element is cast to String, so a
                    // non-string element throws ClassCastException.
                    Iterator iter = ((IAttributeList)result).iterator();
                    StringBuffer buf = new StringBuffer();
                    while( iter.hasNext())
                    {
                        buf.append((String)iter.next());
                        if( iter.hasNext() )
                            buf.append(",");
                    }
                    result = buf.toString();
                }
                else if( result instanceof IAttributeMap )
                {
                    // For a map, only the values are joined, in key-set order; the keys are not
                    // shown.
                    IAttributeMap nodesAttributes = (IAttributeMap)result;
                    Iterator iter = nodesAttributes.keySet().iterator();
                    StringBuffer buf = new StringBuffer();
                    while( iter.hasNext())
                    {
                        buf.append((Object)nodesAttributes.getAttribute((String)iter.next()));
                        if( iter.hasNext() )
                            buf.append(",");
                    }
                    result = buf.toString();
                }
            }
            
            return result;
        }
    }

    /**
     * Table of rules: each row is one entry of the SUBSCRIPTIONS map, with the Topic column
     * followed by the Nodes column.
     */
    class GlobalSubscriptionsContentPane extends ConfigBeanTableContentPane
    {
        GlobalSubscriptionsContentPane( IPlugin plugin )
        {
            super( plugin );
        }
        
        public TableColumn[] getColumns() 
        {
            TableColumn[] columns = new TableColumn[]
                                      {
                new ConfigBeanTableColumn( 0, TOPIC, "Topic", 50),
                new NodesTableColumn( 1, NODES, "Nodes", 50),
                                      };
            
            // Rows of a template prototype are drawn in bold italics in the Topic column only.
            if (((IConfigPlugin)getPlugin()).isTemplatePrototype())
            { 
               columns[0].setCellRenderer(new GSTemplateTableCellRenderer()); 
            }
                                      
            return columns;
        }
        
        // return the model of the container.
        protected ConfigBeanModel getRowModel( IPlugin plugin )
        {
            // Stays null when the plugin has no model or no data, which leaves the table without a
            // row source.
            ConfigBeanModel listItem = null;
            
            // reflect changes from plugin attributes model
            ConfigBeanModel model = (ConfigBeanModel)( ( IConfigPlugin )plugin ).getModel();
            if( model != null && model.getData() != null )
            {
                IAttributeDescription ad = model.getType().getAttributeDescription( SUBSCRIPTIONS_ENTRY );
                IAttributeMap attrMap = (IAttributeMap)model.getData().getAttribute( SUBSCRIPTIONS );                
                // Wraps the subscriptions map as a container model whose children are described by
                // the entry description; its name is the last path component, SUBSCRIPTIONS.
                listItem = new ConfigBeanModel( attrMap, ad, SUBSCRIPTIONS.getLastComponent() );
            }

            return listItem;
        }
        
        /**
         * Get the menu items for this copntent pane.
         * @param type int
         * @return JComponent[] 
         */
        public JComponent[] getMenuItems( int type )
        {
            // Row menu type 4 offers Delete and type 6 offers the default Edit action; other types
            // give no items.
            if( type == 4 )
            {
                return new JComponent[] { new JBasicMenuItem( new DeleteAction( getPlugin() ) ) };
            }
            if( type == 6 )
            {
                return new JComponent[] { new JBasicMenuItem( getDefaultAction() ) };
            }
            return null;
        }
        
        /**
         * Return the default menu item action
         */
        public BasicAction getDefaultAction()
        {
            // A new EditAction is built on each call, so double-click and menu share the same
            // behaviour but not the same instance.
            return new EditAction( getPlugin() );
        }

    }

    /**
     * the action to add a new global subscription rule
     */
    class NewAction extends BasicPluginAction
    {
        /**
         * constructor
         */
        public NewAction(IPlugin plugin)
        {
            // The second argument is the resource key for the action's label.
            super(plugin, "GlobalSubscriptionsPlugin.new");
        }

        /**
         * actual action work
         * @param event ActionEvent
         * @see ActionEvent
         */
        public void actionPerformed(ActionEvent event)
        {
            // A new entry map is created from the subscriptions map but is inserted only by the
            // propagator after validation, so cancelling the dialog leaves the map unchanged.
            try 
            {
                // get the configBean
                IConfigBean subscriptions = (IConfigBean)((ConfigBeanModel)GlobalSubscriptionsPlugin.this.getModel()).getData();

                // get the subscriptions attribute map
                IAttributeMap routeList = (IAttributeMap)subscriptions.getAttribute(SUBSCRIPTIONS);

                // get the attribute description for a subscription entry
                IAttributeDescription subscriptionDescription = subscriptions.getConfigType().getAttributeDescription(SUBSCRIPTIONS_ENTRY);

                // create an new attribute map for the subscription
                IAttributeMap subscriptionMap = routeList.createAttributeMap("entry");

                // ask user for new subscription info
                JPropSheetDialog dialog = new GlobalSubscriptionPropSheet( MgmtConsole.getMgmtConsole(),
                                                             subscriptionDescription, 
                                                             ((AbstractConfigPlugin)GlobalSubscriptionsPlugin.this.getParent().getParent()).getPluginPath());

                // set the sheet's validator and propagator
                dialog.setValidator( new GlobalSubscriptionValidator() );
                // The validator assigns the view name that the propagator later uses as the map
                // key, so both must be installed before the dialog is shown.
                dialog.setPropagator( new GlobalSubscriptionPropagator(subscriptions) );

                // edit a new instance plugin.
                dialog.editInstance(getPlugin(), new ConfigBeanModel(subscriptionMap, subscriptionDescription, null), true);
                
                // show the sheet
                dialog.setVisible(true);
                
                // Only a close command of 0 triggers a refresh; any other close leaves the table
                // as it is.
                boolean addFlag = dialog.getCloseCommand() == 0;
                if( addFlag )
                    GlobalSubscriptionsPlugin.this.refresh();
            } 
            catch( Exception exc ) 
            {
                // Any failure, including a wrong grandparent type or a missing subscriptions map,
                // ends here with a console message instead of propagating.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to add new subscription rule.", exc, true);
            }
        }
    }

    /**
     * An action to edit the global subscription in the routing table
     */
    class EditAction extends BasicPluginAction {
        /**
         * constructor
         */
        public EditAction( IPlugin plugin ) {
            // Shares the generic edit-properties label key.
            super( plugin, "edit.properties" );
        }

        /**
         * actual action work
         * @param event ActionEvent
         * @see ActionEvent
         */
        public void actionPerformed( ActionEvent event ) {
            // Acts on whatever row is selected in the plugin's current pane; with no selection the
            // model is null, the dialog setup throws, and the error is reported.
            try {
                // get selected subscription rule
                ConfigBeanModel model = ( ConfigBeanModel ) ( ( ITableContentPane ) getPlugin().getPluginContentPane() ).getSelectedItem();

                // edit the group model 
                IConfigBean subscriptions = ( IConfigBean ) ( ( ConfigBeanModel ) getPlugin().getModel() ).getData();
                subscriptions.getConfigServer();

                // display property sheet
                AbstractConfigPlugin parentPlugin = (AbstractConfigPlugin)GlobalSubscriptionsPlugin.this.getParent().getParent();
                // The dialog is built from the selected row's own type and the broker path of the
                // grandparent plugin.
                JPropSheetDialog dialog = new GlobalSubscriptionPropSheet( MgmtConsole.getMgmtConsole(),
                                                         model.getType(), parentPlugin.getPluginPath());

                // set the sheet's validator and propagator
                dialog.setValidator( new GlobalSubscriptionValidator() );
                dialog.setPropagator( new GlobalSubscriptionPropagator(subscriptions) );

                // Passing false opens the dialog on the existing entry, so saving goes through
                // propagateModelEdit and stores the whole subscriptions bean.
                dialog.editInstance( getPlugin(), model, false );
                dialog.setVisible( true );

                int closeCmd = dialog.getCloseCommand();

                if( closeCmd == 0 ) {
                    GlobalSubscriptionsPlugin.this.refresh();
                }
            } catch( Exception exc ) {
                MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to edit the subscription rule.", exc, true );
            }
        }
    }

    /**
     * An action to delete a global subscription from the routing table
     */
    class DeleteAction extends BasicPluginAction
    {

        /**
         * constructor
         */
        public DeleteAction(IPlugin node)
        {
            // Uses the shared delete label key.
            super(node, "edit.delete");
        }

        public void actionPerformed(ActionEvent event)
        {
            JWaitCursor wait = null;
            Exception error = null;

            try
            {
                // Confirmation comes before any work, so declining creates no wait cursor and
                // changes nothing.
                int option = MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to delete this Global Subscription rule?", "Remove Global Subscription Rule",
                                                      JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);

                if (option == JOptionPane.YES_OPTION)
                {
                    IConfigBean subscriptions = (IConfigBean)((ConfigBeanModel)getPlugin().getModel()).getData();
                    // With no row selected selectedItem is null and the call below throws; the
                    // exception is kept and reported after cleanup.
                    ConfigBeanModel selectedItem = (ConfigBeanModel)((ITableContentPane)getPlugin().getPluginContentPane()).getSelectedItem();
                    wait = new JWaitCursor(MgmtConsole.getMgmtConsole());
                    // The rule is removed by its view name, which is its key in the subscriptions
                    // map.
                    GlobalSubscriptionsPlugin.this.deleteGlobalSubscription(subscriptions, selectedItem.getViewName(), selectedItem.getData());
                    GlobalSubscriptionsPlugin.this.refresh();
                }
            }
            catch(Exception exc)
            {
                // The error is held until after the finally block so the wait cursor is released
                // before the message dialog appears.
                error = exc;
            }
            finally
            {
                if( wait != null )
                    wait.release();
            }
            if( error != null )
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to delete the subscription rule.", error , true);
        }
    }

    /**
     * Writes rule changes back through the config server. It holds the whole subscriptions bean,
     * because rules are stored as entries of that bean rather than as separate elements.
     */
    class GlobalSubscriptionPropagator extends ConfigBeanPropagator
    {
        private IConfigBean m_subscriptions;

        public GlobalSubscriptionPropagator(IConfigBean subscriptions)
        {
            m_subscriptions = subscriptions;
        }
        
        /**
         * Edits store the entire subscriptions bean; the edited entry is not located or copied
         * here.
         */
        public void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException
        {
            JWaitCursor jc = new JWaitCursor( MgmtConsole.getMgmtConsole() );
            IConfigServer configServer = m_subscriptions.getConfigServer();
            try 
            {
                // Commit runs only after a successful store and only when the server is
                // transacted; on failure a rollback is tried and its own error is dropped, so the
                // store error is the one rethrown.
                configServer.storeConfigElement(m_subscriptions);
                
                if( configServer.isTransacted() )
                    configServer.commit();
            } 
            catch (Exception e) 
            {
                try 
                {
                    if( configServer.isTransacted() )
                        configServer.rollback();
                }
                catch(Exception exc)
                {
                }
                throw new ModelPropagationException( e );
            } 
            finally 
            {
                if( jc != null )
                {
                    jc.release();
                    jc = null;
                }
            }
        }

        /**
         * propagate the model creation.
         * @param modelObject ModelObjectAdapter
         */
        public void propagateModelCreation( ModelObjectAdapter modelObject ) throws ModelPropagationException
        {
            JWaitCursor jc = new JWaitCursor( MgmtConsole.getMgmtConsole() );
            // The model carries the view name the validator set, such as Subscription_orders, and
            // the entry map built in NewAction.
            ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();
            IConfigServer configServer = m_subscriptions.getConfigServer();
            try 
            {
                IAttributeMap subscriptionRules = (IAttributeMap)m_subscriptions.getAttribute(SUBSCRIPTIONS);
                // The key is the view name set by the validator, which rejects a topic that
                // already has a rule.
                subscriptionRules.setAttribute( model.getViewName(), model.getData() );
                configServer.storeConfigElement( m_subscriptions );
                
                if( configServer.isTransacted() )
                    configServer.commit();
            } 
            catch (Exception e) 
            {
                try 
                {
                    if( configServer.isTransacted() )
                        configServer.rollback();
                }
                catch(Exception exc)
                {
                }
                throw new ModelPropagationException( e );
            } 
            finally 
            {
                if( jc != null )
                {
                    jc.release();
                    jc = null;
                }
            }
        }
    }

    /**
     * Checks a new rule before it is saved and assigns the view name that becomes its unique key
     * in the subscriptions map.
     */
    class GlobalSubscriptionValidator extends ConfigBeanValidator
    {
        public void validateModelCreation(ModelObjectAdapter modelObject) throws ModelValidationException
        {
            // Generic bean validation runs first, so its errors surface before the topic check.
            super.validateModelCreation(modelObject);

            try
            {
                ConfigBeanModel model = (ConfigBeanModel)modelObject.getModelObject();

                // calculate the view name and put it as the key in the subscriptions attribute map
                // view name must be unique.
                IAttributeMap data = model.getData();            
                String topic = (String) data.getAttribute(TOPIC);
    
                // Key derivation: topic orders gives Subscription_orders, and a null topic gives
                // Subscription_null because StringBuffer appends the text null.
                StringBuffer viewName = new StringBuffer("Subscription_");
                viewName.append( topic );
                IConfigBean subscriptions = (IConfigBean)((ConfigBeanModel)GlobalSubscriptionsPlugin.this.getModel()).getData();
                IAttributeMap rules = (IAttributeMap)subscriptions.getAttribute( SUBSCRIPTIONS );
                // A duplicate topic is rejected with a named message; a missing map is allowed and
                // the check is skipped.
                if( rules != null && rules.getAttribute( viewName.toString() ) != null )
                    throw new ModelValidationException("A global subscription rule for topic " + topic + " already exists");
                model.setViewName( viewName.toString() );
            }
            catch(ModelValidationException e)
            {
                // Rethrown unchanged so the duplicate-topic message reaches the dialog instead of
                // the generic one below.
                throw e;
            }
            catch(Exception e)
            {
                throw new ModelValidationException("Could not set hidden attribute");
            }
        }
    }
    
    /**
     * Removes one rule and persists the bean. On failure it tries a rollback when transacted,
     * ignores any rollback error and rethrows the original exception so the caller can report it.
     */
    protected void deleteGlobalSubscription( IConfigBean subscriptions, String viewName, IAttributeMap nodeMembers ) throws Exception
    {
        IConfigServer configServer = subscriptions.getConfigServer();
        try
        {
            // Builds the path SUBSCRIPTIONS then viewName, for example
            // SUBSCRIPTIONS/Subscription_orders, addressing one entry of the map.
            IConfigPath itemPath = ConfigFactory.createConfigPath( SUBSCRIPTIONS ).append( new String[] { viewName } );
            subscriptions.removeAttribute( itemPath );
            configServer.storeConfigElement( subscriptions );
            if( configServer.isTransacted() )
                configServer.commit();
        }
        catch(Exception e)
        {
            try
            {
                if( configServer.isTransacted() )
                    configServer.rollback();
            }
            catch(Exception exc)
            {
            }
            throw e;
        }
    }

    /**
     * Specialized table cell renderer for gs entries of a template.
     * It renders the entries in bold italics.
     * 
     */
    private class GSTemplateTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer
    {
        /** hightlight ("synchronized") font */
        private Font    m_highlightFont = null;
        
        /**
         * Constructor.
         * 
         */
        protected GSTemplateTableCellRenderer()
        {
            super(SwingConstants.LEFT);
        }
        
        /**
         * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
         */
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, boolean hasFocus, 
                                                       int row, int column) 
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                                row, column);

            // The bold italic font is derived once from the first table rendered and reused for
            // every later cell.
            if (m_highlightFont == null) 
            {
                m_highlightFont = table.getFont().deriveFont(Font.BOLD | Font.ITALIC);
            }

            setFont(m_highlightFont);
                
            return this;
        }
    }
}
