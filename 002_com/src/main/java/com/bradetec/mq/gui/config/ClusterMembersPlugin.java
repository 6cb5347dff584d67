/*
 * Shows and edits the member brokers of a cluster configuration as a child node of a cluster
 * plugin. The node has no model of its own: it uses its parent's model, and when that bean is a
 * prototype it shows a message instead of a table and offers no add entry. MembersContentPane
 * builds one row per member from the cluster's members attribute, which may be a list or a map.
 * MemberAddAction opens a chooser limited by BrokerViewElementFilter, loads the chosen brokers,
 * links each one to the cluster and commits. MemberDelAction removes the selected rows, clears
 * each member's link to the cluster and stores the members together with the cluster.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.ComponentChooserDialog;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ITableContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.table.YesNoTableCellRenderer;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.gui.util.SwingWorker;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IdentityOnlyConfigBean;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * GUI plugin for viewing and editing MQ Configs.
 */
public class ClusterMembersPlugin extends AbstractConfigPlugin
{
  public ClusterMembersPlugin(IPluginContext pluginContext, String name, Map params)
  {
    super(pluginContext, name, params);
  }
  
  public JPropSheetDialog getPropSheetDialog()
  {
    return null;
  }
  
  public boolean expand()
  {
    return false;
  }
  
  /**
   * Menu 1 gets the add entry only when the cluster is not a template. Menus 5 and 7 fall back to
   * the base class. Any other id, and menu 1 for a template, returns null.
   */
  public JComponent[] getMenuItems(int menuID)
  {
    if(!isTemplate() && menuID == 1)
    {
      return new JComponent[] {new JBasicMenuItem(new MemberAddAction(this))};
    }
    else if(menuID == 5 || menuID == 7)
      return super.getMenuItems(menuID);

    return null;
  }
  
  /**
   * The parent must be an AbstractConfigPlugin, or the cast fails. Both isTemplate and the content
   * pane read the cluster bean through this call.
   */
  public Object getModel()
  {
    return ((AbstractConfigPlugin)this.getParent()).getModel();
  }
  
  /**
   * The casts assume the parent's model is a ConfigBeanModel holding an IConfigBean. A template is
   * recognised by its bean being an IConfigPrototype.
   */
  private boolean isTemplate()
  {
    IConfigBean bean = (IConfigBean)((ConfigBeanModel)getModel()).getData();
    if(bean instanceof IConfigPrototype)
    {
      return true;
    }
    return false;
  }
  
  /**
   * A template gets a read-only message pane, so the member table and its row model are never
   * built for a prototype bean.
   */
  public IContentPane createPluginContentPane()
  {
    if(isTemplate())
    {
      return new MessageContentPane(this, "Cluster Template cannot have members");
    }
    else
    {
      return new MembersContentPane(this);
    }
  }

  /**
   * The override is empty, so this node adds no annotation menu entries.
   */
  protected void addAnnotationMenu(List menus)
  {
  }
  
  class MembersContentPane extends ConfigBeanTableContentPane
  {
    public MembersContentPane(IPlugin plugin)
    {
      super(plugin);
    }
    
    /**
     * Each column's index must match its array slot. Column 0 shows the member bean itself (null
     * attribute) through the name renderer. Column 1 shows the load-balancing flag as yes/no.
     * Column 2 shows the weight with the default renderer.
     */
    public TableColumn[] getColumns()
    {
      TableColumn[] columns = new TableColumn[3];
      columns[0] = new ConfigBeanTableColumn(0,null,"Name", com.bradetec.mx.config.IConfigBean.class,50);
      columns[0].setCellRenderer(new ClusterMembersPlugin.MembersContentPane.MembersNameCellRenderer(getPlugin()));
      columns[1] = new ConfigBeanTableColumn(1, BrokerPlugin.LB_ENABLED, "Load Balancing", Boolean.class, 25);
      columns[1].setCellRenderer(YesNoTableCellRenderer.getInstance());
      columns[2] = new ConfigBeanTableColumn(2, BrokerPlugin.LB_WEIGHT, "Load Balancing Weight", Number.class, 25);
      return columns;
    }

    /**
     * Wraps the cluster's members attribute so each element becomes a row, described by the member
     * attribute description. The last component of the members attribute path is used as the view
     * name. The result is null when the attribute is neither a list nor a map, for example when it
     * is absent.
     */
    protected ConfigBeanModel getRowModel(IPlugin plugin)
    {
      ConfigBeanModel parentModel = (ConfigBeanModel)((IConfigPlugin)plugin).getModel();
      IAttributeDescription desc = parentModel.getType().getAttributeDescription(ClusterPlugin.CLUSTER_MEMBERS_MEMBER);
      Object data = parentModel.getData().getAttribute(ClusterPlugin.CLUSTER_MEMBERS);
      ConfigBeanModel retval = null;
      if(data instanceof IAttributeList)
      {
        retval = new ConfigBeanModel((IAttributeList)data, desc, ClusterPlugin.CLUSTER_MEMBERS.getLastComponent());
      }
      else if(data instanceof IAttributeMap)
      {
        retval = new ConfigBeanModel((IAttributeMap)data, desc, ClusterPlugin.CLUSTER_MEMBERS.getLastComponent());
      }
      return retval;
    }
    
    /**
     * Menu 5 gives a go-to entry, enabled only when the action reports itself enabled and exactly
     * one row is selected. Menu 4 gives the delete entry. Other ids return null.
     */
    public JComponent[] getMenuItems(int id)
    {
      IConfigPlugin plugin = (IConfigPlugin)getPlugin();
      switch(id)
      {
        case 5:
        {
          GoToComponentAction action = new GoToComponentAction();
          JMenuItem goToItem = new JBasicMenuItem(new GoToConfigurationAction(plugin, action));
          goToItem.setEnabled(action.isEnabled() && m_table.getSelectedRowCount() == 1);
          return new JComponent[]{goToItem};
        }
        case 4:
          return new JComponent[] {new JBasicMenuItem(new MemberDelAction(plugin, this))};
      }
      return null;
    }
    
      /**
   * Action to navigate to the configuration of the component that owns
   * the selected member (if any).
   */
    
    class GoToComponentAction extends BasicAction
    {
      public GoToComponentAction()
      {
      }
 
      /**
       * Finds the member's configuration by cutting the member bean's name at its last slash. For
       * example, a name "/Brokers/B1/_Default" gives "/Brokers/B1".
       */
      public void actionPerformed( ActionEvent e ) 
      {
        JRowTable table = getTable();
        int selectedRow = table.getSelectedRow();
        IPluginContext context = getPlugin().getPluginContext();
        ConfigBeanModel accountModel = (ConfigBeanModel) (((IModelTableModel)table.getModel())
        .getRowModel(selectedRow));
        
        String configurationPath;
        String memberName = (((IConfigBean)accountModel.getData()).getName());
        configurationPath = memberName.substring(0, memberName.lastIndexOf("/"));        
        context.getWorkspace().goToConfiguration(configurationPath, true);
      }

      /**
       * Enabled only when the selected row has a model whose bean
       * IdentityOnlyConfigBean.isIdentifiable accepts.
       */
      public boolean isEnabled()
      {
        JRowTable table = getTable();
        int selectedRow = table.getSelectedRow();

        ConfigBeanModel accountModel = (ConfigBeanModel) (((IModelTableModel)table.getModel())
        .getRowModel(selectedRow));
        if(accountModel == null)
          return false;

        IConfigBean configBean = (IConfigBean)accountModel.getData();

        if(IdentityOnlyConfigBean.isIdentifiable(configBean))
          return true;
        else
          return false;
      }
    }
    
    /**
     * Adds nothing to ConfigBeanTableCellRenderer; it is the renderer set on the name column.
     */
    public class MembersNameCellRenderer extends ConfigBeanTableCellRenderer
    {
      public MembersNameCellRenderer(IPlugin plugin)
      {
        super(plugin);
      }
      
    /**
     * Returns the default table cell renderer.
     * 
     * @param table  the <code>JTable</code>
     * @param value  the value to assign to the cell at
     *    <code>[row, column]</code>
     * @param isSelected true if cell is selected
     * @param hasFocus true if cell has focus
     * @param row  the row of the cell to render
     * @param column the column of the cell to render
     * @return the default table cell renderer
     */
    public Component getTableCellRendererComponent(  JTable table, 
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column) 
    {
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }      
    }
  }
  
  /**
   * Deletes the selected member rows. The content pane passed in supplies the selection, so the
   * action works on whatever rows are selected when it runs.
   */
  class MemberDelAction extends BasicPluginAction
  {
    ITableContentPane m_contentPane;
    public MemberDelAction(IPlugin plugin, ITableContentPane contentPane)
    {
      super(plugin,"edit.delete");
      m_contentPane = contentPane;
    }
    
    /**
     * The work runs through invokeLater, after the current event has been handled. The user
     * confirms once for the whole selection, and again for each member that is deployed and
     * active.
     */
    public void actionPerformed( ActionEvent e )
    {
      SwingUtilities.invokeLater(new Runnable()
      {
      public void run()
      {
        try
        {
          IConfigPlugin plugin = (IConfigPlugin)getPlugin();
          Object[] objs = m_contentPane.getSelectedItems();
          // The cluster bean comes from this node's model, which is the parent's, so the removals
          // change the parent's bean directly.
          IConfigBean clusterBean = (IConfigBean) ((ConfigBeanModel)plugin.getModel()).getData();
          int option = MgmtConsole.getMgmtConsole().showConfirmDialog("Are you sure you want to delete the selected members(s)?", 
              "Remove Cluster Members",
              JOptionPane.QUESTION_MESSAGE, 
              JOptionPane.YES_NO_OPTION);
        
          if (option == JOptionPane.YES_OPTION)
          {
            IConfigServer sc = clusterBean.getConfigServer();
            Object obj = clusterBean.getAttribute(ClusterPlugin.CLUSTER_MEMBERS);
            List updateList = new ArrayList();
            boolean isDirty = false;
            String updatedBrokers = "";
            // The cluster's authentication and authorization references are read once, before the
            // loop, and copied onto secured members below.
            IConfigBean prevAuthenticationDomain = 
                       (IConfigBean)clusterBean.getAttribute(ClusterPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF);
            IConfigBean prevAuthorizationPolicy  = 
                         (IConfigBean)clusterBean.getAttribute(ClusterPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF);
            // The loop runs backwards so that removing by index from a list does not shift rows
            // still to come. If the selection holds rows 1 and 3 in ascending order, row 3 is
            // removed first and index 1 still names the same element.
            for (int i = objs.length - 1 ; i >= 0; i--)
            {
              // The flag is reset for each member, so an earlier removal cannot mark this one as
              // changed.
              isDirty = false;
              ConfigBeanModel model = (ConfigBeanModel)objs[i];
              IConfigBean mem = (IConfigBean)model.getData();
              // The view name is the member's key: it is parsed as an int index for a list, or
              // used as the key for a map.
              String mem_index = model.getViewName();
              if(mem != null && getPlugin().getPluginContext().getConnectionInfo()
                  .getAgentManagerConnection().activeComponentExists(mem.getName()))
              {
                int opt = MgmtConsole.getMgmtConsole().showConfirmDialog(
                                                         "'"+mem.getName()+"' is currently deployed and active.\n" +
                                                         "Removing it from the cluster may result in message loss.\n" +
                                                         "\n" +
                                                         "Are you sure you want to remove this member?",
                                                         "Remove Cluster Member",
                                                         JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
                // Only an explicit No skips this member, which then stays in the cluster. The loop
                // goes on with the rest.
                if(opt == JOptionPane.NO_OPTION)
                  continue;
              }
              if(obj instanceof IAttributeList)
              {
                // isDirty becomes true only if an element was actually removed.
                isDirty = ((IAttributeList)obj).removeAttribute(Integer.parseInt(mem_index)) != null;
              }
              else if(obj instanceof IAttributeMap)
              {
                isDirty = ((IAttributeMap)obj).removeAttribute(mem_index) != null;
              }
              if(mem != null)
              {
                if(isDirty)
                {
                  // The member's back-reference is cleared only if it is the same cluster bean
                  // instance (an identity comparison). The member is then queued for storing.
                  IConfigBean cluster = (IConfigBean) mem.getAttribute(BrokerPlugin.REF_CLUSTER);
                  //if the ref_cluster = this, remove the ref_cluster. 
                  if (cluster == clusterBean)
                    mem.removeAttribute(BrokerPlugin.REF_CLUSTER);
                  updateList.add(mem);
                }

                //give a secured broker lacking its own domain or policy the cluster's security settings.
                if(mem.getAttribute(BrokerPlugin.ENABLE_SECURITY).equals(Boolean.TRUE) && 
                 ((mem.getAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF) == null) ||
                   mem.getAttribute(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF) == null))
                  {
                    // This runs for every non-null member the loop reaches, whether or not its
                    // removal succeeded. If a secured member lacks either reference, both are
                    // overwritten with the cluster's values, even one it already had. Each such
                    // broker's name is added to a comma-separated list for the notice below: B1
                    // then B2 gives "B1, B2".
                    mem.setAttribute(BrokerPlugin.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF, 
                                     prevAuthenticationDomain);
                    mem.setAttribute(BrokerPlugin.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF, 
                                     prevAuthorizationPolicy);
                    //add it to the modifed list of brokers.
                    if(updatedBrokers.length() == 0)
                      updatedBrokers = (String) mem.getAttribute(BrokerPlugin.BROKER_NAME);
                    else
                      updatedBrokers = updatedBrokers + ", "+
                                    (String)mem.getAttribute(BrokerPlugin.BROKER_NAME);
                  }
              }
            }
            // Once every selected member is handled, the notice, the store, the commit and the
            // refresh run once, for all of them together.
            if (updatedBrokers.length() > 0)
              MgmtConsole.getMgmtConsole().notifyMessage(
                  2,
                  "The following brokers have been modified to have the same security settings as the cluster: \n"+ 
                  updatedBrokers
                  ,true);
            // The cluster bean is always stored, even when no row was removed, so that its changed
            // members attribute is saved in the same call as the members. The commit happens only
            // on a transacted server, and the refresh then rebuilds the table.
            updateList.add(clusterBean);
            IConfigBean[] updatedMembers = (IConfigBean[])updateList.toArray( 
                new IConfigBean[updateList.size()]);
            sc.storeConfigElements( updatedMembers, null );
            if (sc.isTransacted())
            {
              sc.commit();
            }
            plugin.refresh();            
          }
        }
        catch (Exception ex)
        {
          // Any exception from the confirmations, removals, store or commit ends up here. The
          // steps that follow the failure point are skipped, and the error is shown through the
          // console.
          MgmtConsole.getMgmtConsole().notifyMessage(4, 
                                                     "Error while deleting cluster member.", 
                                                     ex, 
                                                     true);
        }
      }});
    }
  }

  class MemberAddAction extends BasicPluginAction
  {
    public MemberAddAction(IPlugin plugin)
    {
      super(plugin, "config.cluster.members.add");
    }
    
    /**
     * A SwingWorker runs the add. construct shows the chooser and stores the changes under a wait
     * cursor, then returns null or a wrapped exception. finished reports that exception if there
     * is one.
     */
    public void actionPerformed( ActionEvent e )
    {
      SwingWorker worker = new SwingWorker()
      {
        public Object construct()
        {
          Exception ex = null;
            
          JWaitCursor jcursor = new JWaitCursor(MgmtConsole.getMgmtConsole());
          
          try
          {
            IPluginFilter elementHandler = new BrokerViewElementFilter((IConfigPlugin)getPlugin());
            // This opens a new transacted connection to the directory service. The cluster and the
            // chosen brokers are loaded and stored through it, then committed or rolled back as a
            // unit.
            IConfigServer configurationService = ConfigServerFactory.connectTransactedConfigServer(
                ClusterMembersPlugin.this.getPluginContext().getConnectionInfo()
                .getDirectoryService());
            
            //Display Member Chooser dialog
            JPropSheetDialog dlg = new ClusterMembersPlugin.MemberChooserDialog(ClusterMembersPlugin.this.getPluginContext().
                getMgmtConsole(), "cluster.member.add", ClusterMembersPlugin.this.getPluginContext(), configurationService, elementHandler, false);
            // The dialog fills this map. Its keys are the chosen element paths, which
            // getNewMembers turns into broker beans.
            HashMap data = new HashMap();
            dlg.editInstance(getPlugin(), data, false);
            dlg.setVisible(true);
            
            // Close command 0 applies the choice. Any other close rolls back the connection, which
            // has no changes yet at that point.
            if(dlg.getCloseCommand() == 0)
            {
              // The cluster bean is reloaded through the new connection from the parent
              // ClusterPlugin's path plus "/_Default". The updates below therefore join the same
              // transaction.
              IConfigBean clusterBean= (IConfigBean)configurationService.loadConfigElement(
                  ((ClusterPlugin)((ClusterMembersPlugin)MemberAddAction.this.getPlugin()).
                      getParent()).getPluginPath() + "/" + "_Default");
              IConfigBean [] beans = getNewMembers(data.keySet(), configurationService);
              // Validation runs before any broker is changed. If it throws, nothing is stored and
              // the catch reports the failure.
              InterPluginValidation.checkMemberBrokers(clusterBean, beans); 
              // For each broker: update its cluster links, point its back-reference at the
              // cluster, then store it. There is a single commit after the loop.
              for( int i = 0; i < beans.length; i++)
              {
                InterPluginValidation.updateClusters(configurationService, clusterBean, beans[i]);
                beans[i].setAttribute(BrokerPlugin.REF_CLUSTER, clusterBean);
                configurationService.storeConfigElement(beans[i]);
              }
              if(configurationService.isTransacted())
              {
                configurationService.commit();
              }
              getPlugin().refresh();
            }
            else
              configurationService.rollback();
          }          
          catch(Exception e)
          {
            // The wrapper keeps the real cause, and finished shows the wrapper's message and cause
            // separately.
            return new Exception("Failed to add member:", e);  
          }
          finally
          {
            // The finally block releases the cursor on success, on cancel and on failure.
            jcursor.release();
          }
          // ex is never assigned, so success and cancel both return null and finished shows
          // nothing.
          return ex;
        }
        
        public void finished()
        {
          if(getValue() != null)
          {
            Exception ex = (Exception)getValue();
            getPlugin().getPluginContext().getMgmtConsole().notifyMessage(4,
                                                                          ex.getMessage(),
                                                                          ex.getCause(),
                                                                          true);
          }
        }
      };
      worker.start();
    }
    
    /**
     * Turns each chosen path into a broker bean by appending "/_Default": "/Brokers/B1" loads
     * "/Brokers/B1/_Default". Paths that load as null are logged to standard error and dropped, so
     * the array can be shorter than the set. Its order follows the set's iteration order.
     */
    private IConfigBean[] getNewMembers(Set map, IConfigServer cs) throws ConfigServiceException
    {
      IConfigBean bean;
      java.util.ArrayList lst = new java.util.ArrayList(map.size());
      for (Iterator i = map.iterator(); i.hasNext();)
      {
        String elemPath = (String)i.next() + "/" + "_Default";
        bean = (IConfigBean)cs.loadConfigElement(elemPath);
        if(bean != null)
        {
          lst.add(bean);
        }
        else
        {
          System.err.println("Failed to find broker: "+elemPath+"("+elemPath+")");
        }
      }
      return  (IConfigBean[])lst.toArray(new IConfigBean[lst.size()]);
    }    
  }
  
  /**
   * Passes every argument through unchanged. The add action builds it with multi-select off.
   */
  class MemberChooserDialog extends ComponentChooserDialog
  {
    /**
     * Constructor with forced parent frame parameter.
     * @param parent
     * @param helpId
     * @param a_pluginContext
     * @param a_configService
     * @param elementHandler
     * @param b_multiSelect
     */
    public MemberChooserDialog(JMAFrame parent, String helpId, IPluginContext a_pluginContext,
                                     IConfigServer a_configService, IPluginFilter elementHandler,
                                     boolean b_multiSelect)
    {
      super(parent, helpId, a_pluginContext, a_configService, elementHandler, b_multiSelect);
    }
  }

  /**
   * Decides which directory nodes the member chooser shows, comparing node versions with the
   * cluster plugin it holds.
   */
  class BrokerViewElementFilter implements IPluginFilter
  {
    private IConfigPlugin m_plugin;
    
    public BrokerViewElementFilter(IConfigPlugin plugin)
    {
      m_plugin = plugin;
    }
    
    /**
     * Gets the path from _FOLDER_NAME, or otherwise from the element identity's name. Nodes with
     * no TYPE are shown only if they are folders. Typed nodes are shown only if they are
     * MQ_BROKER, have the plugin's config version and are not prototype templates. Any exception
     * is displayed and then falls through to return true, so the node is shown.
     */
    public boolean isPluginVisible(Object filterControl, Object item)
    {
      try
      {
        HashMap node = (HashMap)item;
        
        String path = (String) node.get("_FOLDER_NAME");
        
        if(path == null)
          path = ((IElementIdentity) node.get("_ELEMENT_IDENTITY")).getName();
        
        // Hides any node whose last path segment starts with "_": "/Brokers/_Default" tests
        // "_Default". A path with no slash gives index -1 + 1 = 0, so the whole path is tested.
        if(path.substring(path.lastIndexOf('/')+ 1).startsWith("_"))
        {
          return false;
        }
        
        String type = (String)node.get("TYPE");
        String version = (String)node.get("CONFIG_VERSION");
        
        if(type == null)
        {
          if(!node.containsKey("_FOLDER_NAME"))
          {
            return false;
          }
          return true;
        }
        else if(!type.equals("MQ_BROKER"))
        {
          return false;
        }
        else if(!version.equals(m_plugin.getAttributes().getConfigVersion()))
        {
          return false;
        }
        String template = (String)node.get("TEMPLATE_TYPE");
        if(template != null && template.equalsIgnoreCase("prototype"))
        {
          return false;
        }
      }
      catch(Exception ex)
      {
        // catch any errors filtering nodes.
        MgmtConsole.displayMessage(4, "Error filtering components.", ex, true);
      }
      return true;
    }
  }
}
