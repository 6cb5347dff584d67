/*
 * Console plugin for a backup broker configuration element that is tied to a primary broker and
 * owns its own Acceptors list. createInstance builds a "<name> (Backup)" folder holding a _Default
 * instance and cloned acceptors, and expand adds an Acceptors child plugin. The property sheet
 * uses BackupBrokerPropagator, which on model creation adds that child and copies the primary's
 * acceptors. The primary bean and its store type are shared state set by setPrimaryBean, which
 * createModel and the propagator read, so it is expected to be called before a new backup model is
 * created.
 */
package com.bradetec.mq.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;

public class BackupBrokerPlugin extends AbstractConfigFolderElementPlugin
{
    /**
     * Appended to the primary's folder path to name the folder that holds the backup and its
     * acceptors.
     */
    public static final String NAME_POSTFIX = " (Backup)";


     /**
      * Attribute paths inside the element's reference section: REF_ACCEPTORS points at the
      * backup's acceptor list and REF_PRIMARYBROKER at the primary broker bean.
      */
     public static final IConfigPath REFERENCES =
        ConfigFactory.createConfigPath("CONFIG_ELEMENT_REFERENCES");
     public static final IConfigPath REF_ACCEPTORS =
        ConfigFactory.createConfigPath(REFERENCES).append("ACCEPTOR_CONFIG_ELEMENT_REF");

     public static final IConfigPath REF_PRIMARYBROKER =
        ConfigFactory.createConfigPath(REFERENCES).append("PRIMARY_CONFIG_ELEMENT_REF");


    //The primary broker this backup broker belongs to.
    private IConfigBean m_primaryBean = null;

    /**
     * Database store type shown by the property sheet; it stays "External" until setPrimaryBean or
     * getPropSheetDialog reads it from the primary.
     */
    private String m_dbType = "External";

    public BackupBrokerPlugin(IPluginContext pluginContext, String name, Map attributes)
    {
        super(pluginContext, name, attributes);
    }

    public javax.swing.JComponent[] getPluginMenuItems() {
        return new javax.swing.JComponent[] {
              new JBasicMenuItem(new GoToPrimaryBrokerAction(this))
        };
    }


    /**
     * A name ending in _Default loses its whole last segment before the postfix is added, so
     * "/Brokers/B1/_Default" and "/Brokers/B1" both become "/Brokers/B1 (Backup)".
     */
    private String makeBackupPath(String path) {
        StringBuffer pathBuf = new StringBuffer() ;
        if( path.endsWith("_Default") )
        {
            pathBuf.append( path.substring( 0, path.lastIndexOf('/') ) ) ;
        }
        else
        {
            pathBuf.append( path ) ;
        }
        pathBuf.append(NAME_POSTFIX) ;

        return pathBuf.toString() ;
    }

    /**
     * Keeps everything up to and including the last '/', e.g. "/Brokers/B1/_Default" gives
     * "/Brokers/B1/"; a path with no '/' yields an empty string.
     */
    private String stripToPath( String path )
    {
        return path.substring(0,path.lastIndexOf('/')+1);
    }


    /**
     * Builds a new backup from a prototype in a fixed order: the backup folder, then the _Default
     * instance inside it, then an Acceptors folder beside it, and finally a clone of the
     * prototype's content into the instance, using mappings from the prototype's Acceptors folder
     * path to the backup's.
     */
    public IConfigBean createInstance( IConfigPrototype prototype, IConfigBean componentAcceptors ) throws ConfigServiceException
    {
        IConfigServer configServer = prototype.getConfigServer();
        //Create a folder to put Backup and its ACCEPTORS in.
        String backupPath = makeBackupPath( componentAcceptors.getName() );


        HashMap meta = prototype.getMetaAttributes();
        // Marks the folder as an instance rather than a template; the meta map comes from the
        // prototype and is written to before the folder is created.
        meta.put( "TEMPLATE_TYPE" , "instance" ) ;
        configServer.createFolder( backupPath, meta, true ) ;

        //Create the backup broker as a child
        IConfigBean backupdefault = ConfigHelper.createInstanceBean( prototype, backupPath+"/"+"_Default" ) ;


        //Clone the Acceptors as well.
        String componentBeanAcceptorsPath = stripToPath( prototype.getName() ) + "Acceptors" ;
        // Both Acceptors paths are siblings of their bean, e.g. "/Brokers/B1 (Backup)/_Default"
        // maps to "/Brokers/B1 (Backup)/Acceptors".
        String backupBeanAcceptorsPath = stripToPath( backupdefault.getName() ) + "Acceptors" ;
        CloneMapper cloneMap[] = {
           new CloneMapper( this,
                            componentBeanAcceptorsPath,
                            backupBeanAcceptorsPath,
                            "MQ_ACCEPTORS",
                            true ),
           new CloneMapper( this, componentBeanAcceptorsPath, backupBeanAcceptorsPath ),
           };

        // The target folder must exist before cloneBean writes acceptor elements into it.
        configServer.createFolder( backupBeanAcceptorsPath );

        // Holds the config server's monitor while cloning, so other code that synchronizes on the
        // same server object cannot interleave with the multi-element copy.
        synchronized( prototype.getConfigServer() )
        {
            cloneBean( true, cloneMap, prototype, backupdefault );
        }


        return backupdefault;
    }


    /**
     * Cut, copy, paste and paste-special return null instead of the inherited menu items.
     */
    protected JComponent getEditCutMenuItem() { return null; }
    protected JComponent getEditCopyMenuItem() { return null; }
    protected JComponent getEditPasteMenuItem() { return null; }
    protected JComponent getEditPasteSpecialMenuItem() { return null; }


    /**
     * Builds the content pane for this plugin.
     *
     * @return
     *         A new Content pane for this plugin.
     */
    protected IContentPane createReadablePluginContentPane() {
        return new PluginContentPane( this );
    }

    public JPropSheetDialog getPropSheetDialog()
    {
      // When no primary has been set through setPrimaryBean, the store type is read from the
      // primary referenced by the loaded model instead.
      if(m_primaryBean == null) {
       m_dbType = getPrimaryDBType();
      }

       BackupBrokerPropSheet propSheet =  new BackupBrokerPropSheet( MgmtConsole.getMgmtConsole(), getModelMetaData());

       // The propagator supplies the acceptor setup when the sheet creates a new backup model.
       propSheet.setPropagator( new BackupBrokerPropagator( this ));

       return propSheet;
    }

    /**
     * Adds an Acceptors child plugin built by the MQ_ACCEPTORS factory for this plugin's config
     * and product versions, passing TEMPLATE_TYPE on only when this plugin has one. Failures are
     * reported to the console at level 4, and the method still returns true.
     */
    public boolean expand() {
       try
       {

          /*
          * Insert acceptor list.
          */

          String configVersion = getAttributes().getConfigVersion();
          String productVersion = getAttributes().getProductVersion();
          IConfigContext configContext = getPluginContext().getConfigContext();

          HashMap attr = new HashMap() ;
          String type = ( String )getAttributes().get( "TEMPLATE_TYPE" );
          if(type != null)
          {
             attr.put( "TEMPLATE_TYPE", type );
          }

          IPluginFactory acceptorsFactory = (IPluginFactory)
             configContext.getPluginFactory(
                "MQ_ACCEPTORS",
                configVersion,
                productVersion);

           IPlugin acceptorsPlugin = acceptorsFactory.createPlugin(
              getPluginContext(),
              "Acceptors",
              productVersion,
              attr);
           insert( acceptorsPlugin );
       }
       catch( Exception e )
       {
          MgmtConsole.getMgmtConsole().notifyMessage( 4, "Failed to expand the Backup Broker", e, true );
       }

       return true;
    }

    public Object createModel( IConfigServer configServer, boolean loadChildren )
    {
        ConfigBeanModel model = (ConfigBeanModel)super.createModel( configServer, loadChildren );
        IConfigBean beanData = (IConfigBean)model.getData();

        //Save out the internal default values that are set by the gui.
        buildModelInternalDefaults( beanData );

        return model;
    }

    /**
     * options must be null or a Boolean. After the superclass copy, the bean at newPath plus this
     * plugin's name is the copy. If an Acceptors child exists, it is copied to newPath/Acceptors,
     * and the copy's REF_ACCEPTORS is pointed at the copied list, so the new backup refers to its
     * own acceptors.
     */
    public void copyPlugin( IConfigServer configServer, String newPath, Object options ) throws Exception {
        boolean cloneChildren = options == null ? false : ((Boolean)options).booleanValue();
        super.copyPlugin(configServer, newPath, options);

        IConfigBean oldBackupBroker=(IConfigBean)configServer.loadConfigElement( ConfigHelper.buildPath( newPath, _getPluginName() ) );
        IConfigBean newBackupBroker=(IConfigBean)configServer.loadConfigElement(_getPluginPath());

        AcceptorsPlugin  defaultAcceptors = (AcceptorsPlugin)findChildNode("Acceptors");
        if (null!=defaultAcceptors) {
            String newAcceptorsPath = ConfigHelper.buildPath(newPath, "Acceptors");
            defaultAcceptors.copyPlugin(configServer, newAcceptorsPath, options);
            IConfigBean newDefaultAcceptorList=(IConfigBean)configServer.loadConfigElement(ConfigHelper.buildPath( newAcceptorsPath, defaultAcceptors._getPluginName()));
            oldBackupBroker.setAttribute(BackupBrokerPlugin.REF_ACCEPTORS, newDefaultAcceptorList);
            configServer.storeConfigElement(oldBackupBroker);
        }

    }

    /**
     * Renames the plugin's folder.
     * @param newPluginPath
     * @throws Exception
     */
    public void renamePlugin(IConfigServer configServer, String newPluginPath) throws Exception {
        String oldPluginPath=getPluginPath();
        // The comparison ignores surrounding whitespace, so "/a/B " and "/a/B" count as the same
        // path and are rejected.
        if (oldPluginPath.trim().equals(newPluginPath.trim())) {
            throw new Exception("Can't rename - new path is same as old path");
        }
        // rename the (parent) folder
        String newFolderName=newPluginPath.substring(newPluginPath.lastIndexOf('/')+1);

        configServer.rename(getPluginPath(), newPluginPath);
    }

    // override
    public void onRenamed(String newPluginPath) {
        super.onRenamed(newPluginPath);

        // update primary broker child
        // since names are assigned based on paths
        try {
            ConfigBeanModel model=(ConfigBeanModel)getModel();
            IConfigBean configBean=(IConfigBean)model.getData();
            IConfigBean primaryBroker=null;
            if (null!=configBean) {
               primaryBroker = (IConfigBean) configBean.getAttribute(REF_PRIMARYBROKER);
               if(primaryBroker!=null) {
                primaryBroker.refresh();
               }
            }
        } catch (Exception e) {
            // if exception, then will not update name, but will not throw exception
        }
    }

   /**
    *Required because as part of Delete, the BackupBrokerPlugin deletes the
    *reference off of the config element it holds pointing to the primary broker.
    */
    public void deletePlugin(IConfigServer configServer) throws Exception {
        // The primary's back-reference is removed and stored before the folder is deleted, so the
        // primary is not left pointing at a deleted backup.
        IConfigBean bb =(IConfigBean)configServer.loadConfigElement(_getPluginPath());
        IConfigBean pb =(IConfigBean)bb.getAttribute(REF_PRIMARYBROKER);
        pb.removeAttribute(BrokerPlugin.REF_BACKUPBROKER);
        configServer.storeConfigElement(pb);

        //Delete the folder holding the backup broker.
        String backupPath = bb.getName();
        String lastPathDelim = "/";
        // Targets the bean's parent folder, e.g. "/Brokers/B1 (Backup)/_Default" gives
        // "/Brokers/B1 (Backup)", which also holds the backup's Acceptors folder.
        String folderPath = backupPath.substring(0, backupPath.lastIndexOf(lastPathDelim));

        getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(configServer, folderPath);

    }



    /**
     * Property-sheet propagator that gives a newly created backup its own acceptor list.
     */
    class BackupBrokerPropagator extends ConfigBeanPropagator
     {
         public BackupBrokerPropagator( IConfigPlugin plugin )
         {
             super( plugin );
         }

         public void propagateModelCreation( ModelObjectAdapter adapter ) throws ModelPropagationException {
             // Create a BackupBroker...

             try
             {
                 IConfigBean bean = getConfigBean( adapter );
                 IConfigServer server = bean.getConfigServer();

                 boolean isPrototype = bean instanceof IConfigPrototype;

                 // Ensure that an acceptor folder exists...
                 IConfigBean acceptorsRef = (IConfigBean)bean.getAttribute( REF_ACCEPTORS );

                 // Acts only when the bean has no acceptor reference yet. It adds an Acceptors
                 // child plugin, reloads the primary by name from the server, copies its acceptor
                 // list next to the backup and stores the reference on the bean. Any exception is
                 // rethrown as a ModelPropagationException.
                 if( acceptorsRef == null )
                 {
                     String productVersion = BackupBrokerPlugin.this.getAttributes().getProductVersion();
                     String configVersion  = BackupBrokerPlugin.this.getAttributes().getConfigVersion();

                     IPluginContext pluginContext = BackupBrokerPlugin.this.getPluginContext();
                     IConfigContext configContext = pluginContext.getConfigContext();

                     HashMap attr = new HashMap() ;
                     String type = ( String )getPlugin().getAttributes().get( "TEMPLATE_TYPE" );
                     if(type != null)
                     {
                        attr.put( "TEMPLATE_TYPE", type );
                     }
                     IPluginFactory acceptorsFactory = (IPluginFactory)
                     configContext.getPluginFactory(
                        "MQ_ACCEPTORS",
                        configVersion,
                        productVersion);
                     AcceptorsPlugin plugin = (AcceptorsPlugin) acceptorsFactory.createPlugin(
                        pluginContext,
                        "Acceptors",
                        productVersion,
                        attr);
                     BackupBrokerPlugin.this.add( plugin );

                     IConfigBean primary=(IConfigBean)server.loadConfigElement(BackupBrokerPlugin.this.m_primaryBean.getName());
                     IConfigBean newAcceptorsBean=BackupBrokerPlugin.this.copyAcceptors(primary, bean);
                     bean.setAttribute( REF_ACCEPTORS, newAcceptorsBean );
                 }
             }
             catch( Exception e )
             {
                 throw new ModelPropagationException( e );
             }
         }

         private IConfigBean getConfigBean( ModelObjectAdapter adapter ) throws Exception {
             ConfigBeanModel model = ( ConfigBeanModel ) adapter.getModelObject();
             return (IConfigBean)model.getData();
         }
     }

    public class GoToPrimaryBrokerAction extends BasicPluginAction
    {
         public GoToPrimaryBrokerAction( IPlugin plugin )
         {
             super( plugin, "backupbroker.gotoprimary"  );
         }


         /**
          * Returns false for a missing model, missing bean data or prototype data, so
          * actionPerformed only runs on a concrete element whose primary reference it reads.
          */
         public boolean isEnabled()
         {
            ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
            if(model == null)
               return false;

             IConfigBean componentRef = (IConfigBean)model.getData();
             if(componentRef == null)
                return false;
             else
                return !(componentRef instanceof IConfigPrototype );
         }


         public void actionPerformed( ActionEvent e )
         {
           // Navigation is deferred to the Swing event thread and opens the primary's folder, e.g.
           // "/Brokers/B1/_Default" goes to "/Brokers/B1".
           SwingUtilities.invokeLater(new Runnable() { public void run() {
             ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
             IConfigBean componentRef = (IConfigBean)model.getData();
             IConfigBean fieldsRef = ( IConfigBean ) componentRef.getAttribute( REF_PRIMARYBROKER );
             IPluginContext pluginContext = getPlugin().getPluginContext();
             String fieldsPath = fieldsRef.getName();
             String fieldsFolderPath = fieldsPath.substring( 0, fieldsPath.lastIndexOf("/"));
             pluginContext.getWorkspace().goToConfiguration( fieldsFolderPath, true );
          }});
         }
    }

    public String getDBType(){
       return m_dbType;
    }

    /**
     * Records the primary and caches its database store type, which getDBType then returns.
     */
    protected void setPrimaryBean( IConfigBean bean){
       m_primaryBean = bean;
       m_dbType = (String)m_primaryBean.getAttribute(BrokerPlugin.DATABASE_STORE_TYPE);;
    }

    /**
     * Reads the store type through the loaded model's REF_PRIMARYBROKER reference rather than
     * through m_primaryBean.
     */
    private String getPrimaryDBType()
    {
       ConfigBeanModel model = (ConfigBeanModel)getModel();
       IConfigBean beanData = (IConfigBean)model.getData();
       IConfigBean primary = (IConfigBean)beanData.getAttribute(REF_PRIMARYBROKER);
       return (String)primary.getAttribute(BrokerPlugin.DATABASE_STORE_TYPE);
    }

    /**
     * The primary reference is written only when a primary is known, but the five SSL settings are
     * copied from m_primaryBean in either case. Any failure is reported at level 4 and swallowed,
     * so model creation continues.
     */
    protected void buildModelInternalDefaults(IConfigBean beanData )
     {
         try
         {
             //The primary broker this backup originated from.
             if (m_primaryBean != null) {
                 beanData.setAttribute( REF_PRIMARYBROKER, m_primaryBean );
             }
             
             // The new backup broker should also use the same SSL values as the primary...
             beanData.setAttribute( BrokerPlugin.SSL_CHAIN_FORM, (String)m_primaryBean.getAttribute(BrokerPlugin.SSL_CHAIN_FORM));
             beanData.setAttribute( BrokerPlugin.SSL_CHAIN, (String)m_primaryBean.getAttribute(BrokerPlugin.SSL_CHAIN));
             beanData.setAttribute( BrokerPlugin.SSL_DIRECTORY, (String)m_primaryBean.getAttribute(BrokerPlugin.SSL_DIRECTORY));
             beanData.setAttribute( BrokerPlugin.SSL_KEY, (String)m_primaryBean.getAttribute(BrokerPlugin.SSL_KEY));
             beanData.setAttribute( BrokerPlugin.SSL_KEY_PASSWORD, (String)m_primaryBean.getAttribute(BrokerPlugin.SSL_KEY_PASSWORD));
         }
         catch( Exception e )
         {
             MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to create broker SSL defaults.", e, true );
         }
     }
    
    /**
     * Copies the source's REF_ACCEPTORS list into an Acceptors folder beside the destination,
     * created with the source list's meta attributes, and returns the new list. The caller stores
     * the reference.
     */
    protected IConfigBean copyAcceptors(IConfigBean source, IConfigBean destination) throws Exception {
        IConfigServer configServer = destination.getConfigServer();

        IConfigBean mainAcceptors = (IConfigBean)source.getAttribute( BrokerPlugin.REF_ACCEPTORS );
        String componentBeanAcceptorsPath = stripToPath( source.getName() ) + "Acceptors" ;
        String backupBeanAcceptorsPath = stripToPath( destination.getName() ) + "Acceptors" ;
        CloneMapper cloneMap[] = {
           new CloneMapper( this, componentBeanAcceptorsPath, backupBeanAcceptorsPath ),
           };

        configServer.createFolder( backupBeanAcceptorsPath, mainAcceptors.getMetaAttributes(), true );
        IConfigBean newAcceptors = createCloneElement( false, cloneMap, mainAcceptors );

        cloneBean( false, cloneMap, mainAcceptors, newAcceptors );
        return newAcceptors;
    }
    
}
