package com.bradetec.mq.install;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mx.config.ConfigServerUtility;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This utility creates a broker and a container holding it and, for a
 * domain manager, also the default domain configurations.
 */
public final class DirectoryServiceDefaultConfigs
{
    /**
     * View paths of the shared domain beans; createDefaultBeans creates them and the broker and
     * container code later looks them up by the same strings.
     */
    private static final String FRAMEWORK_COMPONENTS_AGENT_MANAGER      = "/Framework Components/AGENT MANAGER";
    private static final String FRAMEWORK_COMPONENTS_DIRECTORY_SERVICE  = "/Framework Components/DIRECTORY SERVICE";
    private static final String SECURITY_DEFAULT_POLICIES               = "/Security/Default Policies";
    private static final String SECURITY_DEFAULT_AUTHENTICATION         = "/Security/Default Authentication";
    private static final String SECURITY_DEFAULT_CERTIFICATE_STORE      = "/Security/Default Certificate Store";

    /**
     * Static and set by the constructor; the helper methods read the domain name and directory
     * service through it, so none may run before connect.
     */
    private static ConfigServerUtility m_csu;

        // configurable options
    /** if false, just create the broker and container. If true also setup the domain. */
    private boolean m_domainManager;
    private String  m_container;
    private String  m_broker;
    private String  m_acceptorUrl;
    private String  m_controlNumber;
    private boolean m_enableSecurity;
    private String  m_connectionURLs;
    private String  m_defaultUser;
    private String  m_defaultPassword;
    private String  m_storagePassword;

    public static void main(String[] args) throws Exception
    {
        // printUsage exits the JVM with status 1, so fewer than two arguments or a leading "?"
        // never reach the constructor.
        if ((args.length < 2) || args[0].equals("?"))
            printUsage();

        new DirectoryServiceDefaultConfigs(args);
    }

    /**
     * Both are read once at class load; validateParameters rejects a null value only after the
     * arguments are parsed.
     */
    private static final String   SONIC_HOME         = System.getProperty("bradetec.home");
    private static final String   LAUNCHER_VERSION   = IContainer.CURRENT_LAUNCHER_VERSION;


    /**
     * Each value option takes the next argument, so a value option given last raises
     * ArrayIndexOutOfBoundsException. Unknown arguments, including the ds.xml path in args[0], are
     * skipped.
     */
    private void parseArgs(final String[] args) throws Exception {
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-broker"))
            {
                m_broker = (args[++i]);
            }
            else if (args[i].equals("-acceptorUrl"))
            {
                m_acceptorUrl = (args[++i]);
            }
            else if (args[i].equals("-controlNumber"))
            {
                m_controlNumber = (args[++i]);
            }
            else if (args[i].equals("-enableSecurity"))
            {
                m_enableSecurity = true;
            }
            else if (args[i].equals("-domainManager"))
            {
                m_domainManager = true;
            }
            else if (args[i].equals("-container"))
            {
                m_container = (args[++i]);
            }
            else if (args[i].equals("-connectionURLs"))
            {
                m_connectionURLs = (args[++i]);
            }
            else if (args[i].equals("-defaultUser"))
            {
                m_defaultUser = (args[++i]);
            }
            else if (args[i].equals("-defaultPassword"))
            {
                m_defaultPassword = (args[++i]);
            }
            else if (args[i].equals("-storagePassword"))
            {
                m_storagePassword = (args[++i]);
            }
        }

        // Required options are checked only after the whole scan, so their order on the command
        // line does not matter.
        validateParameters();
    }

    /**
     * Only presence is checked; empty strings pass. User, password and storage password stay
     * optional and are applied only when set.
     */
    private void validateParameters() {

        if (null == m_broker) {
            throw new IllegalArgumentException("missing -broker");
        }

        if (null == m_acceptorUrl) {
            throw new IllegalArgumentException("missing -acceptorUrl");
        }

        if (null == m_container) {
            throw new IllegalArgumentException("missing -container");
        }

        if (null == m_connectionURLs) {
            throw new IllegalArgumentException("missing -connectionURLs");
        }

        if (null == m_controlNumber) {
            throw new IllegalArgumentException("missing -controlNumber");
        }

        if (null == m_acceptorUrl) {
            throw new IllegalArgumentException("missing -acceptorUrl");
        }

        if (null == SONIC_HOME) {
            throw new IllegalArgumentException("System property bradetec.home not set.");
        }

        if (null == LAUNCHER_VERSION) {
            throw new IllegalArgumentException("System property bradetec.launcher_version not set.");
        }
    }

    /**
     * The whole setup runs in the constructor and ends with System.exit(0), so the object is never
     * used after construction.
     */
    private DirectoryServiceDefaultConfigs(final String[] args) throws Exception
    {
        int status = 0;
        parseArgs(args);

        m_csu = new ConfigServerUtility();

        try
        {
            // Connect and get beans
            String dsXml = args[0];
            // The first argument must be the directory service configuration; options start at
            // args[1].
            m_csu.connect("", dsXml, "Administrator", "", true);


            MQMgmtBeanFactory beanFactory = new MQMgmtBeanFactory();
            beanFactory.connect(m_csu.getDirectoryService());

            // Domain beans must be saved before the broker and container, because updateSecurity
            // and addAgentManagerAndDirectoryService look them up by path.
            if (m_domainManager) {
                // domain manager - create the default beans.
                createDefaultBeans(beanFactory);
            }

            // The broker is committed before the container is created, since addBroker fetches the
            // saved broker bean by name.
            createBroker(beanFactory);

            createContainer(beanFactory);

            // Runs after the container bean is committed, because the container setup reads its
            // configuration from the directory service.
            setupContainer();

            beanFactory.commit();


        }
        finally
        {
            // Disconnects on failure too; the exception still propagates, and "Done." and the exit
            // are skipped.
            m_csu.disconnect();
        }

        System.out.println("Done.");
        System.exit(0);
    }

    private void setupContainer() throws Exception {
        Properties unconfiguredProperties = new Properties();

        // A standalone container passes no directory service view path.
        String dsViewPath = m_domainManager ? "/Framework Components/DIRECTORY SERVICE/_Default" : null;

        String bootfilesEncryptionPassword = null;

        // Returns the container working directory that the next line prints.
        File workingDirectory = ContainerSetup.setupContainer(
                        (IDirectoryAdminService)m_csu.getDirectoryService(),
                        m_container,
                        dsViewPath,
                        LAUNCHER_VERSION,
                        SONIC_HOME,
                        unconfiguredProperties,
                        bootfilesEncryptionPassword);

        System.out.println("Set up container working directory for container " + m_container + " in directory " + workingDirectory.getCanonicalPath());
    }

    /**
     * Sets only the Windows service name, which includes the domain name so containers of
     * different domains get distinct names, and a timeout of 360.
     */
    private void windowServiceProperties(final Properties unconfiguredProperties,
                                         final String containerName)
    {
        unconfiguredProperties.setProperty("WINDOWS_SERVICE_NAME", "Sonic " + containerName + " Service (" + m_csu.getDomain() + ")");
        unconfiguredProperties.setProperty("WS_TIMEOUT", "360");
    }

    /**
     * Creates every missing folder above the last path segment, one level at a time. For
     * "/A/B/broker1" it checks "/A/" and then "/A/B/". A path without "/" makes lastIndexOf return
     * -1, and substring then throws.
     */
    private void createParentFolders(final MQMgmtBeanFactory beanFactory,
                                     final String viewPath)
        throws MgmtException
    {
        String path = viewPath.substring(0, viewPath.lastIndexOf("/"));
        // One leading slash is stripped so tokenizing yields no empty first folder.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // A fast path: when the full parent already exists, no per-level checks are made.
        if (!beanFactory.pathExists("/" + path)) {
            StringTokenizer stok = new StringTokenizer(path, "/", false);
            StringBuffer newPath = new StringBuffer("/");
            while (stok.hasMoreTokens()) {
                String folder = stok.nextToken();
                newPath.append(folder);
                newPath.append("/");

                if (!beanFactory.pathExists(newPath.toString())) {
                    beanFactory.createFolder(newPath.toString());
                }
            }
        }
    }

    private void createContainer(final MQMgmtBeanFactory beanFactory)
        throws MgmtException
    {
        // The container name doubles as its view path, so its parent folders must exist before the
        // bean is created.
        createParentFolders(beanFactory, m_container);

        IContainerBean containerBean = beanFactory.createContainerBean(m_container);
        updateConnection(containerBean);
        // The broker goes into the container components before any domain components.
        addBroker(beanFactory, containerBean);
        if (m_domainManager) {
            addAgentManagerAndDirectoryService(beanFactory, containerBean);
        }

        // Commit and flush make the container visible before setupContainer reads it.
        beanFactory.saveContainerBean(containerBean);
        beanFactory.commit();
        beanFactory.flush();

        System.out.println("Created container " + m_container);
    }

    private void addAgentManagerAndDirectoryService(final MQMgmtBeanFactory beanFactory,
                                                    final IContainerBean containerBean)
        throws MgmtException
    {
        // Marks this container as the host of the directory service. The components added next
        // refer to the default beans made in createDefaultBeans.
        containerBean.setHostsDirectoryService(true);
        IContainerBean.IComponentsType components = containerBean.getComponents();
        addDirectoryService(beanFactory, components);
        addAgentManager(beanFactory, components);
    }

    private void addDirectoryService(final MQMgmtBeanFactory beanFactory,
                                     final IContainerBean.IComponentsType components)
        throws MgmtException
    {
        IContainerBean.IStartupParams dsEntry = components.createEntry();
        dsEntry.setConfigRef(beanFactory.getDirectoryServiceBean(FRAMEWORK_COMPONENTS_DIRECTORY_SERVICE));
        components.addEntry("DIRECTORY SERVICE", dsEntry);
    }

    private void addAgentManager(final MQMgmtBeanFactory beanFactory,
                                 final IContainerBean.IComponentsType components)
        throws MgmtException
    {
        IContainerBean.IStartupParams amEntry = components.createEntry();
        amEntry.setConfigRef(beanFactory.getAgentManagerBean(FRAMEWORK_COMPONENTS_AGENT_MANAGER));
        components.addEntry("AGENT MANAGER", amEntry);
    }

    private void addBroker(final MQMgmtBeanFactory beanFactory,
                           final IContainerBean containerBean)
        throws MgmtException
    {
        IContainerBean.IComponentsType components = containerBean.getComponents();

        IContainerBean.IStartupParams brokerEntry = components.createEntry();

        IBrokerBean brokerBean = beanFactory.getBrokerBean(m_broker);
        brokerEntry.setConfigRef(brokerBean);
        // The component is keyed by the broker bean's own name rather than by the m_broker path.
        components.addEntry(brokerBean.getBrokerName(), brokerEntry);
    }

    private void updateConnection(final IContainerBean containerBean)
        throws MgmtException
    {
        IContainerBean.IConnectionType connection = containerBean.getConnection();
        // Credentials are set only as a pair; a user given without a password is ignored.
        if ((null != m_defaultUser) && (null != m_defaultPassword)) {
            connection.setDefaultUser(m_defaultUser);
            connection.setDefaultPassword(m_defaultPassword);
        }
        connection.setConnectionURLs(m_connectionURLs);
    }

    private void createBroker(final MQMgmtBeanFactory beanFactory)
        throws MgmtException
    {
        createParentFolders(beanFactory, m_broker);

        IBrokerBean brokerBean = beanFactory.createBrokerBean(m_broker);
        // The control number is required and is stored in the broker's product information.
        brokerBean.getProductInformation().setControlNumber(m_controlNumber);
        updateSecurity(brokerBean, beanFactory);
        updateAcceptor(brokerBean);
        beanFactory.saveBrokerBean(brokerBean);
        beanFactory.commit();
        beanFactory.flush();

        System.out.println("Created broker " + m_broker);
    }

    private void updateSecurity(final IBrokerBean brokerBean, final MQMgmtBeanFactory beanFactory)
        throws MgmtException
    {
        // Security refers to the default authentication and policy beans, so without
        // -domainManager those beans must already exist in the domain.
        if (m_enableSecurity) {
            brokerBean.getBrokerSecurityParameters().setEnableSecurity(true);
            IBrokerBean.IBrokerReferencesType references = brokerBean.getConfigElementReferences();
            references.setAuthenticationDomainConfigElementRef(beanFactory.getAuthenticationDomainBean(SECURITY_DEFAULT_AUTHENTICATION));
            references.setAuthorizationPolicyConfigElementRef(beanFactory.getAuthorizationPolicyBean(SECURITY_DEFAULT_POLICIES));
        }

    }

    /**
     * The given URL replaces that of the first acceptor in the broker's map. The cast requires
     * that acceptor to be TCPS; if it is not, a ClassCastException is thrown. An empty map makes
     * get(0) throw.
     */
    private void updateAcceptor(final IBrokerBean brokerBean)
        throws MgmtException
    {
        IAcceptorsBean.IAcceptorMapType acceptors = brokerBean.getAcceptorsBean().getAcceptors();
        // get the first entry in the acceptors map
        String acceptorName = (String)acceptors.getKeyNames().get(0);
        IAcceptorTcpsBean acceptorBean = (IAcceptorTcpsBean)acceptors.getItem(acceptorName);
        acceptorBean.setAcceptorUrl(m_acceptorUrl);
    }

    private void createDefaultBeans(final MQMgmtBeanFactory beanFactory)
        throws MgmtException
    {
        IDirectoryServiceBean directoryServiceBean =
          beanFactory.createDirectoryServiceBean(FRAMEWORK_COMPONENTS_DIRECTORY_SERVICE);

        directoryServiceBean.setDomainName(m_csu.getDomain());
        if (null != m_storagePassword) {
            directoryServiceBean.getFileSystemStorage().setPassword(m_storagePassword);
        }
        beanFactory.saveDirectoryServiceBean(directoryServiceBean);

        IAgentManagerBean agentManagerBean =
          beanFactory.createAgentManagerBean(FRAMEWORK_COMPONENTS_AGENT_MANAGER);
        beanFactory.saveAgentManagerBean(agentManagerBean);

        IAuthenticationDomainBean authenticationDomainBean =
          beanFactory.createAuthenticationDomainBean(SECURITY_DEFAULT_AUTHENTICATION);
        beanFactory.saveAuthenticationDomainBean(authenticationDomainBean);

        IAuthorizationPolicyBean authorizationPolicyBean =
          beanFactory.createAuthorizationPolicyBean(SECURITY_DEFAULT_POLICIES);
        // The authentication domain must be created first so the policy can reference it as its
        // default domain.
        authorizationPolicyBean.setDefaultDomain(authenticationDomainBean);
        beanFactory.saveAuthorizationPolicyBean(authorizationPolicyBean);

        ICertificatesStoreBean certificatesStoreBean =
            beanFactory.createCertificatesStoreBean(SECURITY_DEFAULT_CERTIFICATE_STORE);
        beanFactory.saveCertificatesStoreBean(certificatesStoreBean);

        // Commit all default beans at once so the broker can reference them next.
        beanFactory.commit();
        beanFactory.flush();

        System.out.println("Created default beans for directory service, agent manager, authentication domain and authorization policy.");
    }

    private static void printUsage()
    {
        System.out.println();
        System.out.println("Usage: com.bradetec.mq.install.DirectoryServiceDefaultConfigs <ds.xml> <options>");
        System.out.println();
        System.out.println("Where: <ds.xml>             Directory Service configuration.");
        System.exit(1);
    }
}
