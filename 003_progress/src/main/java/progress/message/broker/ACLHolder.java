/*
 * Holds the six strings of one access-control entry (type, principal, security domain, resource
 * type, resource name and permission), set once by the constructor and read back through getters.
 */
package progress.message.broker;

public class ACLHolder {

	private String m_aclType = null;
	private String m_principal = null;
	private String m_securityDomain = null;
	private String m_resourceType = null;
	private String m_resourceName = null;
	private String m_permission = null;

	public ACLHolder(	String aclType, 
						String principal, 
						String securityDomain, 
						String resourceType, 
						String resourceName, 
						String permission) {
		
		this.m_aclType = aclType;
		this.m_principal = principal;
		this.m_securityDomain = securityDomain;
		this.m_resourceType = resourceType;
		this.m_resourceName = resourceName;
		this.m_permission = permission;

	}
	
	public String getACLType() {
		return m_aclType;
	}

	public String getPrincipal() {
		return m_principal;
	}

	public String getSecurityDomain() {
		return m_securityDomain;
	}
	
	public String getResourceType() {
		return this.m_resourceType;
	}

	public String getResourceName() {
		return this.m_resourceName;
	}
	
	public String getPermission() {
		return this.m_permission;
	}
		
	/**
	 * Resets every field to null, so every getter returns null afterwards; nothing in this class
	 * sets the fields again, so a cleared holder stays empty.
	 */
	public void clear() {
		this.m_aclType = null;
		this.m_principal = null;
		this.m_securityDomain = null;
		this.m_resourceType = null;
		this.m_resourceName = null;
		this.m_permission = null;
	}
}
