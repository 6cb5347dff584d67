/*
 * Reads install settings from a properties file under the sonicmq.home directory, connects to a
 * management domain's directory service over a JMS connector, and stores container and optional
 * broker configuration through MQMgmtBeanFactory. The constructor drives everything: init loads
 * the properties, then connect obtains the proxy, looks up security beans, creates the container,
 * and creates, saves and deploys the broker. Each step reads fields set by the earlier ones, and
 * the container and broker beans are kept in fields so that deployBroker can add the broker to the
 * container created earlier. After a successful save the container boot configuration is exported
 * to container.xml in the install directory. A version conflict on commit writes
 * VERSION_OUTOFSYNC=true to the properties file, so a rerun tolerates objects that already exist.
 */
package com.bradetec.mq.install;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

public class MFConfigAPIClient {
	private String m_domainName;
	private String m_url;
	private String m_user;
	private String m_password;
	private String m_containerViewPath;
	/**
	 * Management node name; it stays null unless MANAGEMENT_NODE is non-empty, and only then is it
	 * set on the container connection.
	 */
	private String m_nodeDRA;
	private String m_brokerViewPath;
	private String m_ctrlNumber;
	private String m_brokerPort;
	private boolean m_securityEnabled = false;
	private String m_authDomain;
	private String m_authPolicy;

	private Properties m_envProps;
	
	private MQMgmtBeanFactory m_factory;
	private IAuthenticationDomainBean m_authDomainBean;
	private IAuthorizationPolicyBean m_authPolicyBean;
	private IContainerBean m_container;
	private IBrokerBean m_broker;
	private String m_installPath;
	
	private IDirectoryAdminService m_dsProxy = null;
	private long m_timeout = 60000;
	/**
	 * True only when BROKER_VIEWPATH is non-empty; it decides whether connect looks up security
	 * beans and creates the broker, and whether createContainer saves the container itself or
	 * leaves that to createBroker.
	 */
	private boolean m_brokerInstalled = false;
	/**
	 * Loaded from VERSION_OUTOFSYNC; when true, an existing container or broker is logged instead
	 * of failing the run.
	 */
	private boolean m_versionOutOfSync = false;
	
	private static OutputStream m_stdout = System.out;
				
	/**
	 * Logging is set up before init so that errors from loading and connecting can be logged; any
	 * exception reaches the caller after cleanup.
	 */
	public MFConfigAPIClient() throws Exception {
		Logger.createWriter(m_stdout); 
		init();
	}

	/**
	 * Properties must be loaded before connect, because connect reads the domain, URL, credentials
	 * and view paths they set; on failure the message is logged with an [error] prefix, references
	 * are cleared and the same exception is rethrown.
	 */
	protected void init() throws Exception {
		try {
			loadProperties();
			connect();
		}
		catch (Exception ex) {
			Logger.logMessage("[error]" + ex.getMessage());
			cleanup();
			throw ex;
		}
	}

	/**
	 * Order matters: the factory must be connected before beans are looked up, and the container
	 * must exist before createBroker, which saves it and adds the broker to it.
	 */
	private void connect() throws Exception {
		setDSProxy();
		if(m_brokerInstalled && getSecurityEnabled()) {
			getSecurityBeans();
		}
		if(getContainerViewPath()!= null) {
			createContainer();
		}
		if(m_brokerInstalled)
			createBroker();
	}

	private void setDSProxy() throws Exception 
	{
		m_factory = new MQMgmtBeanFactory();
		JMSConnectorClient connectorClient = new JMSConnectorClient();
		Hashtable htProps = new Hashtable();
		htProps.put("BrokerURL", m_url);
		htProps.put("DefaultUser", m_user);
		htProps.put("DefaultPassword", m_password);
		// For domain Domain1 the name is "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", used as
		// the JMX ObjectName of the directory service proxy.
		String dsName = getDomainName() 
						+ "." + CfgConstants.DS_CONFIG_ID; 
		connectorClient.connect(new JMSConnectorAddress(htProps), m_timeout);	
		m_dsProxy = new DirectoryServiceProxy(connectorClient, new ObjectName(dsName));
		m_factory.connect((IDirectoryFileSystemService) m_dsProxy);
		Logger.logMessage("[echo]Successfully connected to MF Domain: " + getDomainName());
	}	
	
	private void getSecurityBeans() throws Exception {
		// Only called when a broker is configured and security is enabled.
		m_authDomainBean = m_factory.getAuthenticationDomainBean(getAuthDomain());
		m_authPolicyBean = m_factory.getAuthorizationPolicyBean(getAuthPolicy());		
		if(m_authDomain == null)
			throw new Exception("Authentication Domain " + getAuthDomain() + " doesn't exist.");
		if(m_authPolicy == null)
			throw new Exception("Authorization Policy " + getAuthPolicy() + " doesn't exist.");
	}

	/**
	 * Existence is decided only by whether getBrokerBean throws MgmtException; a found broker is
	 * left in m_broker, and createBroker then reuses it for deployment.
	 */
	private boolean isBrokerExists() {
		boolean exists = false;
		try {
			m_broker = m_factory.getBrokerBean(getBrokerViewPath());
			exists = true;		
		}	catch (MgmtException ex) {
			// it's ok
		}	
		return exists;
	}
	
	private boolean isContainerExists() {
		boolean exists = false;
		try {
			m_container = m_factory.getContainerBean(getContainerViewPath());
			exists = true;		
		}	catch (MgmtException ex) {
			// it's ok
		}	
		return exists;
	}

	/**
	 * An empty view path skips container creation. An existing container fails the run unless the
	 * out-of-sync flag is set; in that case it is logged, and a fresh container bean is still
	 * created with the connection URL and credentials used to reach the domain.
	 */
	private void createContainer() throws Exception {
		if(getContainerViewPath().length() == 0)
			return;
		if(isContainerExists()) {
			if(m_versionOutOfSync){
				Logger.logMessage("[echo]Container <" + getContainerViewPath() + "> already exists.");		
			}
			else {
				throw new Exception("Container <" + getContainerViewPath() + "> already exists.");		
			}
		}
		m_container = m_factory.createContainerBean(getContainerViewPath());
		IContainerBean.IConnectionType conn = m_container.getConnection();
		conn.setConnectionURLs(m_url);
		conn.setDefaultUser(m_user);	
		conn.setDefaultPassword(m_password);
		if(getManagementNode() != null) 
			conn.setManagementNode(getManagementNode());
		// With a broker configured, saving is deferred to createBroker so the container is stored
		// together with the broker deployment.
		if(!m_brokerInstalled)
			saveContainerBean();
	}

	/**
	 * Creates each parent folder of the container view path cumulatively before saving and
	 * committing; for components a and b it creates /a, then /a/b. The folder part is taken before
	 * the last '/', so the view path must contain one.
	 */
	private void saveContainerBean() throws Exception {
			try{
				EntityName eName = new EntityName(getContainerViewPath().substring(0, getContainerViewPath().lastIndexOf("/")));
				String[] names =	eName.getNameComponents();	
				String folder ="";
				for (int i = 0; i < names.length; i++) {
					folder += "/" + names[i];
					m_factory.createFolder(folder);
				}
				m_factory.saveContainerBean(m_container);
				m_factory.commit();
			}
			catch(MgmtException ex) {
				// A VersionOutofSyncException is recorded in the properties file so a rerun
				// tolerates the existing objects; other config service errors are rethrown and no
				// boot file is written.
				if(!(ex.getLinkedException() instanceof ConfigServiceException)) {
					throw ex;
				}
				// other config service failures are rethrown
				if(((ConfigServiceException)ex.getLinkedException()).getLinkedException() 
						instanceof VersionOutofSyncException) {
					setVersionOutOfSync();
					// The ConfigServiceException becomes the linked throwable, which
					// printStackTrace unwraps later.
					throw new ConfigUpdateException(ex.getLinkedException());
				}
				throw ex;
			}	
			Logger.logMessage("[echo]Container configuration is stored: " + getContainerViewPath());
			// The boot file is written only after the save and commit succeed.
			createContainerBootFile();
	}

	/**
	 * Exports the container's boot configuration for the domain and overwrites <install
	 * path>/container.xml with it.
	 */
	private void createContainerBootFile() throws Exception {
		String config = "";
		config = m_factory.exportContainerBootConfiguration(m_container, m_domainName);
		String fName = m_installPath + File.separator + CfgConstants.CONTAINER_BOOT_FILE;
		File file = new File(fName);
		
		writeToFile(config, file);
	}
	
	/**
	 * Deletes any existing file first, then writes the string's bytes in the platform default
	 * encoding.
	 */
	private void writeToFile(String config, File file) throws Exception {
		file.delete();
		FileOutputStream outStream = new FileOutputStream(file);
		outStream.write(config.getBytes());
		outStream.close();
	}
	
	/**
	 * An empty view path does nothing. A new broker gets the control number, an acceptor URL and,
	 * when enabled, security settings before it is saved and committed; an existing broker is
	 * reused only when the out-of-sync flag is set. In both cases the container is then saved and
	 * the broker deployed into it.
	 */
	private void createBroker() throws Exception {
		if(getBrokerViewPath().length() == 0)
			return;	
		if(isBrokerExists()) { 
			if(m_versionOutOfSync) {
				Logger.logMessage("[echo]Broker <" + getBrokerViewPath() + "> already exists.");
			}
			else {
				throw new Exception("Broker <" + getBrokerViewPath() + "> already exists.");
			}
		}
		else {
			m_broker= m_factory.createBrokerBean(getBrokerViewPath());
			m_broker.getProductInformation().setControlNumber(getControlNumber());
			IAcceptorsBean.IAcceptorMapType acceptors = m_broker.getAcceptorsBean().getAcceptors();
			List keys = acceptors.getKeyNames();
			
			if(keys.size() == 1 ) {
				IAcceptorTcpsBean item = (IAcceptorTcpsBean) acceptors.getItem((String) keys.get(0));
				String url = "tcp://" + getLocalHost() + ":" + getBrokerPort();
				item.setAcceptorUrl(url);
			}	
			
			if(getSecurityEnabled()) {
				m_broker.getBrokerSecurityParameters().setEnableSecurity(true);
				m_broker.setAuthenticationDomain(getAuthDomain());
				m_broker.setAuthorizationPolicy(getAuthPolicy());
			}	
			m_factory.saveBrokerBean(m_broker);
			m_factory.commit();
			Logger.logMessage("[echo]Broker configuration is stored: " + getBrokerViewPath());
		}
		saveContainerBean();
		m_factory.commit();
		deployBroker();
	}

	/**
	 * Adds an auto-starting startup entry that references m_broker to the container's components,
	 * then saves, commits and re-exports the boot file so that it includes the broker.
	 */
	private void deployBroker() throws Exception {
		IContainerBean.IComponentsType	components = m_container.getComponents();
		IContainerBean.IStartupParams startParams = components.createEntry();
		startParams.setConfigRef(m_broker);
		startParams.setAutoStart(true);	
		String brokerName = getBrokerViewPath();
		// For /Brokers/Broker1 the entry key is Broker1; a path without '/' is used whole.
		int ix = brokerName.lastIndexOf('/');
		if(ix != -1) {
			brokerName = brokerName.substring(ix+1);
		}
		components.addEntry(brokerName, startParams);		
		
		try {
			m_factory.saveContainerBean(m_container);
			m_factory.commit();
		}
		catch(MgmtException ex) {
			// Same version-conflict handling as saveContainerBean: only a
			// VersionOutofSyncException two levels down sets the flag, and everything else is
			// rethrown unchanged.
			if(!(ex.getLinkedException() instanceof ConfigServiceException)) {
				throw ex;
			}
			// other config service failures are rethrown
			if(((ConfigServiceException)ex.getLinkedException()).getLinkedException() 
					instanceof VersionOutofSyncException) {
				setVersionOutOfSync();
				throw new ConfigUpdateException(ex.getLinkedException());
			}
			throw ex;
		}	
		createContainerBootFile();
		
		Logger.logMessage("[echo]Broker succesfully deployed.");
	}
	
	/**
	 * Requires the sonicmq.home system property and reads
	 * <home>/config/configcomponents.properties.
	 */
	public void loadProperties() throws Exception {
		m_installPath =  System.getProperty(CfgConstants.SONIC_HOME);
		if(m_installPath == null)
			throw new Exception("Install path isn't specified");
		String fName = m_installPath + File.separator + "config" + File.separator 
						+ CfgConstants.CONFIG_PROPERTIES_FILE;
		m_envProps = new Properties();
		m_envProps.load(new FileInputStream(fName));
		setDomainName(m_envProps.getProperty("DOMAIN_NAME"));
		setConnectionURL(m_envProps.getProperty("MANAGEMENT_CONNECTION_URL"));
		setUserName(m_envProps.getProperty("USER_NAME"));
		setPassword(m_envProps.getProperty("PASSWORD"));
		setContainerViewPath(m_envProps.getProperty("CONTAINER_VIEWPATH"));
		setManagementNode(m_envProps.getProperty("MANAGEMENT_NODE"));
		setBrokerViewPath(m_envProps.getProperty("BROKER_VIEWPATH"));
		setBrokerPort(m_envProps.getProperty("TCP_ACCEPTOR_PORT"));
		setControlNumber(m_envProps.getProperty("CONTROL_NUMBER"));
		// Only a case-insensitive "true" enables security; a missing or other value gives false,
		// and then AUTH_DOMAIN and AUTH_POLICY are not read.
		setSecurityEnabled((new Boolean(m_envProps.getProperty("ENABLE_SECURITY"))).booleanValue());
		if(getSecurityEnabled()) {
			setAuthDomain(m_envProps.getProperty("AUTH_DOMAIN"));
			setAuthPolicy(m_envProps.getProperty("AUTH_POLICY"));
		}
		if(getBrokerViewPath() != null && getBrokerViewPath().length() != 0) {
			m_brokerInstalled = true;
		}
		// A missing key counts as false; the key is written by setVersionOutOfSync after a version
		// conflict.
		m_versionOutOfSync = (m_envProps.getProperty("VERSION_OUTOFSYNC") == null? false
								: (new Boolean(m_envProps.getProperty("VERSION_OUTOFSYNC"))).booleanValue());
	}

	/**
	 * Rewrites the whole properties file as key=value lines, with VERSION_OUTOFSYNC=true added, so
	 * the next run reads the flag. Line order follows the Properties enumeration rather than the
	 * original file, and any write error is dropped.
	 */
	private void setVersionOutOfSync() {
		m_envProps.setProperty("VERSION_OUTOFSYNC", Boolean.TRUE.toString());
		String fName = m_installPath + File.separator + "config" + File.separator 
						+ CfgConstants.CONFIG_PROPERTIES_FILE;
		BufferedWriter writer = null;
		File file = new File(fName);
		try {
			file.delete();
			writer = new BufferedWriter(new FileWriter(file));
			Enumeration keys = m_envProps.propertyNames();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = m_envProps.getProperty(key); 
				writer.write(key + "=" + value);
				writer.newLine();
			}
			writer.close();
		}
		catch (Exception ex) {
			// failure to persist the flag is ignored
		} 
	}
	
	/**
	 * Clears references held from the run; main calls it after success, and init calls it after a
	 * failure.
	 */
	public void cleanup() {
		m_dsProxy = null;
		m_container = null;
		m_broker = null;
		m_stdout = null;
		m_authDomainBean = null;
		m_authPolicyBean = null;
	}
	
	public void setDomainName(String domainName) {
		this.m_domainName = domainName;
	}

	public String getDomainName() {
		return this.m_domainName;
	}

	public void setConnectionURL(String url) {
		this.m_url = url;
	}

	public String getConnectionURL() {
		return this.m_url;
	}

	public void setUserName(String userName) {
		this.m_user = userName;
	}

	public String getUserName() {
		return this.m_user;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public String getPassword() {
		return m_password;
	}

	public void setContainerViewPath(String viewPath) {
		this.m_containerViewPath = viewPath;
	}

	public String getContainerViewPath() {
		return this.m_containerViewPath;
	}

	/**
	 * Null or empty names are ignored, so the previous value, initially null, is kept.
	 */
	public void setManagementNode(String nodeName) {
		if(nodeName == null || nodeName.length() == 0)
			return;
		this.m_nodeDRA =  nodeName;
	}

	public String getManagementNode() {
		return this.m_nodeDRA;
	}

	public void setBrokerViewPath(String viewPath) {
		this.m_brokerViewPath = viewPath;
	}

	public String getBrokerViewPath() {
		return this.m_brokerViewPath;
	}

	public void setControlNumber(String number) {
		this.m_ctrlNumber = number;
	}

	public String getControlNumber() {
		return this.m_ctrlNumber;
	}

	public void setBrokerPort(String port) {
		this.m_brokerPort = port;
	}

	public String getBrokerPort() {
		return this.m_brokerPort;
	}

	public boolean getSecurityEnabled() {
		return this.m_securityEnabled;
	}
	
	public void setSecurityEnabled(boolean enabled) {
		this.m_securityEnabled = enabled;
	}
	
	public void setAuthDomain(String domain) {
		this.m_authDomain = domain;
	}

	public String getAuthDomain() {
		return this.m_authDomain;
	}
	
	public void setAuthPolicy(String policy) {
		this.m_authPolicy = policy;
	}	
	
	public String getAuthPolicy() {
		return this.m_authPolicy;
	}
	
	/**
	 * Tries the local host name, then the local address, and falls back to "localhost" if both
	 * lookups fail.
	 */
	private String getLocalHost()
	{
		String hostname = "localhost";

		try
		{
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
	     	try {
		     	hostname = InetAddress.getLocalHost().getHostAddress();	
		     } 	catch(IOException ex) {
			     // nothing to do
		     	}
		}
	   
		return hostname;	    
	}
	
	/**
	 * Runs the whole install through the constructor and exits with 0 on success, or with -1 on
	 * any Throwable after logging the unwrapped stack trace and a failure message.
	 */
	public static void main(String[] args)  {
			MFConfigAPIClient client = null;
			try {
				client = new MFConfigAPIClient();
				Logger.logMessage("[echo]Finished successfully");
				client.cleanup();
				System.exit(0);
			} catch (Throwable e) {
				try {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					printStackTrace(new PrintWriter(bo, true), e);
					Logger.logMessage(new String(bo.toByteArray()));
				}
				catch(Exception ex) {
					// stack trace output is best effort
				}
				Logger.logMessage("Failed to store configuration.");
				System.exit(-1);
			}
	}
	
	/**
	 * Prints the trace to pw, first replacing a ConfigUpdateException with its linked throwable,
	 * then recurses into the target or linked exception of known JMX, reflection and management
	 * wrappers; recursion stops at a throwable of any other type. The "Caused by..." markers go to
	 * System.err, not to pw.
	 */
	public static void printStackTrace(PrintWriter pw, Throwable e)
			{
				if (e instanceof ConfigUpdateException) {
					e = ((ConfigUpdateException)e).getLinkedThrowable();
				}	
				e.printStackTrace(pw);
				if (e instanceof ReflectionException)
				{
					System.err.println("Caused by...");
					printStackTrace(pw, ((ReflectionException) e).getTargetException());
				}
				else if (e instanceof MBeanException)
				{
					System.err.println("Caused by...");
					printStackTrace(pw, ((MBeanException) e).getTargetException());
				}
				else if (e instanceof InvocationTargetException)
				{
					System.err.println("Caused by...");
					printStackTrace(pw, ((InvocationTargetException) e).getTargetException());
				}
				else if (e instanceof RuntimeOperationsException)
				{
					System.err.println("Caused by...");
					printStackTrace(pw, ((RuntimeOperationsException) e).getTargetException());
				}
				else if (e instanceof MgmtException) {
					System.err.println("Caused by...");
					// For a MgmtException wrapping a ConfigServiceException, the middle layer is
					// skipped and its own linked exception is printed.
					if(((MgmtException) e).getLinkedException() instanceof ConfigServiceException) {
						printStackTrace(pw, ((ConfigServiceException)((MgmtException) e).getLinkedException()).getLinkedException());
					}
					else {
						printStackTrace(pw, ((MgmtException) e).getLinkedException());	
					}
				}
				else if (e instanceof ConfigServiceException) {
					System.err.println("Caused by...");
					printStackTrace(pw, ((ConfigServiceException)e).getLinkedException());
				}

			}

}
