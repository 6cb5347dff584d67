/*
 * Holds the full definition of one replication channel: name, protocol, primary and backup address
 * and port pairs, weight, connection properties, the source attribute set and two dynamic host
 * names. All values are set once by the package-private constructor and are afterwards only read
 * through getters. When no Properties are supplied, initProperties builds them from the attribute
 * set, so getProperties never returns null after construction.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Properties;

/**
 *          class fully defines a ReplicationChannel.
 *
 */
public class ReplicationConnDef
    {

	private String               m_name = null;
	private String               m_protocol = null;
	private String               m_primaryAddr = null;
	private int                  m_primaryPort;
	private String               m_backupAddr = null;
	private int                  m_backupPort;
	private int                  m_weight;
	private Properties           m_properties = null;
    private IAttributeSet        m_attributeSet = null;
	private String               m_privateDynHost = null;
    private String               m_publicDynHost = null;
	/**
	 * Constructor
	 */
	ReplicationConnDef( String name, String protocol, String primaryAddr, int primaryPort,
        String  backupAddr, int  backupPort, int weight, Properties  properties,
        IAttributeSet attributeSet, String privateDynHost, String publicDynHost)
		{
		m_name = name;
        m_protocol = protocol;
        m_primaryAddr = primaryAddr;
        m_primaryPort = primaryPort;
        m_backupAddr = backupAddr;
        m_backupPort = backupPort;
        m_weight = weight;
        m_properties = properties;
        m_attributeSet = attributeSet;
        m_privateDynHost = privateDynHost;
        m_publicDynHost = publicDynHost;
        
        // Runs after every field is assigned, because it reads m_attributeSet.
        initProperties();
		}

    // without given properties, the SSL properties are taken from the attribute set
    private void initProperties()
        {
        // Properties passed to the constructor are kept as given, and the attribute set is not
        // consulted for them.
        if( m_properties == null )
            {
            m_properties = new Properties();
            
            // Only SSL_TLS_PREFERRED_PROTOCOLS is copied. When the properties are null, the
            // attribute set must be non-null or this line throws.
            String tlsPreferredProtocols = 
                (String)m_attributeSet.getAttribute("SSL_TLS_PREFERRED_PROTOCOLS");    

            // If the attribute is absent, the properties stay empty rather than null.
            if( tlsPreferredProtocols != null )
                {                
                m_properties.put("SSL_TLS_PREFERRED_PROTOCOLS", tlsPreferredProtocols);
                
                }

            }
        
        }

     // accessors

    public String getName()
        {
        return m_name;
        }
         
	public String               getProtocol() {  return m_protocol; }
	public String               getPrimaryAddr() {  return m_primaryAddr; }
	public int                  getPrimaryPort() {  return m_primaryPort; }
	public String               getBackupAddr() {  return m_backupAddr; }
	public int                  getBackupPort() {  return m_backupPort; }
	public int                  getWeight() {  return m_weight; }
	/**
	 * Returns the stored object itself, so changes made by a caller show up in this definition.
	 */
	public Properties           getProperties() {  return m_properties; }
    public IAttributeSet        getAttributeSet() {  return m_attributeSet; }
    public String               getPrivateDynamicHostName() {  return m_privateDynHost; }
    public String               getPublicDynamicHostName() {  return m_publicDynHost; }
    
    }
