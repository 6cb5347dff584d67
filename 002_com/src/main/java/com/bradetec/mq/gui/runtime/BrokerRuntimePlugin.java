/*
 * Represents a running broker in the management console tree: expand inserts one child node per
 * entry of CHILD_FACTORY, and the node's menus add storage, synchronization, activation and
 * CRL-cache operations. The replication state, read from the RuntimeBean attribute
 * ReplicationState, drives isWaiting and isActivityAllowed. The inner actions use those checks or
 * isComponentAvailable to decide when they are enabled. Each action asks for confirmation or input
 * in a dialog and then invokes an operation on the broker with an argument array and a matching
 * type-name signature. getPluginMenuItems merges these items into the inherited menu, under the
 * operations submenu when one exists.
 */
package com.bradetec.mq.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.runtime.RuntimeStopAction;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenu;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.ma.plugin.IRuntimeContext;
import com.bradetec.ma.plugin.IRuntimePlugin;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class BrokerRuntimePlugin extends ComponentPlugin
{

    // Broker MBean attribute keys
    public static final String ATTRIBUTE_BROKER_NAME = "BrokerName";
    public static final String ATTRIBUTE_ROUTING_NODE_NAME = "RoutingNodeName";
    public static final String ATTRIBUTE_CLUSTER_NAME = "ClusterName";
    public static final String ATTRIBUTE_SECURITY_ENABLED = "SecurityEnabled";

    /**
     * Replication state codes as read from the ReplicationState attribute; getReplicationState
     * uses -1 for a state it could not read.
     */
    private static final int WAITING_STATE = 1;
    private static final int STANDALONE_STATE = 2;
    private static final int ACTIVE_STATE = 3;
    private static final int ACTIVE_SYNC_STATE = 5;

    public static final String CONTENT_PANE_INACTIVE_INFO_MESSAGE = "Broker in 'Standby' or 'Waiting' state - Broker operations can be viewed on the peer broker";

    public static final String CONTENT_PANE_NOPERM_INFO_MESSAGE = "You do not have permission to get this information";

    /**
     * Type keys of the child nodes, looked up and inserted by expand in this order; a key with no
     * factory for the current config version stops the loop at that entry.
     */
    private static final String[] CHILD_FACTORY = {
        "MQ_QUEUES",
        "MQ_CONNECTIONS",
        "MQ_XATRANSACTIONS",
        "MQ_GLOBALQUEUEADVERTISEMENTS",
        "MQ_GLOBAL_SUBSCRIPTIONS",
        "MQ_DURABLESUBSCRIPTIONS",
        "MQ_ROUTINGQUEUES",
        "MQ_SOAP_RELIABLE_SEQUENCES"
    };

    public BrokerRuntimePlugin( IPluginContext context, String name, Map mwData ) { super( context, name, mwData ); }

    /**
     * Looks up each child factory by type key, config version and product version, and inserts the
     * created plugin under this node. Any failure is reported through the console and ends the
     * loop, so children inserted before it stay; the method returns true whatever happens.
     */
    public boolean expand()
    {
        try
        {
            String configVersion = getAttributes().getConfigVersion();
            String productVersion = getAttributes().getProductVersion();
            IRuntimeContext rc = getPluginContext().getRuntimeContext();
            int index;
            IPluginFactory factory;
            IPlugin plugin;

            // Get each child factory.
            for ( int i = 0; i < CHILD_FACTORY.length; ++i )
            {
                index = i;

                factory = rc.getPluginFactory( CHILD_FACTORY[index], configVersion, productVersion );
                if ( factory == null )
                    throw new Exception( "Failed to find factory for " + CHILD_FACTORY[index] + " " + configVersion );

                // The child's name is the factory's display type, and no data map is passed.
                plugin = factory.createPlugin( getPluginContext(), factory.getAttributes().getDisplayType(), productVersion, null );
                insert( plugin );
            }
        }
        catch ( Exception e )
        {
            MgmtConsole.getMgmtConsole().notifyMessage( 4, "BrokerRuntimePlugin::expand failed", e, true );
        }
        return true;
    }

    public IContentPane createPluginContentPane()
    {
        return new PluginContentPane( this );
    }

    /**
     * True only when the component is available and its replication state is WAITING_STATE (1); a
     * permission failure propagates from getReplicationState.
     */
    public boolean isWaiting() throws ManagePermissionDeniedException
    {
        if ( !isComponentAvailable() ) return false;

        return (getReplicationState() == WAITING_STATE);
    }

    /**
     * Unavailable components and unreadable states (-1) give false; otherwise states 2, 3 and 5
     * allow activity, so a waiting broker in state 1 does not.
     */
    public boolean isActivityAllowed() throws ManagePermissionDeniedException
    {
        if ( !isComponentAvailable() ) return false;

        int state = getReplicationState();

        if (state == -1)
        {
            return false;
        }
        return (state == STANDALONE_STATE || state == ACTIVE_STATE || state == ACTIVE_SYNC_STATE);
    }
    
    /**
     * Reads the ReplicationState attribute from the model, which must be a RuntimeBean. An
     * IllegalArgumentException caused by a permission denial is reported and its cause rethrown,
     * so callers can tell a refusal from an unknown state; any other IllegalArgumentException
     * becomes -1.
     */
    private int getReplicationState() throws ManagePermissionDeniedException
    {
        try
        {
            Integer state = (Integer)((RuntimeBean)getModel()).getAttribute("ReplicationState");
            return state.intValue();
        }
        catch ( IllegalArgumentException e )
        {
            if ( e.getCause() instanceof ManagePermissionDeniedException )
            {
                MgmtConsole.getMgmtConsole().notifyMessage( 4, "BrokerRuntimePlugin::check replication state failed", e.getCause(), false );
                throw (ManagePermissionDeniedException)e.getCause();
            }
            return -1;
        }        
    }

    // Used for adding features to the Runtime MgmtConsole Property Sheets.
    public JPropSheetDialog getPropSheetDialog()
    {
        // Creates a new sheet on each call, owned by the console frame.
        return new BrokerRuntimePropertySheet( MgmtConsole.getMgmtConsole() );
    }

    /**
     * Builds a submenu headed by an InitStoragePluginAction with create, recreate and delete
     * items. All three call the same operation and differ only in the init type they pass; the
     * upgrade type is not offered here.
     */
    protected JBasicMenu createStorageMenu(String name, String operation)
    {
        JBasicMenu storageMenu = new JBasicMenu( new InitStoragePluginAction( this, name ));
        storageMenu.add( new JBasicMenuItem( new InitStorageAction( this, "BrokerRuntimePlugin.Create", operation, InitStorageAction.INIT_STORAGE_CREATE)));
        storageMenu.add( new JBasicMenuItem( new InitStorageAction( this, "BrokerRuntimePlugin.Recreate", operation, InitStorageAction.INIT_STORAGE_RECREATE)));
        storageMenu.add( new JBasicMenuItem( new InitStorageAction( this, "BrokerRuntimePlugin.Delete", operation, InitStorageAction.INIT_STORAGE_DELETE)));
        return storageMenu;
    }
    
    /**
     * Replaces the inherited stop item so that stopping a broker shows its own warning text.
     */
    protected JComponent getOperationsStopMenuItem()
    {
        return new JBasicMenuItem( new BrokerRuntimeStopAction(this) );
    }
    
    /**
     * Builds fresh menu items on every call, then searches the inherited items for a JMenu whose
     * action command is operations and appends the four broker items to it. When no such menu
     * exists, the items are merged with the inherited ones by Helper.combineMenu, or they become
     * the whole menu if the inherited result is null.
     */
    public JComponent[] getPluginMenuItems()
    {
        JComponent[] fetchedMenuItems;
        JComponent[] newMenuItems;
        JBasicMenuItem syncStorageMenu = new JBasicMenuItem(new SynchronizeStorageAction(this, "BrokerRuntimePlugin.SynchronizeStorage",  "syncMessageStore"));
        JBasicMenuItem activateWaitingBroker = new JBasicMenuItem(new ActivateWaitingBrokerAction(this, "BrokerRuntimePlugin.ActivateWaitingBroker",  "activateWaitingBroker"));
        JBasicMenuItem forceCRLUpdate = new JBasicMenuItem(new ForceCRLUpdateAction(this, "BrokerRuntimePlugin.ForceCRLUpdate"));

        // Nests the all-storage and duplicate-detection menus under one header, separated by a
        // line; both are built by createStorageMenu with different operations.
        JBasicMenu initStorageMenu = new JBasicMenu( new InitStoragePluginAction( this, "BrokerRuntimePlugin.InitStorage" ));
        JBasicMenu allStorageMenu = createStorageMenu( "BrokerRuntimePlugin.InitAllStorage", "initMessageStore");
        JBasicMenu dupStorageMenu = createStorageMenu( "BrokerRuntimePlugin.InitDupStorage", "initDuplicateDetectionStore");
        initStorageMenu.add( allStorageMenu);
        initStorageMenu.addSeparator();
        initStorageMenu.add( dupStorageMenu);
        boolean operationsFound = false;

        fetchedMenuItems =  super.getPluginMenuItems();

        if (fetchedMenuItems != null)
        {
            for (int i = 0; i < fetchedMenuItems.length; i++)
            {
                if (fetchedMenuItems[i] instanceof JMenu)
                {
                    JMenu fetchedMenu = (JMenu)fetchedMenuItems[i];
                    String key = fetchedMenu.getActionCommand();
                    if (key != null && key.equals("operations"))
                    {
                        fetchedMenu.add( initStorageMenu);
                        fetchedMenu.add( syncStorageMenu);
                        fetchedMenu.add( activateWaitingBroker);
                        fetchedMenu.add( forceCRLUpdate);
                        operationsFound = true;
                        // Only the first matching operations menu receives the items.
                        break;
                    }
                }
            }
        }
        
        if (!operationsFound)
        {
            if (fetchedMenuItems == null)
            {
                newMenuItems = new JComponent[] { initStorageMenu, syncStorageMenu, activateWaitingBroker, forceCRLUpdate};
            }
            else
            {
                newMenuItems = Helper.combineMenu(fetchedMenuItems,
                                               new JComponent[] { initStorageMenu, syncStorageMenu, activateWaitingBroker, forceCRLUpdate},
                                               false);
            }
        }
        else
        {
                // The new items now sit inside the returned operations menu, so the inherited
                // array is returned as is.
                newMenuItems = fetchedMenuItems;
        }
        
        return newMenuItems;
    }

    // Override the StopAction that will be performed on a "Stop" function on this component.
    class BrokerRuntimeStopAction extends RuntimeStopAction
    {
        /**
         * Keeps the inherited stop behaviour but uses a broker-specific confirmation text;
         * isEnabled adds no condition of its own.
         */
        public BrokerRuntimeStopAction( IRuntimePlugin owner )
        {
            super( owner, "ComponentPlugin.stop", "Are you sure you want to stop this broker?\nWarning: If the broker is performing management tasks then stopping it will severely limit your ability to manage your applications." );
        }

        public boolean isEnabled()
        {
            return super.isEnabled();
        }
    }

    // Location for the message or duplicate detection storage.
    class JLocationDialog extends JMADialog
    {
        /**
         * Created in maInitialize, so getText works only after the dialog has been initialized.
         */
        private JTextField m_textField;

        public JLocationDialog( JMAFrame jFrame, String header )
            {
            super( jFrame, header );
            }
        
        public void maInitialize()
        {
            JPartitionPanel panel = new JPartitionPanel( true, "p,r", null, 0, 0, 0 );
            JPartitionPanel panel2 = new JPartitionPanel("");
            m_textField = new JTextField( 30 );
            m_textField.setText("");             
            panel2.addRow( "Location path", m_textField);
            panel.add( panel2);

            getContentPane().add( panel );
        }
        
        public void maCleanup()
        {
        // None
        }

        public String getText()
            {
            // Leading and trailing blanks are removed; an empty field yields an empty string,
            // which the caller still sends as the location.
            return m_textField.getText().trim();
            }

        public Action[] getButtonActions()
            {
            // Wraps the default OK and cancel actions under the dialog.ok and dialog.cancel keys.
            Action[] buttonActions = new Action[2];
            buttonActions[0] = new OKAction( getDefaultOKAction() );
            buttonActions[1] = new CloseAction( getDefaultCancelAction() );
            return buttonActions;
            }

        class OKAction extends BasicGuiAction
            {
            public OKAction( Action action )
                {            
                super( "dialog.ok", action ); 
                }
            }

        class CloseAction extends BasicGuiAction
            {
            public CloseAction( Action action )
                {            
                super( "dialog.cancel", action ); 
                }
            }
    }

    /**
     * Sends the operation given at construction, syncMessageStore from the menu, with one String
     * argument: the location typed into a JLocationDialog.
     */
    class SynchronizeStorageAction extends RuntimeAction
    {
        public SynchronizeStorageAction( IRuntimePlugin owner, String key, String operation )
        {
            super( owner, key, operation );
        }

        /**
         * Enabled only while isComponentAvailable is false, the same condition as the storage init
         * header.
         */
        public boolean isEnabled()
        {
            return !BrokerRuntimePlugin.this.isComponentAvailable();
        }

        public void actionPerformed( ActionEvent event )
        {
            JLocationDialog jLocationDialog;
            // Declining the confirmation returns before any dialog is shown.
            if (MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to synchronize the storage?", "Perform operation", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;
            jLocationDialog = new JLocationDialog( MgmtConsole.getMgmtConsole(), "synchronize");

            jLocationDialog.setResizable(false);
            jLocationDialog.setVisible(true);
            // The operation runs only when the dialog reports close command 0; any other way of
            // closing leaves the broker untouched.
            if ((jLocationDialog != null) && (jLocationDialog.getCloseCommand() == 0))
            {
                String location = jLocationDialog.getText();
              
                Object[] arguments = { (Object) new String(location)};
                // The signature names the parameter type by class name, java.lang.String, to match
                // the single argument.
                String[] signature = new String[] { BrokerRuntimePlugin.class$("java.lang.String").getName()};
                
                invokeAction( arguments, signature, 4 );
            }
        }
    }
    
    /**
     * Lets the user pick one CRL cache from the list returned by the broker's getCRLList
     * operation, then asks the broker to run forceCRLUpdate for that cache.
     */
    class ForceCRLUpdateAction extends BasicPluginAction
    {
        public ForceCRLUpdateAction( IRuntimePlugin plugin, String key )
        {
            super( plugin, key);
        }

        /**
         * Enabled only while the component is available, the opposite of the storage actions; the
         * cache list is fetched from the component when the action runs.
         */
        public boolean isEnabled()
        {
            return BrokerRuntimePlugin.this.isComponentAvailable();
        }

        public void actionPerformed( ActionEvent event )
        {
            JForceCRLUpdateDialog jForceCRLUpdateDialog;
            ArrayList arrays = new ArrayList(0);
            BrokerRuntimePlugin.this.getPluginContext().getConnectionInfo().getAgentManagerConnection();
            String CAList[] = null;
            try
            {
                // If the call throws, or returns null so that the loop throws, the empty catch
                // leaves the list empty and the dialog opens with its OK button disabled.
                CAList = (String []) ((ComponentPlugin) getPlugin()).invokeAction("getCRLList", new Object[0], new String[0]);
                                                                                
                for (int i=0; i < CAList.length; i++)
                {
                   arrays.add( CAList[i]);
                }    
            }
            catch( Exception mre )
            {
            }        

            jForceCRLUpdateDialog = new JForceCRLUpdateDialog( MgmtConsole.getMgmtConsole(), (String[]) arrays.toArray(new String[0]),"forceCRL");

            jForceCRLUpdateDialog.setResizable(false);
            jForceCRLUpdateDialog.setVisible(true);
            if ((jForceCRLUpdateDialog != null) && (jForceCRLUpdateDialog.getCloseCommand() == 0))
            {
                String alias = jForceCRLUpdateDialog.getSelectedCA();
                // A null alias means OK was pressed with no row selected, so nothing is sent.
                if (alias == null)
                {
                  return;
                }
                Object[] arguments = { (Object) new String(alias)};
                String[] signature = new String[] { BrokerRuntimePlugin.class$("java.lang.String").getName()};
                
                // Unlike the RuntimeAction subclasses, this names the operation explicitly and
                // passes -1 as the last argument.
                BrokerRuntimePlugin.this.invokeAction( "forceCRLUpdate", arguments, signature, -1);
            }
        }
    }

    /**
     * Shows the CRL cache names in a list and records the chosen one when OK is pressed; the
     * caller reads it with getSelectedCA after the dialog closes.
     */
    class JForceCRLUpdateDialog extends JMADialog
    {
        private String m_value = null;
		private JList m_list;
        
		/**
		 * These initializers run after the JMADialog constructor returns and before the
		 * constructor body, so the default actions are requested from an already constructed base
		 * dialog.
		 */
		private Action m_okAction = new ListOKAction( "dialog.ok", getDefaultOKAction());
		private Action m_cancelAction = new ListCancelAction( "dialog.cancel", getDefaultCancelAction());
        
		
        public JForceCRLUpdateDialog( JMAFrame jFrame, Object[] list, String header )
		{
            super( jFrame, header );
            this.m_list = new JList(list);
            // Called from the constructor only after m_list is set, because it configures and lays
            // out that list.
            maInitialize();
		}

    	protected void maInitialize()
		{
			// Single-interval mode still allows several adjacent rows, but ListOKAction keeps only
			// getSelectedValue, the first selected entry.
			this.m_list.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
			ExtendedJScrollPane scroll = new ExtendedJScrollPane( this.m_list );
			JPartitionPanel panel = new JPartitionPanel( true, "p,r", null );
			panel.add( new JLabel( "Choose a CRL Cache to flush and update:") );
			panel.add( scroll );
            
			getContentPane().add( panel );
            updateState();
		}
        
        public void maCleanup()
        {
        // None
        }

        public Action[] getButtonActions()
		{
			ArrayList list = new ArrayList();
			list.add( this.m_okAction );
			list.add( this.m_cancelAction );
			return (Action[]) (Action[]) list.toArray( new Action[list.size()] );
		}

        /**
         * Null until OK is pressed; it also stays null after cancel or after OK with no row
         * selected.
         */
        public String getSelectedCA()
		{
            return this.m_value;
        }
        
        // Disables the OK button when there is no CRL cache to choose.
    	private void updateState()
		{
			// With an empty list, for example when getCRLList failed, the OK button is found by
			// its dialog.ok key and disabled; if the button panel or the button is not present,
			// nothing changes.
			int size = this.m_list.getModel().getSize();

			if ( size == 0 )
			{
				JButtonPanel buttonPanel = (JButtonPanel) (Object) getButtonPanel();
				if ( buttonPanel != null )
				{
					JButton okButton = buttonPanel.getButton( "dialog.ok" );
					if ( okButton != null )
					{
						okButton.setEnabled( false );
					}
				}
			}
		}

    	private class ListOKAction extends BasicGuiAction
		{
			public ListOKAction( String key, Action action )
			{
				super( key, action );
			}

			public void actionPerformed( ActionEvent e )
			{
                // The selection is stored before the default OK behaviour runs, so it is already
                // in place when the caller reads getSelectedCA.
                m_value = (String) m_list.getSelectedValue();
				super.actionPerformed( e );
			}
		}
        
	    /**
	     * Adds nothing to the default cancel, so m_value stays null.
	     */
	    private class ListCancelAction extends BasicGuiAction
		{
			public ListCancelAction( String key, Action action )
			{
				super( key, action );
			}
		}
        
    }

    /**
     * Invokes the storage operation given at construction with one Short argument, the init type,
     * after a confirmation that names that type.
     */
    class InitStorageAction extends RuntimeAction
    {
        public static final short INIT_STORAGE_CREATE = 0;
        public static final short INIT_STORAGE_RECREATE = 1;
        public static final short INIT_STORAGE_DELETE = 2; 
        public static final short INIT_STORAGE_UPGRADE = 3; 
        
        protected short m_initType;
        
        public InitStorageAction( IRuntimePlugin owner, String key, String operation, short initType )
        {
            super(owner, key, operation);
            m_initType = initType;
        }

        public void actionPerformed( ActionEvent event )
        {
            // Maps the init type to the word shown in the confirmation; for example,
            // INIT_STORAGE_DELETE (2) gives delete. An unknown value leaves type null and the
            // action does nothing.
            String type = null;
            switch (m_initType)
            {
                case INIT_STORAGE_CREATE : type = "create";break;
                case INIT_STORAGE_RECREATE : type = "recreate";break;
                case INIT_STORAGE_DELETE : type = "delete";break;
                case INIT_STORAGE_UPGRADE : type = "upgrade";break;
                default: break;
            }
            
            if (type == null)
            {
                return;
            }
            
            if (MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to " + type + " the database?", "Perform operation", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
              
            // The broker receives the numeric code, not the word: for recreate the argument is
            // Short 1 with the signature java.lang.Short.
            Object[] arguments = { (Object) new Short( m_initType)};
            String[] signature = new String[] { BrokerRuntimePlugin.class$("java.lang.Short").getName()};
            
            invokeAction( arguments, signature, 4 );
        }
    }
    
    class ActivateWaitingBrokerAction extends RuntimeAction
    {
        public ActivateWaitingBrokerAction( IRuntimePlugin owner, String key, String operation )
        {
            super( owner, key, operation );
        }

        /**
         * Enabled only for a broker in the waiting replication state; any exception, including a
         * permission denial, disables the item instead of propagating from isEnabled.
         */
        public boolean isEnabled()
        {
            boolean result = false;
            try
            {
                result = BrokerRuntimePlugin.this.isWaiting();
            }
            catch(Exception e)
            {
                result = false;
            }
            return result;
        }

        public void actionPerformed( ActionEvent event )
        {
            if (MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to activate waiting broker?", "Perform operation", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;
            // Calls the inherited invokeAction with no arguments once the user confirms.
            invokeAction();
        }
    }

    /**
     * Serves as the header action of the storage submenus and is enabled only while
     * isComponentAvailable is false.
     */
    public class InitStoragePluginAction extends BasicPluginAction
    {
        public InitStoragePluginAction( IPlugin owner, String key)
        {
            super( owner, key);
        }

        public boolean isEnabled()
        {
            return !BrokerRuntimePlugin.this.isComponentAvailable();
        }
    }
    /**
     * Loads a class by name to build signature strings; a missing class is rethrown as
     * NoClassDefFoundError with the ClassNotFoundException as its cause.
     */
    static Class class$( String s)
    {
        try
        {
            return Class.forName( s);
        }
        catch( ClassNotFoundException classnotfoundexception )
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( classnotfoundexception);
        }
    }
 
}
