/*
 * A management console plugin for one web service protocol configuration element. When the element
 * is added, `onAdded` seeds a single default URL endpoint into the protocol's URL map. The first
 * call to `createModel` builds the protocol bean, caches it in `m_model` and fills its content map
 * with defaults. The property sheet pairs `WSProtocolValidator`, which copies the entered name
 * into the bean, with `WSProtocolPropagator`, which creates or renames the protocol's folder. The
 * menu action adds more endpoints on a background thread, checked for duplicate URLs by
 * `URLEndpointValidator`. `deletePlugin` removes references to the protocol from every direct
 * acceptor before deleting its path. In the URL map, each endpoint is stored under a fresh GUID
 * key.
 */
package com.bradetec.mq.gui.config.ws;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.PluginAttributes;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mq.gui.config.acceptors.AcceptorsPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Folder element plugin whose bean holds a URL map of endpoint beans and a content map of
 * HTTP-to-JMS type pairs; the path constants below are the attribute keys used to read and write
 * them.
 */
public class WSProtocolPlugin extends AbstractConfigFolderElementPlugin {


    public final static IConfigPath CLASSNAME = ConfigFactory.createConfigPath("CLASSNAME");

    /**
     * Attribute keys read or written directly on the protocol bean: its display name, type,
     * content map and URL map.
     */
    public final static IConfigPath DIRECT_NAME = ConfigFactory.createConfigPath("DIRECT_NAME");
    public final static IConfigPath DIRECT_TYPE = ConfigFactory.createConfigPath("DIRECT_TYPE");
    public final static IConfigPath DIRECT_CONTENT_MAP = ConfigFactory.createConfigPath("DIRECT_CONTENT_MAP");
    public final static IConfigPath DIRECT_URL_MAP = ConfigFactory.createConfigPath("DIRECT_URL_MAP");
    /**
     * Path of a single entry inside the URL map, built by appending "item" to the map's own path.
     */
    public final static IConfigPath DIRECT_URL_MAP_ITEM = ConfigFactory.createConfigPath(DIRECT_URL_MAP).append("item");
    /**
     * Keys inside one content map entry: the JMS message type and the HTTP content type it is
     * paired with (see `addDefinitionDefaults`).
     */
    public final static IConfigPath DIRECT_CONTENT_JMS = ConfigFactory.createConfigPath("JMS_TYPE");
    public final static IConfigPath DIRECT_CONTENT_HTTP = ConfigFactory.createConfigPath("HTTP_TYPE");
    public final static IConfigPath DIRECT_CONTENT_MAP_ITEM = ConfigFactory.createConfigPath("item");
    /**
     * Keys set on each URL endpoint bean; `onAdded` fills several of them with defaults, and
     * `URLEndpointValidator` reads `URL` to find clashes.
     */
    public final static IConfigPath DIRECT_URL_USER = ConfigFactory.createConfigPath("USER");
    public final static IConfigPath DIRECT_URL_PASSWORD = ConfigFactory.createConfigPath("PASSWORD");
    public final static IConfigPath DIRECT_URL_URL = ConfigFactory.createConfigPath("URL");
    public final static IConfigPath DIRECT_URL_DEST_TYPE = ConfigFactory.createConfigPath("DESTINATION_TYPE");
    public final static IConfigPath DIRECT_URL_DEST_NAME = ConfigFactory.createConfigPath("DESTINATION_NAME");
    public final static IConfigPath DIRECT_UNDELIVERED_URL_DEST_TYPE = ConfigFactory.createConfigPath("UNDELIVERED_DESTINATION_TYPE");
    public final static IConfigPath DIRECT_UNDELIVERED_URL_DEST_NAME = ConfigFactory.createConfigPath("UNDELIVERED_DESTINATION_NAME");
    public final static IConfigPath DIRECT_URL_TYPE = ConfigFactory.createConfigPath("TYPE");
    public final static IConfigPath DIRECT_URL_TIMEOUT = ConfigFactory.createConfigPath("TIMEOUT");
    public final static IConfigPath DIRECT_URL_DELIVERY = ConfigFactory.createConfigPath("DELIVERY_MODE");
    public final static IConfigPath DIRECT_URL_PRIORITY = ConfigFactory.createConfigPath("PRIORITY");
    public final static IConfigPath DIRECT_URL_LIVE = ConfigFactory.createConfigPath("TIME_TO_LIVE");
    public final static IConfigPath DIRECT_URL_NOTIFY = ConfigFactory.createConfigPath("NOTIFY_UNDELIVERED");
    public final static IConfigPath DIRECT_URL_PRESERVE = ConfigFactory.createConfigPath("PRESERVE_UNDELIVERED");
    public final static IConfigPath DIRECT_AUTH = ConfigFactory.createConfigPath("AUTHENTICATION");
    /**
     * Authentication settings live under the `AUTHENTICATION` child, so each of these paths is
     * that key plus one sub-key.
     */
    public final static IConfigPath DIRECT_AUTH_HTTP_HEADER = ConfigFactory.createConfigPath(DIRECT_AUTH).append("HTTP_HEADER");
    public final static IConfigPath DIRECT_AUTH_HTTP_BASIC = ConfigFactory.createConfigPath(DIRECT_AUTH).append("HTTP_BASIC");
    public final static IConfigPath DIRECT_AUTH_SSL_CERT = ConfigFactory.createConfigPath(DIRECT_AUTH).append("SSL_CERTIFICATE");
    public final static IConfigPath DIRECT_AUTH_CONFIG_USER = ConfigFactory.createConfigPath(DIRECT_AUTH).append("CONFIG_USER");
    public final static IConfigPath URL_DUPLICATE_DETECT = ConfigFactory.createConfigPath("DUPLICATE_DETECT");

    /**
     * Top-level protocol attributes for the WSDL location, SOAP roles and certificate-to-username
     * mapping.
     */
    public final static IConfigPath WSDL_LOCATION = ConfigFactory.createConfigPath("WSDL_LOCATION");
    public final static IConfigPath SOAP_ROLES = ConfigFactory.createConfigPath("SOAP_ROLES");
    public final static IConfigPath MAP_CERTIFICATE_TO_USERNAME =
        ConfigFactory.createConfigPath("MAP_CERTIFICATE_TO_USERNAME");

    public final static IConfigPath SERVICE_TRUST_STORE = ConfigFactory.createConfigPath("SERVICE_TRUST_STORE");
    /**
     * Trust store settings are nested under `SERVICE_TRUST_STORE`, each path being that key plus
     * one keystore sub-key.
     */
    public final static IConfigPath TRUSTSTORE_TYPE =
        ConfigFactory.createConfigPath(SERVICE_TRUST_STORE).append("KEYSTORE_FORMAT");
    public final static IConfigPath TRUSTSTORE_LOCATION =
        ConfigFactory.createConfigPath(SERVICE_TRUST_STORE).append("KEYSTORE_LOCATION");
    public final static IConfigPath TRUSTSTORE_PASSWORD =
        ConfigFactory.createConfigPath(SERVICE_TRUST_STORE).append("KEYSTORE_PASSWORD");

    public final static IConfigPath CREDENTIALS = ConfigFactory.createConfigPath("CREDENTIALS");
    /**
     * Token settings nested under the `CREDENTIALS` child.
     */
    public final static IConfigPath X509TOKEN_ALIAS =
        ConfigFactory.createConfigPath(CREDENTIALS).append("X509TOKEN_ALIAS");
    public final static IConfigPath X509TOKEN_PASSWORD =
        ConfigFactory.createConfigPath(CREDENTIALS).append("X509TOKEN_PASSWORD");


    /**
     * Config type name given to every endpoint bean created by `onAdded` and `URLAddAction`, and
     * loaded as the endpoint dialog's type.
     */
    public final static String MQ_WS_PROTOCOL_URL_ENDPOINT = "MQ_WS_PROTOCOL_URL_ENDPOINT";

   /**
    * Default content map rows as {HTTP content type, JMS message type}. Column 0 is stored under
    * `HTTP_TYPE` and column 1 under `JMS_TYPE`; rows whose JMS type appears in the filter are
    * skipped.
    */
   private static final String [][] DEFAULT_CONTENT_MAP = { { "text/xml",                           "XML" },
                                                            { "text/*",                             "TEXT" },
                                                            { "application/*",                      "BYTES" },
                                                            { "multipart/*",                        "MULTIPART" },
                                                            { "*/*",                                "BYTES" },
                                                            { "application/soap+xml",               "XML/Multipart Message" }};

    /**
     * Passes context, name and settings to the folder element base, then marks the element as not
     * bearing children.
     */
    public WSProtocolPlugin ( IPluginContext context, String name, Map settings) {
        super ( context, name, settings);

        // Marking the element childless fits with `expand` returning false: endpoints are reached
        // through the URL map and the menu action, not as child nodes.
        getAttributes().set ( "CHILD_BEARING", Boolean.FALSE);
    }//end constructor

    /**
     * Runs on a transacted connection, so the new endpoint bean and the URL map change become
     * visible together on commit. Whatever happens, the base class `onAdded` still runs in the
     * `finally` block.
     */
    public void onAdded( String name, Map settings ) {

        try {

            IConfigServer server = getPluginContext().getConfigContext().getConfigServer().connectTransacted();
            // The protocol bean is reloaded through the new transacted server so that the URL map
            // change is made within the same transaction as the endpoint.
            IConfigBean bean = (IConfigBean)server.loadConfigElement(_getPluginPath());

            IAttributeMap urlMap =  (IAttributeMap)bean.getAttribute( DIRECT_URL_MAP );
            // A default endpoint is only created when the protocol has no URL map entries yet (a
            // missing map is created first); an existing map with entries is left untouched and
            // no transaction is committed.
            if ( urlMap == null || urlMap.isEmpty() ) {

                // A missing URL map is created as a child of the protocol bean before the endpoint
                // is put into it.
                if ( urlMap == null ) urlMap = (IAttributeMap)ConfigHelper.createChild( bean, DIRECT_URL_MAP );
                String configVersion = getAttributes().getConfigVersion();
                String productVersion = getAttributes().getProductVersion();
                String guid = ConfigFactory.createGUID();

                // The endpoint path is the plugin's parent folder plus the GUID. For example,
                // "/cfg/protocols/ws1" gives "/cfg/protocols/<guid>". The bean is a prototype only
                // when the protocol bean is one.
                IConfigBean endpointBean = ConfigHelper.createBean ( server,
                    _getPluginPath().substring( 0, _getPluginPath().lastIndexOf( "/" ) )
                                                                   + "/" + guid,
                                                                   MQ_WS_PROTOCOL_URL_ENDPOINT,
                                                                   configVersion,
                                                                   productVersion,
                                                                   bean instanceof IConfigPrototype);

                // Default endpoint: URL extension "/wsa" delivering to a URL destination named
                // "wsprotocol" as "Administrator", with persistent delivery.
                endpointBean.setAttribute( DIRECT_URL_URL, "/wsa" );
                endpointBean.setAttribute( DIRECT_URL_DEST_TYPE, "URL" );
                endpointBean.setAttribute( DIRECT_URL_DEST_NAME, "wsprotocol" );
                endpointBean.setAttribute( DIRECT_URL_USER, "Administrator" );
                endpointBean.setAttribute( DIRECT_URL_DELIVERY, "PERSISTENT" );
                // Priority takes the JMS `Message.DEFAULT_PRIORITY` constant. Time to live is 0
                // and the timeout is 60, stored as `Long` values.
                endpointBean.setAttribute( DIRECT_URL_PRIORITY, new Integer(Message.DEFAULT_PRIORITY) );
                endpointBean.setAttribute( DIRECT_URL_LIVE, new Long(0) );
                endpointBean.setAttribute( DIRECT_URL_TIMEOUT, new Long(60) );

                // The GUID is used both as the map key and as the last segment of the bean's path.
                urlMap.setAttribute( guid, endpointBean );
                server.storeConfigElement(endpointBean);
                // A commit is made only when the connection reports itself transacted.
                if ( server.isTransacted() ) server.commit();
            }
            else return;
        }
        catch ( Exception e ){
            // Errors are reported to the console instead of thrown, so adding the element goes on
            // even if the default endpoint could not be made.
            MgmtConsole.getMgmtConsole().notifyMessage( 4,
                                                        "Failed to add Endpoint URL",
                                                        e,
                                                        true );
        }
        finally {
            // Always runs, including on the early return when the URL map already has entries.
            super.onAdded( name, settings );
        }
    }

    /**
     * Returning false keeps the tree node unexpanded, in line with the `CHILD_BEARING` false
     * setting made in the constructor.
     */
    public boolean expand() {

        return ( false );
    }

    /**
     * Creates a new dialog on each call. The validator writes the name into the bean before the
     * propagator creates or renames folders using that name.
     */
    public JPropSheetDialog getPropSheetDialog() {

       JPropSheetDialog dialog = new WSProtocolPropertySheet(MgmtConsole.getMgmtConsole(),getModelMetaData());
        dialog.setValidator(new WSProtocolValidator());
        dialog.setPropagator(new WSProtocolPropagator(this));
        return (dialog);
    }

    /**
     * Exactly one menu item, which runs `URLAddAction` for this plugin.
     */
    public javax.swing.JComponent[] getPluginMenuItems() {

        return ( new javax.swing.JComponent[] { new JBasicMenuItem ( new URLAddAction ( this ) ) } );

    }

    /**
     * Builds and caches the model on the first call only. Later calls return `m_model` and ignore
     * `server` and `isPrototype`.
     */
    public Object createModel( IConfigServer server, boolean isPrototype ) {

        // If bean creation failed before, `m_model` is still null, so a later call tries again.
        if(m_model == null) {
            IConfigBean bean = null;
            try {
                Helper.logDebugMessage(new StringBuffer().append("createModel(").append(_getPluginPath()).append(")").toString());

                PluginAttributes attributes = getAttributes();
                bean = ConfigHelper.createBean(server,
                                                       _getPluginPath(),
                                                       attributes.getType(),
                                                       attributes.getConfigVersion(),
                                                       attributes.getProductVersion(),
                                                       isPrototype);
            } catch(Exception e) {
                // On failure `bean` stays null, no model is cached, and the method returns null.
                MgmtConsole.getMgmtConsole().notifyMessage(4 , "Failed to create model: "+_getPluginPath(), e, false);
            }
            // Content map defaults are added only here, right after the bean is created, so an
            // existing cached model is never given them a second time.
            if(bean != null) {
                m_model = new ConfigBeanModel(bean,getPluginName());
                // only the newly made bean is given the content map defaults, once
                addDefinitionDefaults( m_model, getContentMapFilter() );
            }
        }

        return ( m_model );
    }

    public String[] getContentMapFilter() {

        return ( new String[] { "BYTES" } );
    }


    /**
     * Supplies the readable content pane shown for this plugin.
     */
    protected IContentPane createReadablePluginContentPane(){
        return new WSProtocolContentPane(this);
    }


    /**
     * Adds one content map entry per `DEFAULT_CONTENT_MAP` row whose JMS type is not filtered.
     * Existing entries are not checked, so calling it again on the same map would add duplicates.
     */
    private void addDefinitionDefaults ( ConfigBeanModel model, String[] filter ) {
        try {

            IAttributeMap cMap =  (IAttributeMap)((IConfigBean)model.getData()).getAttribute(DIRECT_CONTENT_MAP);
            // a new protocol bean may have no content map yet: it is made here
            if ( cMap == null ) cMap = (IAttributeMap)ConfigHelper.createChild( (IConfigBean)model.getData(), DIRECT_CONTENT_MAP );

            // Rows are walked in table order, each getting its own GUID key, so map keys carry no
            // ordering.
            for ( int i = 0; i < DEFAULT_CONTENT_MAP.length; i++ ) {
                if (!isInFilter( filter, DEFAULT_CONTENT_MAP[i][1] )) {
                    // Each entry is a nested attribute map created under the "item" name and
                    // filled with the two type keys.
                    IAttributeMap map = cMap.createAttributeMap(DIRECT_CONTENT_MAP_ITEM.toString());
                    map.setAttribute(DIRECT_CONTENT_HTTP,  DEFAULT_CONTENT_MAP[i][0]);
                    map.setAttribute(DIRECT_CONTENT_JMS,  DEFAULT_CONTENT_MAP[i][1]);

                    // Entries are keyed by a fresh GUID rather than by content type.
                    cMap.setAttribute(ConfigFactory.createGUID(), map);
                }
            }
        }
        catch ( Exception e ) {
            MgmtConsole.getMgmtConsole().notifyMessage( 4,
                                                        "Unable to create ContentMap defaults.",
                                                        e,
                                                        true);
        }
    }


    /**
     * Exact, case-sensitive match against each filter entry. A null filter matches nothing, so
     * every default row is added.
     */
    private boolean isInFilter( String[] filter, String entry ) {
        if (null==filter) {
            return (false);
        }
        for ( int i = 0; i < filter.length; i++ ) {
            if ( filter[i].equals(entry)) return ( true );
        }
        return ( false );
    }


    // ---------------------------- Plugin Methods -----------------------------

    public void deletePlugin ( IConfigServer server ) throws Exception
    {
        // Holding the server's monitor serialises this with the other blocks in this class that
        // lock the same server object.
        synchronized ( server )
        {
            //delete this plugin from all acceptors which reference it.
            String pathToDelete = _getPluginPath();


            // Every bean of type `MQ_ACCEPTOR_DIRECT` is loaded so that each acceptor's protocol
            // map can be checked for this protocol.
            FromElementType fromType = new FromElementType("MQ_ACCEPTOR_DIRECT");
            Query queryObject = new Query().setFrom(fromType);

            // Acceptors without a protocol map are skipped in the loop below.
            Iterator iter = server.loadConfigElements(queryObject).iterator();
            ArrayList beansToSave = new ArrayList();

            while (iter.hasNext())
            {
                IConfigBean bean = (IConfigBean)iter.next();
                IAttributeMap existingProtocols = (IAttributeMap)bean.getAttribute(AcceptorsPlugin.ACCEPTOR_PROTOCOLS);
                if (existingProtocols == null)
                {
                    continue;
                }

                Set keys = existingProtocols.keySet();
                // a copy of the keys is walked, as matching entries are removed from the map
                Iterator protIter = new ArrayList( keys ).iterator();
                while (protIter.hasNext())
                {
                    String key = (String)protIter.next();
                    IConfigBean protocol = (IConfigBean)existingProtocols.get(key);
                    // An entry is removed only when it is an `MQ_WS_PROTOCOL` bean whose name
                    // equals this plugin's path.
                    if (protocol.getConfigType().getName().equals("MQ_WS_PROTOCOL") && protocol.getName().equals(pathToDelete))
                    {
                        existingProtocols.removeAttribute(key);
                        beansToSave.add(bean);
                    }
                }
            }

            // Changed acceptors are stored in a single call, and only when at least one was
            // changed.
            if (beansToSave.size() > 0)
            {
                 IConfigElement[] elems = (IConfigElement[])beansToSave.toArray(new IConfigElement[beansToSave.size()]);
                 server.storeConfigElements(elems, null);
            }

            // The protocol's own path is deleted only after the acceptor references to it have
            // been stored.
            getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(server, getPluginPath() );
        }
    }


    /**
     * Fails when the old and new paths are equal after trimming. Otherwise it sets `DIRECT_NAME`
     * to the last path segment, then renames the path on the server.
     */
    public void renamePlugin (IConfigServer server, String newPath ) throws Exception {

        if(getPluginPath().trim().equals(newPath.trim()))
            throw new Exception("Can't rename - new path is same as old path");

        // Takes the text after the last '/'. For example, "/cfg/protocols/ws2" gives "ws2", and a
        // path with no '/' is used as a whole.
        String newName = newPath.substring(newPath.lastIndexOf('/')+1);
        IConfigBean bean = (IConfigBean)server.loadConfigElement(_getPluginPath());
        bean.setAttribute(DIRECT_NAME, newName);
       // The rename works on the server path, while the name attribute was changed on the bean
       // loaded just above.
       server.rename(getPluginPath(),newPath);
    }

    /**
     * Lets the base class copy the element, then reloads the copy and the source bean and clones
     * the source into the copy through a mapper that moves paths from the source folder to
     * `targetFolder`.
     */
    public void copyPlugin (  IConfigServer     server, String targetFolder, Object clone ) throws Exception {

        synchronized ( server ) {
            super.copyPlugin( server, targetFolder, clone );
            // `clone` is read as a `Boolean` saying whether children are copied too; null means
            // no.
            boolean copyChildren = (clone == null) ? false : ((Boolean)clone).booleanValue();

            final String newName = _getPluginName();
            String fullName = targetFolder + "/" + newName;
            // The copy is expected at `targetFolder` + "/" + the plugin's name, where the base
            // `copyPlugin` call has just placed it.
            IConfigBean outbean = (IConfigBean)server.loadConfigElement( fullName );
            IConfigBean bean = (IConfigBean)server.loadConfigElement( _getPluginPath() );
//          Set things with versions that need to be changed...
            CloneMapper [] mappers = new CloneMapper [] { new CloneMapper(             this,
                                                                    bean.getName().substring( 0, bean.getName().lastIndexOf('/')),
                                                                    targetFolder )

                                                    };

            // The mapper's source folder is the bean name up to its last '/'. For example,
            // "/cfg/protocols/ws1" gives "/cfg/protocols".
            cloneBean(copyChildren, mappers, bean, outbean);

            // Only the target bean is stored after cloning.
            server.storeConfigElement(outbean);
        }
    }


    // class WSProtocolValidator

    class WSProtocolValidator
        extends ConfigBeanValidator {


        /**
         * Property sheet validator that, on creation, copies the entered name into the bean's
         * `DIRECT_NAME`; edits are left to the base validator.
         */
        public WSProtocolValidator() {

            super();
        }


        public void validateModelCreation( ModelObjectAdapter objectAdapter)
            throws ModelValidationException {

            try {
                // The name comes from the model's `NAME` aspect and is written to the bean before
                // the base validation runs.
                String name = (String)objectAdapter.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()) );
                getConfigBean(objectAdapter).setAttribute(DIRECT_NAME, name );
                super.validateModelCreation(objectAdapter);
            }
            catch ( Exception e ) {

                // Any failure, including one from the base validator, is rethrown as a
                // `ModelValidationException` wrapping the cause.
                throw (new ModelValidationException( e ));
            }
        }


        public void validateModelEdit( ModelObjectAdapter objectAdapter)
            throws ModelValidationException {

            super.validateModelEdit(objectAdapter);
        }


	    /**
	     * Unwraps the adapter's `ConfigBeanModel` to the config bean it holds.
	     */
	    private IConfigBean getConfigBean( ModelObjectAdapter objectAdapter ) throws Exception{
	        return ((IConfigBean)((ConfigBeanModel)(objectAdapter.getModelObject())).getData());
	    }
    }


    // class URLEndpointValidator

    class URLEndpointValidator
    extends ConfigBeanValidator
    {

        /**
         * The protocol plugin whose URL map the edited endpoint's URL is compared against.
         */
        IConfigPlugin protocol = null;

        public URLEndpointValidator(IConfigPlugin _parent)
        {
            protocol = _parent;
        }

        public void validateModelCreation( ModelObjectAdapter objectAdapter)
            throws ModelValidationException
        {
            super.validateModelCreation(objectAdapter);
        }

        /**
         * Rejects an edit whose URL equals the URL of any endpoint already in the protocol's URL
         * map. In `URLAddAction` the new endpoint joins the map only after the dialog closes with
         * command 0.
         */
        public void validateModelEdit( ModelObjectAdapter objectAdapter)
            throws ModelValidationException
        {
            // The URL is read from the edited endpoint bean; if it is null, no clash is reported.
            String url = (String)((IConfigBean)((ConfigBeanModel)(objectAdapter.getModelObject())).getData()).getAttribute( DIRECT_URL_URL );

            try {
                IConfigBean protocolBean = getBeanFromPlugin(protocol);

                IAttributeMap existingUrls = (IAttributeMap)protocolBean.getAttribute
                                                (DIRECT_URL_MAP);

                // a protocol with no URL map has no URLs yet to clash with
                Set keys = existingUrls == null ? Collections.EMPTY_SET : existingUrls.keySet();
                Iterator keyIter = keys.iterator();
                while (keyIter.hasNext())
                {
                    String key = (String)keyIter.next();
                    // Map keys that hold no bean are skipped.
                    IConfigBean endpoint = (IConfigBean)existingUrls.getAttribute(key);
                    if (endpoint == null )
                    {
                        continue;
                    }

                    // A clash needs both URLs to be non-null and equal under `String.equals`, so
                    // "/wsa" and "/WSA" do not clash.
                    String existingURL= (String)endpoint.getAttribute(AcceptorsPlugin.DIRECT_URL_URL);
                    if (url != null && existingURL != null)
                    {
                        if (url.equals(existingURL))
                        {
                            // This exception is caught just below and rethrown with its message
                            // only, so the dialog shows the same text.
                            throw new ModelValidationException("A url extension (" + existingURL + ") already exists for this protocol");
                        }
                    }
                }
            }
            catch (Exception e ) {
                throw new ModelValidationException ( e.getMessage() );
            }
            // The base edit validation runs only when no clash or error was found.
            super.validateModelEdit(objectAdapter);
        }


        /**
         * Reaches the protocol bean through the plugin's model, so it sees the model's bean, not a
         * freshly loaded one.
         */
        private IConfigBean getBeanFromPlugin(IConfigPlugin pluggin) throws Exception
        {
            return((IConfigBean)((ConfigBeanModel)(pluggin.getModel())).getData());
        }
    }


    // propagator
    class WSProtocolPropagator
        extends ConfigBeanPropagator
    {

        /**
         * Propagator for the protocol property sheet that handles folder creation or rename from
         * the entered name, then stores attributes.
         */
        public WSProtocolPropagator (IConfigPlugin _parent)
        {
            super(_parent);
        }

        /**
         * Works out the target folder from the entered name, then either schedules a rename
         * (element exists) or creates the folder (new element), and in both cases stores
         * attributes through `propagateModelEdit`.
         */
        public void propagateModelCreation(ModelObjectAdapter objectAdapter)
            throws ModelPropagationException
        {
            try {
                String name = (String)objectAdapter.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()) );
                IConfigBean bean = getConfigBean(objectAdapter);
                IConfigServer server = bean.getConfigServer();

                // For example, with plugin path "/cfg/protocols/old", `oldDir` is
                // "/cfg/protocols/". A name of "new" gives `newDir` "/cfg/protocols/new" and
                // `newPath` "/cfg/protocols/new/" + the plugin name.
                String oldPath = WSProtocolPlugin.this.getPluginPath();

                int ix = oldPath.lastIndexOf('/');
                String oldDir = oldPath.substring( 0, ix + 1 );

                String newDir = oldDir + name;

                String newPath = newDir + "/" + WSProtocolPlugin.this._getPluginName();

                // An existing path means an edit of a stored element; otherwise the element is
                // new.
                if ( server.pathExists( WSProtocolPlugin.this.getPluginPath() ) )
                {
                    // A rename is scheduled only when the current path differs from the new folder
                    // and the new folder does not exist yet.
                    if ( !(WSProtocolPlugin.this.getPluginPath()).equals( newDir) )
                    {
                        if ( server.pathExists(newDir) )
                            throw new Exception ( "A configuration with name '" + newDir + "' already exists" );
                        else
                            delayedRename( WSProtocolPlugin.this.getPluginPath(), newDir );
                    }
                }
                else
                {    // new configuration
                    // A new element also fails when a configuration already exists at the target
                    // folder.
                    if ( server.pathExists(newDir) )
                        throw new Exception ( "A configuration with name '" + newDir + "' already exists" );
                    else
                    {
                        // The folder takes the bean's meta attributes. The bean is then moved to
                        // `newPath` and the plugin name is updated, but only if the bean's name
                        // differs.
                        server.createFolder( newDir, bean.getMetaAttributes(), false );
                        if( !newPath.equals(bean.getName()) ) {
                            bean.setName(newPath);
                            WSProtocolPlugin.this.setPluginName(name);
                        }
                    }
                }

                    // Runs for both the new and the existing case, and only after no exception was
                    // thrown above.
                    propagateModelEdit( objectAdapter ); // store attributes

            }
            catch (ModelPropagationException mpe) {
                {
                    // Propagation errors pass through unchanged; any other exception is wrapped
                    // just below.
                    throw mpe;
                }
            }
            catch (Exception e) {
                    throw new ModelPropagationException ( e );
            }
        }

        /**
         * Delegates storing to the base propagator, rethrowing propagation errors as they are and
         * wrapping any other exception.
         */
        public void propagateModelEdit(ModelObjectAdapter objectAdapter)
            throws ModelPropagationException
        {
            try {
                IConfigBean bean = (IConfigBean)((ConfigBeanModel)(objectAdapter.getModelObject())).getData();
                super.propagateModelEdit( objectAdapter );
            }
            catch (ModelPropagationException mpe) {
                {
                    throw mpe;
                }
            }
            catch (Exception e) {
                    throw new ModelPropagationException ( e );
            }
        }

        /**
         * Unwraps the adapter's `ConfigBeanModel` to its config bean.
         */
        private IConfigBean getConfigBean( ModelObjectAdapter objectAdapter ) throws Exception{
            return ((IConfigBean)((ConfigBeanModel)(objectAdapter.getModelObject())).getData());
        }


    }

    /**
     * Menu action, labelled by the "wsprotocol.addurl" key, that creates a new endpoint bean, lets
     * the user edit it in a dialog, and on acceptance adds it to the protocol's URL map.
     */
    class URLAddAction extends BasicPluginAction {
        public URLAddAction ( IConfigPlugin plugin ) {
            super ( plugin, "wsprotocol.addurl" );
        }

        /**
         * The work runs on a new thread, so loading beans and committing do not happen on the
         * thread that fired the event.
         */
        public void actionPerformed ( ActionEvent event ) {

            new Thread ( new Runnable() {

                public void run() {

                    try {

                        IPlugin plugin = getPlugin();
                        // A transacted connection keeps the new endpoint and the URL map change in
                        // one commit.
                        IConfigServer server = plugin.getPluginContext().getConfigContext().getConfigServer().connectTransacted();
                        IConfigBean bean = (IConfigBean)server.loadConfigElement( ((AbstractConfigPlugin)plugin)._getPluginPath() );
                        IAttributeMap urlMap =  (IAttributeMap)bean.getAttribute( DIRECT_URL_MAP );
                        String configVersion = plugin.getAttributes().getConfigVersion();
                        // The endpoint type is loaded for the plugin's config version and handed
                        // to the dialog.
                        IConfigType type = server.loadConfigType (MQ_WS_PROTOCOL_URL_ENDPOINT, configVersion);
                        String guid = ConfigFactory.createGUID();
                        // Here the endpoint path is the plugin path plus the GUID, giving
                        // "/cfg/protocols/ws1/<guid>" for plugin "/cfg/protocols/ws1".
                        String pluginPath = plugin.getPluginPath() + "/" + guid;
                        boolean isPrototype = bean instanceof IConfigPrototype;


                        // The bean is created before the dialog opens; if the dialog is not closed
                        // with command 0, it is neither added to the map nor stored.
                        IConfigBean endpointBean = ConfigHelper.createBean ( server,
                                                                                       pluginPath,
                                                                                       MQ_WS_PROTOCOL_URL_ENDPOINT,
                                                                                       configVersion,
                                                                                       getPlugin().getAttributes().getProductVersion(),
                                                                                       isPrototype);


                        JWSURLEndpointDlg dlg = new JWSURLEndpointDlg( MgmtConsole.getMgmtConsole(),
                                                                       "ws-protocol-url",
                                                                       type );
                        // Opens the dialog on a new `ConfigBeanModel` of the new endpoint, with
                        // `URLEndpointValidator` set to reject URLs already used by this protocol.
                        dlg.editInstance( getPlugin(), new ConfigBeanModel ( endpointBean ), true );
                        dlg.setValidator(new URLEndpointValidator((IConfigPlugin)plugin));
                        dlg.setVisible( true );


                       // Only a close command of 0 leads to the map update, store and commit
                       // below.
                       if ( dlg.getCloseCommand() == 0 ) {

                            // The bean is taken back from the dialog's model, so any edits made in
                            // the dialog are what gets stored.
                            endpointBean = (IConfigBean)((ConfigBeanModel)dlg.getModel()).getData();
                            // The same GUID is used for the map key and the bean path, keeping
                            // both in step as in onAdded, which also makes a missing map.
                            if ( urlMap == null ) urlMap = (IAttributeMap)ConfigHelper.createChild( bean, DIRECT_URL_MAP );
                            urlMap.setAttribute( guid, endpointBean );
                            server.storeConfigElement( endpointBean );

                            // A commit is made only when the connection reports itself transacted.
                            if ( server.isTransacted() ) server.commit();

                            // Refreshes the plugin so the console shows the new endpoint.
                            plugin.refresh();

                       }

                    }
                    catch ( Exception e ){
                        // Failures on the worker thread are reported to the console, since nothing
                        // else would see them.
                        MgmtConsole.getMgmtConsole().notifyMessage( 4,
                                                                    "Failed to add Endpoint URL",
                                                                    e,
                                                                    true );
                    }
                }

            } ).start();
        }
    }

}//end WSProtocolPlugin
