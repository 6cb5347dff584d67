/*
 * Provides the property sheet dialog for one authorization-policy ACL config bean. initUI builds
 * the widgets and wires the resource-type combo so that each selection reloads the action list and
 * rebuilds the general tab. initForm binds the widgets to the bean's attributes through view
 * adapters and locks them for reserved entries. For a new ACL, editInstance copies the policy
 * descriptor's default domain into the ACL. ACLValidator checks resource-name syntax on every
 * edit, and on creation it looks in the ACL's folder for ACLs that match exactly or differ only in
 * permission.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.PrincipalChooserDialog;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * Dialog whose general tab is torn down and rebuilt by resetTabPane, so layout code must work on
 * repeated calls against the same widget fields.
 */
public class AuthorizationPolicyACLPropSheet extends JConfigTabbedDialog {

    /**
     * Principal name; filled either by typing or by the chooser dialog from PrincipalChooseAction.
     */
    private JTextField m_principal;
    /**
     * Opens the principal chooser; DomainListener enables it only while the domain field has text,
     * and it is disabled for locked entries.
     */
    private JBrowseButton m_principalBrowse;
    /**
     * Resource type; its selected index picks which action list fills m_actionCombo, so its items
     * must stay in the order the switch in initUI expects.
     */
    private JComboBox m_resTypeCombo;
    private JTextField m_resNameField;
    /**
     * Principal type, which the chooser sets to "group" or "user" after a pick.
     */
    private JComboBox m_principalType;
    /**
     * Action combo, bound to ACL_TYPE through ACLActionConverter; its items are replaced whenever
     * the resource type changes.
     */
    private JComboBox m_actionCombo;
    private JComboBox m_permissionCombo;
    /**
     * Shows the security domain reference as text; its adapter is set to EditRule.NEVER in
     * initForm.
     */
    private JTextField m_domain;

    /**
     * True while the queue type (index 0) is selected; the resource-type listener overwrites the
     * constructor's value on every selection.
     */
    private boolean m_bQueueType;

    /**
     * Installs ACLValidator so edits and creations pass through its checks; b only seeds
     * m_bQueueType until the first resource-type selection.
     */
    public AuthorizationPolicyACLPropSheet(JMAFrame owner, IAttributeDescription attrDesc, boolean b) {
        super(owner,"authorization.policy.acl", attrDesc);

        setValidator(new ACLValidator());
        m_bQueueType = b;
    }

    /**
     * The action combo starts with the queue actions because a JComboBox built from a non-empty
     * array selects its first item, which the listener treats as the queue type.
     */
    public void initUI() throws Exception {
        String[] resourceTypes = AuthorizationPolicyPlugin.getResourceTypes();
        String[] principalType = AuthorizationPolicyPlugin.getPrincipalTypes();
        String[] aclType = AuthorizationPolicyPlugin.getQueueActions();
        String[] perm = AuthorizationPolicyPlugin.getValues();

        m_principal = new JTextField();
        m_principalType = new JComboBox(principalType);
        m_resTypeCombo = new JComboBox(resourceTypes);
        m_resNameField = new JTextField();
        m_actionCombo = new JComboBox(aclType);
        m_permissionCombo = new JComboBox(perm);

        //domain name is constrained to read-only
        m_domain = new JTextField();

        m_principalBrowse = new JBrowseButton();

        // Keeps the action list and the general tab consistent with the chosen resource type.
        m_resTypeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {

                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; handling only SELECTED rebuilds once per change.
                if ( e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                int index = m_resTypeCombo.getSelectedIndex();

                //the queue type is index 0
                m_bQueueType  = (index == 0);

                String[] actions = null;
                // Index 0 to 3 map to the queue, topic, routing and URL action lists, in the same
                // order that getResourceTypes returns.
                switch(index) {
                case 0:
                    actions = AuthorizationPolicyPlugin.getQueueActions();
                    break;
                case 1:
                    actions = AuthorizationPolicyPlugin.getTopicActions();
                    break;
                case 2:
                    actions = AuthorizationPolicyPlugin.getRoutingActions();
                    break;
                case 3:
                    actions = AuthorizationPolicyPlugin.getURLActions();
                    break;
                default:
                    break;
                }

                // Clearing before refilling keeps the previous type's actions out of the list; the
                // ACL_TYPE adapter sees the new items through the same combo.
                m_actionCombo.removeAllItems();
                for (int i = 0; i < actions.length; i++) {
                    m_actionCombo.addItem(actions[i]);
                }

                // Rebuilding the tab reapplies the resource-name lock and layout for the new type.
                resetTabPane();
            }
        });

        // Builds the first general tab; every later rebuild comes from the listener above.
        resetTabPane();
    }

    /**
     * Looks up the SECURITY_DOMAIN adapter that initForm registers with the mediator, so it only
     * returns a usable adapter after initForm has run; getUsers and getGroups read the domain bean
     * through it.
     */
    private ViewAspectAdapter getDomainViewAspectAdapter() {

        ModelAspectId maid = ModelAspectId.forName(AuthorizationPolicyACLPlugin.SECURITY_DOMAIN.toString());
        return getMediator().getViewAspectAdapter(maid);


    }
        /**
         * Binds each widget to its attribute, then locks every bound field when the loaded entry
         * is reserved.
         */
        public void initForm() throws Exception {

        IConfigBean data = (IConfigBean)((ConfigBeanModel)getModel()).getData();
        IConfigServer cfgServer = data.getConfigServer();

        // The converter turns the domain reference into display text by resolving it against the
        // config server with the "_MFDomainDescriptor" type.
        ViewAspectAdapter domainViewAdapter =
                createJTextFieldAdapter(AuthorizationPolicyACLPlugin.SECURITY_DOMAIN,m_domain,
                new ReferenceToStringConverter(cfgServer, "_MFDomainDescriptor"));

        //domain name is constrained to read-only
        domainViewAdapter.setEditRule( EditRule.NEVER);

        // These adapters are created once per form; the resource-name adapter is created in
        // layoutGeneralTab instead, so its lock is decided at every tab rebuild.
        ViewAspectAdapter vaa0 = createJTextFieldAdapter(AuthorizationPolicyACLPlugin.PRINCIPAL, m_principal,null);
        ViewAspectAdapter vaa1 = createJComboBoxAdapter(AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE, m_principalType,null);
        ViewAspectAdapter vaa2 = createJComboBoxAdapter(AuthorizationPolicyACLPlugin.RESOURCE_TYPE, m_resTypeCombo,null);
        ViewAspectAdapter vaa3 = createJComboBoxAdapter(AuthorizationPolicyACLPlugin.PERMISSION, m_permissionCombo,null);
        ViewAspectAdapter vaa4 = createJComboBoxAdapter(AuthorizationPolicyACLPlugin.ACL_TYPE, m_actionCombo,
                                                    new ACLActionConverter());

        // Reads the stored values directly from the bean to decide whether the entry may be edited
        // at all.
        IAttributeMap map = ((ConfigBeanModel) getModel()).getData();
        String name = (String) map.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_NAME);
        String type = (String) map.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_TYPE);
        String principal =  (String) map.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL );
        // A '$' prefix marks a system name, except for the one named dead-message queue; for
        // example "$X" gives true, and that exact name gives false.
        boolean bSystem = name != null && isSystem(name) &&(!name.equals("SonicMQ.deadMessage"));
        //Conditions satisifed for a system queue
        if ( bSystem  || AuthorizationPolicyACLPlugin.isSonicMqMfImmutable(name, type, principal)) {

            // All five bound fields become read-only for system names or for entries that the
            // plugin's immutability check rejects.
            vaa0.setEditRule(EditRule.NEVER);
            vaa1.setEditRule(EditRule.NEVER);
            vaa2.setEditRule(EditRule.NEVER);
            vaa3.setEditRule(EditRule.NEVER);
            vaa4.setEditRule(EditRule.NEVER);
        }
    }

    /**
     * After the base setup, a new ACL gets the default security domain of its enclosing policy, so
     * the domain field is filled before the user picks a principal.
     */
    public void editInstance(IPlugin plugin, Object model, boolean isNew) throws Exception {
        super.editInstance(plugin, model, isNew);

        // Existing ACLs keep their stored domain; only new ones are seeded.
        if (isNew == true) {
            String policyPath = getPolicyPath();
            if (policyPath != null) {
                IConfigServer cfgServer = ((IConfigBean) ((ConfigBeanModel) model)
                        .getData()).getConfigServer();
                IConfigBean cfgBean = (IConfigBean) cfgServer.loadConfigElement(policyPath);
                // If the policy descriptor cannot be loaded, the method returns and leaves the
                // domain unset.
                if ( cfgBean ==null) {
                    return;
                }
                IConfigBean acl = ((IConfigBean) ((ConfigBeanModel) model)
                        .getData());

                // The default domain is stored as a config bean reference, which the domain
                // field's converter later shows as text.
                IConfigBean defDomain = (IConfigBean) cfgBean
                        .getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);

                acl.setAttribute(AuthorizationPolicyACLPlugin.SECURITY_DOMAIN
                        .toString(), defDomain);
            }
        }
    }

    /**
     * Walks two levels up from the plugin path and appends the descriptor name; for example
     * "/a/b/c/d" becomes "/a/b/c", then "/a/b", and returns "/a/b/_MQPolicyDescriptor". The path
     * needs at least two '/' characters, or substring is given -1 and throws.
     */
    private String getPolicyPath() {

        // /domain/container/myPrinicpalContainer=myPrincipalContainer/aclPolicyThisIsAnAcl
        String path = ((AuthorizationPolicyACLPlugin)getPlugin()).getPluginPath();

        // /domain/container/myPrinicpalContainer=myPrincipalContainer
        path = path.substring(0, path.lastIndexOf('/'));

        // /domain/container/myPolicyDescriptor=myPolicyDescriptor
        path = path.substring(0, path.lastIndexOf('/'));

        StringBuffer buff = new StringBuffer(path);
        buff.append('/').append("_MQPolicyDescriptor");

        return buff.toString();
    }

    /**
     * Removes the tab by its localized title and adds a fresh one under the same title; the
     * removal depends on that title matching.
     */
    private void resetTabPane() {
        JPanel general = layoutGeneralTab();
        String s = ResourceManager.getString(getClass(), "ap_general");
        removeTabPanel(s);
        addTabPanel(s, JPartitionPanel.wrap(general));
    }

    /**
     * Called at every tab rebuild; it sets a new chooser action on the browse button and creates a
     * new resource-name adapter each time.
     */
    protected JPanel layoutGeneralTab() {

        JPartitionPanel tab = new JPartitionPanel("");
        m_principalBrowse.setAction( new PrincipalChooseAction() );
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.SECURITY_DOMAIN ), m_domain, null);
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.PRINCIPAL ), new JComponent[]{m_principal, m_principalBrowse});
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE ), m_principalType );
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.RESOURCE_TYPE ), m_resTypeCombo, null );
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.RESOURCE_NAME ), m_resNameField, null );

        // The resource-name adapter is created here rather than in initForm, so the lock below is
        // decided again on every rebuild.
        ViewAspectAdapter vaa =  createJTextFieldAdapter(AuthorizationPolicyACLPlugin.RESOURCE_NAME, m_resNameField,null);
        IAttributeMap map = ((ConfigBeanModel) getModel()).getData();
        String name = (String) map.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_NAME);
        String type = (String) map.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_TYPE);
        String principal =  (String) map.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL );

        // This lock applies to any '$' name, the dead-message name included, and it skips the
        // immutability check entirely when the name is null, unlike the check in initForm.
        if (name != null && (isSystem(name) || AuthorizationPolicyACLPlugin.isSonicMqMfImmutable(name, type, principal))) {

            vaa.setEditRule(EditRule.NEVER);
            // Locked entries also lose the browse button, so no principal can be picked for them.
            m_principalBrowse.setEnabled(false);
        }
        else {

            // For editable entries, the browse button follows whether the domain field has any
            // text.
            m_domain.getDocument().addDocumentListener( new DomainListener() );
        }

        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.PERMISSION ), m_permissionCombo, null );
        tab.addRow( getResourceLabel( AuthorizationPolicyACLPlugin.ACL_TYPE ), m_actionCombo, null );

        return tab;
    }

    /**
     * Treats any name starting with '$' as reserved for the system; name must not be null, since
     * startsWith is called on it directly.
     */
    public static final boolean isSystem(String name) {
        return name.startsWith("$");
    }

    /**
     * Ties the browse button to the domain text, because getUsers and getGroups build their folder
     * paths from the domain bean.
     */
    public class DomainListener implements DocumentListener {

        /**
         * Left empty because attribute changes do not change the text length that the other two
         * handlers test.
         */
        public void changedUpdate(DocumentEvent evt) {
        }

        /**
         * Enables the button once the document holds at least one character.
         */
        public void insertUpdate(DocumentEvent evt) {

            if ( m_domain.getDocument().getLength() > 0 ) {

                m_principalBrowse.setEnabled( true );
            }
            else {
                m_principalBrowse.setEnabled( false );

            }
        }

        /**
         * Disables the button when the removal leaves the document empty.
         */
        public void removeUpdate(DocumentEvent evt) {
            if ( m_domain.getDocument().getLength() > 0 ) {

                m_principalBrowse.setEnabled( true );
            }
            else {
                m_principalBrowse.setEnabled( false );
            }
        }
    }

    /**
     * Loads users and groups for the current domain and lets the user pick one as the principal.
     */
    class PrincipalChooseAction extends BasicGuiAction {
        public PrincipalChooseAction() {
            super( "AuthorizationPolicyACLPropSheet.choose" );
        }

        public void actionPerformed( ActionEvent evt ) {

            // Deferring the work lets the button's event finish before the lookups and the modal
            // chooser run on the event thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    IPluginContext pCtx = AuthorizationPolicyACLPropSheet.this.getPluginContext();
                    Object[] users = getUsers(pCtx);
                    Object[] groups = getGroups(pCtx);

                    // For routing ("node") resources only users are offered, in line with the
                    // validator's rule that node ACLs need user principals.
                    boolean headers = m_resTypeCombo.getSelectedItem().equals("node");

                    // Warns and stops when there is nothing to offer: no users for node resources,
                    // or neither users nor groups otherwise.
                    if ( (headers && (users.length == 0)) ||
                            ( (groups.length == 0) && (users.length == 0) ) ) {
                        JOptionPane.showMessageDialog( MgmtConsole.getMgmtConsole(), "No principal found", "Policy ACL", JOptionPane.WARNING_MESSAGE );
                        return;
                    }

                    PrincipalChooserDialog dialog = new
                            PrincipalChooserDialog( MgmtConsole.getMgmtConsole(), users, groups, headers);
                    dialog.setVisible( true );

                    // Only an OK close changes the form; cancel leaves the principal and its type
                    // as they were.
                    if ( dialog.getCloseCommand() == JOptionPane.OK_OPTION ) {
                        m_principal.setText( dialog.getSelectedItem() );

                        // The prefixed form tells the two kinds apart: the "#^_" prefix selects
                        // "group", and anything else selects "user".
                        if (dialog.getSelectedItemWithPrefix().startsWith("#^_"))
                        {
                            m_principalType.setSelectedItem("group");
                        }
                        else
                        {
                            m_principalType.setSelectedItem("user");
                        }
                    }
                }
            });
        }

        /**
         * Derives the users folder from the domain bean's name; for example a domain named
         * "/x/y/dom" gives "/x/y/_MFUsers/" and "/x/y/external/_MFUsers/". The result is never
         * null: on any failure it notifies the console and returns an empty array.
         */
        private Object[] getUsers(IPluginContext pctx)
        {
            Object[] reply = null;

            try {

                // With no domain set, getName throws a NullPointerException, which the outer catch
                // reports as a lookup failure.
                IConfigBean domainBean = (IConfigBean)getDomainViewAspectAdapter().getModelAspectValue();
                String domainName = domainBean.getName();
                final String folderName = domainName.substring(0, domainName.lastIndexOf("/"));
                final String usersFolderName = new StringBuffer().append(folderName).append("/_MFUsers/").toString();

                FromFolder from = new FromFolder(usersFolderName);

                Query loadUsers = new Query();
                loadUsers.setFrom(from);


                //Load up the users from the users folder
                Set users = pctx.getConfigContext().getConfigServer().loadConfigElements(loadUsers);

                from = new FromFolder(new StringBuffer().append(folderName).append("/external/_MFUsers/").toString());
                // The same query object is reused with only its source folder swapped, so the
                // second load reads the external folder.
                loadUsers.setFrom(from);

                //Load up any users from the external users folder
                try{
                    // A failed external load is ignored, so only the main folder is required; the
                    // loaded elements are added to the same set.
                    users.addAll(pctx.getConfigContext().getConfigServer().loadConfigElements(loadUsers));
                }
                catch(Exception loadError){
                    //External users are optional
                }

                reply = users.toArray();

            } catch (Exception e) {
                MgmtConsole.getMgmtConsole().notifyMessage( 4,
                        "Could not get a principal list", e, true );
            }

            // An empty array lets the caller test length without a null check.
            if (reply == null){
                reply = new Object[0];
            }

            return reply;
        }

        /**
         * Works like getUsers but reads "_MFGroups/" and "external/_MFGroups/" under the domain's
         * parent folder, with the same empty-array result on failure.
         */
        private Object[] getGroups(IPluginContext pctx)
        {
            Object[] reply = null;

            try {

                IConfigBean domainBean = (IConfigBean)getDomainViewAspectAdapter().getModelAspectValue();
                String domainName = domainBean.getName();
                final String folderName = domainName.substring(0, domainName.lastIndexOf("/"));
                final String usersFolderName = new StringBuffer().append(folderName).append("/_MFGroups/").toString();

                FromFolder from = new FromFolder(usersFolderName);

                Query loadGroups = new Query();
                loadGroups.setFrom(from);


                //Load up the groups from the groups folder
                Set groups = pctx.getConfigContext().getConfigServer().loadConfigElements(loadGroups);

                from = new FromFolder(new StringBuffer().append(folderName).append("/external/_MFGroups/").toString());
                loadGroups.setFrom(from);

                //Load up any groups from the external groups folder
                try{
                    groups.addAll(pctx.getConfigContext().getConfigServer().loadConfigElements(loadGroups));
                }
                catch(Exception loadError){
                    //External groups are optional
                }


                reply = groups.toArray();

            } catch (Exception e) {
                MgmtConsole.getMgmtConsole().notifyMessage( 4,
                        "Could not get a principal list", e, true );
            }

            if (reply == null){
                reply = new Object[0];
            }

            return reply;
        }

    }

    /**
     * Adds ACL rules to the base config-bean checks: name syntax on every edit, and duplicate or
     * conflicting entries on creation.
     */
    class ACLValidator extends ConfigBeanValidator {

        public void validateModelEdit(ModelObjectAdapter moa) throws ModelValidationException {

            // The base checks run first, so the rules below see only edits that passed them.
            super.validateModelEdit(moa);

            IConfigBean data = (IConfigBean)((ConfigBeanModel) moa
                                                        .getModelObject())
                                                        .getData();

            String principal = (String) data.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL);
            String principalType = (String) data.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE);
            String resourceName = (String) data.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_NAME);
            String resourceType = (String)  data.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_TYPE);
            String actionType = (String) data.getAttribute(AuthorizationPolicyACLPlugin.ACL_TYPE);

            // Rejects names starting with '$', except the dead-message name.
            if (    isSystem(resourceName)
                    && (! resourceName.equals("SonicMQ.deadMessage"))
                    )
            {
                throw new ModelValidationException("Resource Names starting with '$' are reserved for system use.");
            }

            // The position of the "::" delimiter separates a leading routing-node part from the
            // rest of the name; -1 means the name has no node part.
            String rnnDelimeter = "::";
            int rnnIndex = resourceName.indexOf(rnnDelimeter);

            // ignore '::' in urls
            if (rnnIndex > 0 && resourceName.length() > 9) {
                if (resourceName.substring(0,8).equalsIgnoreCase("http://[")) {
                    rnnIndex = -1;
                } else if (resourceName.substring(0,9).equalsIgnoreCase("https://[")) {
                    rnnIndex = -1;
                }
            }

            // Node-qualified names are allowed only for queue send, topic publish and URL entries;
            // every other combination rejects "::" outright in the else branch.
            if ( (resourceType.equals("queue") && actionType.equals("SEND_ACL")) ||
                 (resourceType.equals("topic") && actionType.equals("PUBLISH_ACL")) ||
                 resourceType.equals("URL") ) {

                if(resourceName.indexOf('$') != -1 ||
                   resourceName.indexOf('\\') != -1) {
                    throw new ModelValidationException(
                        "Resource Name cannot contain \\ or $ characters");
                }

                // Rejects the delimiter at the very start or very end; for example "::q" has index
                // 0, and "n::" has index 1, which equals 3 - 2.
                if (rnnIndex == 0 ||
                    (rnnIndex > 0 && rnnIndex == resourceName.length() - 2)) {
                    throw new ModelValidationException(
                        "Invalid position for :: sequence in resource name, it can't be used as prefix or suffix");
                }

                if (rnnIndex != -1) {
                    // the RNN section should not contain wildcards
                    int wildcardIndex = resourceName.indexOf("*");
                    // A '*' before the delimiter is in the node part; for example "n*::q" has '*'
                    // at 1, which is before the delimiter at 2, so it is rejected.
                    if (wildcardIndex != -1 && wildcardIndex < rnnIndex) {
                        throw new ModelValidationException(
                        "Wildcards(*) are not supported in the RNN portion of the resource name");
                    }

                    // a '#' in the RNN section is only allowed as the whole node name
                    int wildcardIndex2 = resourceName.indexOf("#");
                    // Applies only when the first '#' falls in the node part; a '#' after the
                    // delimiter is not checked here.
                    if(wildcardIndex2 != -1 && wildcardIndex2 < rnnIndex) {
                        if(wildcardIndex2 != 0 || wildcardIndex2 != rnnIndex-1) {
                            throw new ModelValidationException(
                            "Invalid format. '#' in RNN portion of resource name should be used as substitute for node name.");
                        }
                    }
                }
            }
            else if(resourceName.indexOf('$') != -1 ||
                    resourceName.indexOf('\\') != -1 ||
                    resourceName.indexOf(rnnDelimeter) != -1) {
                throw new ModelValidationException(
                    "Resource Name cannot contain ::, \\ or $ characters");
            }


            //Verify the resource name
            if (resourceType.equals("topic")) {
                if (resourceName.equals("#.#")) {
                    throw new ModelValidationException(
                            "Resource Name contains a # character in an invalid position. When the Resource Type is set to 'topic' the # character can only be used by itself or only as prefix or as a suffix, but not both");
                }
            }
            else if (resourceType.equals("queue")) {
                // For queue names without a node part, '#' may appear only as the last character;
                // "a.#" passes with both indexes at 2, while "#.a" fails because 0 is not 2. The
                // last index is taken from the trimmed name.
                if (rnnIndex == -1) {
                    int index = resourceName.indexOf('#');
                    int lastIndex = resourceName.trim().length() -1;

                    if (index != -1 && index != lastIndex) {
                        throw new ModelValidationException(
                                "Resource Name contains a # character in an invalid position. When the Resource Type is set to 'queue' the # character can only be used by itself or as a suffix.");
                    }
                }
            }
            else if (resourceType.equals("node")) {
                // Routing ACLs accept only the principal type "user".
                if (!principalType.equals("user")) {
                    throw new ModelValidationException(
                            "Routing ACLs must be defined with user principals, not groups.");
                }
            }


        }

        /**
         * Runs two queries in the ACL's own folder: one rejects an exact duplicate, and the other
         * asks for confirmation when only the permission differs.
         */
        public void validateModelCreation(ModelObjectAdapter moa)
                throws ModelValidationException {
            super.validateModelCreation(moa);

            try {
                IConfigBean data = (IConfigBean)((ConfigBeanModel) moa
                                                        .getModelObject())
                                                        .getData();
                // The folder is everything before the last '/' in the ACL's own path.
                String aclPath = data.getName();
                String folderNameFromAclPath =
                            aclPath.substring(  0,
                                                aclPath.lastIndexOf("/"));

                String principal = (String) data.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL);
                String principalType = (String) data.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE);
                String resourceName = (String) data.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_NAME);
                String resourceType = (String)  data.getAttribute(AuthorizationPolicyACLPlugin.RESOURCE_TYPE);
                String actionType = (String) data.getAttribute(AuthorizationPolicyACLPlugin.ACL_TYPE);
                String permission = (String)data.getAttribute(AuthorizationPolicyACLPlugin.PERMISSION);

                // Matches on all six attributes, so any element found is an exact duplicate.
                Where where = new Where( new EqualExpression[] {
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.PRINCIPAL.toString() ), principal ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE.toString() ), principalType ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.RESOURCE_NAME.toString() ), resourceName ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.RESOURCE_TYPE.toString() ), resourceType ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.ACL_TYPE.toString() ), actionType ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.PERMISSION.toString() ), permission ),
                    } );


                Query query =
                        new Query().setFrom(new FromFolder(folderNameFromAclPath))
                                   .setWhere(where);

                Set s = data.getConfigServer().listConfigElements(query);

                // The bean being created may already be listed, so its own name is removed before
                // the emptiness test.
                s.remove(data.getName());
                boolean results = !s.isEmpty();
                if (results) {
                    throw new ModelValidationException("The acl already exists. It has not been added.");
                }

                where = new Where( new EqualExpression[] {
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.PRINCIPAL.toString() ), principal ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE.toString() ), principalType ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.RESOURCE_NAME.toString() ), resourceName ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.RESOURCE_TYPE.toString() ), resourceType ),
                        new EqualExpression( new AttributeName( AuthorizationPolicyACLPlugin.ACL_TYPE.toString() ), actionType ),
                    } );


                query =
                        new Query().setFrom(new FromFolder(folderNameFromAclPath))
                                   .setWhere(where);


                // This query leaves out the permission; since exact duplicates were already
                // rejected, any remaining match has a different permission.
                s = data.getConfigServer().listConfigElements(query);
                s.remove(data.getName());

                if (!s.isEmpty()) {
                    // Only the first match is reported, taken in the set's iteration order.
                    String acl = (String) s.iterator().next();
                    IAttributeMap map = (IAttributeMap)data.getConfigServer().loadConfigElement(acl);
                    String str = (String) map.getAttribute(AuthorizationPolicyACLPlugin.PERMISSION);
                    StringBuffer ms = new StringBuffer().append("There's an ACL definition for principal \"");
                    ms.append(principal).append("\" for resource \"");
                    ms.append(resourceName).append("\" for action \"");
                    ms.append(actionType).append("\" with a different permission of \"");
                    ms.append(str).append("\".  Do you want to add this new ACL?");

                    // Only YES continues; NO, CANCEL or closing the dialog aborts the creation.
                    boolean bChoice = (JOptionPane.showConfirmDialog(AuthorizationPolicyACLPropSheet.this,
                            ms.toString()) == JOptionPane.YES_OPTION);
                    if ( !bChoice) {
                        throw new ModelValidationException("ACL has not been added.");
                    }
                }
            }
            catch (Exception e){
                // Validation failures pass through unchanged; any other exception from the lookups
                // is wrapped so that callers see a single exception type.
                if (e instanceof ModelValidationException)
                    throw (ModelValidationException)e;

                throw new ModelValidationException(e);
            }
        }
    }
}
