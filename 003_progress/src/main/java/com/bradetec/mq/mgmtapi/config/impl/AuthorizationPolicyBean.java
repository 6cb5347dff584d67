/*
 * Manages an authorization policy kept as a "_MQPolicyDescriptor" config element inside its own
 * folder, with its ACL and QoP child beans in the "_MQACLs" and "_MQQoPs" directories of that same
 * folder. createBean and loadBean map a policy folder name to the descriptor path, and each lookup
 * or create method finds the folder again by cutting the descriptor's name at its last slash. When
 * isNewBean() reports true, saveBean stamps the folder's meta attributes and then saves one ACL
 * per row of mandatoryACLs and one QoP per row of mandatoryQoPs. getAclBeans hides GUARANTEED_ACL
 * entries, while getAllAclBeans returns them too; deleteBean removes the descriptor and then the
 * folder.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationPolicyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AuthorizationPolicyBean extends AbstractAuthorizationPolicyBean 
	implements IAuthorizationPolicyBean {

    //
    // Private consts.
    //                       
    private static final String ACL_DIR  = "_MQACLs";
    /**
     * Both directory names are appended to the policy folder path (the descriptor name up to and
     * including its last slash), so ACL and QoP beans sit beside the descriptor, not under it.
     */
    private static final String QOP_DIR  = "_MQQoPs";

    /** These are the ACLs' defaults that are created internally.
     * The ACL structure is: ACL type, principal name, principal type,
     * resource type, resource name and permission.
     */
    private static final String mandatoryACLs[][] = {
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        {"SEND_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        {"RECEIVE_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        // GUARANTEED_ACL entries are not returned by getAclBeans().
        {"GUARANTEED_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},

        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS.reply",
         "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},
        {"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},
        {"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},
        {"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},
        {"GUARANTEED_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},
        
        // Management topics for the msg client.
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY"},

        // Allow msg client read-only access to the default domain.
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.READER.#", "GRANT"},
        // Allow msg client jndi access.
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.JNDICLIENT.#", "GRANT"},

        {"PUBLISH_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT"},
        {"SUBSCRIBE_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT"},

        {"PUBLISH_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT"},
        {"SUBSCRIBE_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT"},
        
        // The broker has full access to all administration topics.
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT"},
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT"},
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT"},
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT"},
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT"},    
    };
    
    /** These are the QoPs' defaults that are created internally. 
     * The QoP structure is: resource name, resource type and qop */
    private static final String mandatoryQoPs[][] = {
        {"SonicMQ.mf", "topic", "privacy"},
        {"#", "topic", "none"},
        {"$ISYS.admin", "topic", "privacy"},
        {"$ISYS.USERS", "topic", "privacy"},
        {"$ISYS.USERS.TemporaryTopics.#", "topic", "none"},
        {"$ISYS.IB", "topic", "privacy"},
        {"$ISYS.secdb", "topic", "privacy"},

        // queue resource types get qop = none.
        {"#", "queue", "none"}
    };


    /**
     * Constructor.
     * @param mgmtFactory the reference to the MgmtBeanFactory class
     */
    public AuthorizationPolicyBean(MgmtBeanFactory mgmtFactory) {
        super(mgmtFactory);
    }
    
    
    /**
     * The name given is the policy folder, not the descriptor, so the descriptor is created at
     * newName + "/_MQPolicyDescriptor".
     */
    public void createBean(String newName, String type,
			   String cVersion, String pVersion) throws MgmtException {
	// the policy is stored as a _MQPolicyDescriptor element in its own folder.
	super.createBean(newName + "/" + "_MQPolicyDescriptor",
		   type, cVersion, pVersion, false);
	// The policy name is the last path segment: for "a/b/P1", lastIndexOf('/') is 3, index becomes
	// 4 and the name is "P1"; with no slash, lastIndexOf gives -1 and the whole name is used.
	int index = newName.lastIndexOf('/') + 1;
	this.setPolicyName(newName.substring(index));
    }


    /**
     * Loads the authorization policy bean with the given configuration 
     * bean name and configuration bean type.
     * 
     * @param beanName The policy folder whose "_MQPolicyDescriptor" bean is loaded.
     * @param type The type of the configuration bean to load.
     * @throws MgmtException
     */
    public void loadBean(String beanName, String type) 
	    throws MgmtException {
	// As in createBean, callers pass the folder name; passing the descriptor path here would
	// append the suffix twice.
	super.loadBean(beanName + "/" + "_MQPolicyDescriptor", type);
    }
    
    
    /**
     * The descriptor is saved first, so the default ACLs and QoPs are only written after their
     * parent element has been stored.
     */
    protected void saveBean() throws Exception {
	// first, save the top level configuration object.
	super.saveBean();
	
	// Defaults are added only when isNewBean() is true, so saving an existing policy again does
	// not create a second set of entries.
	if (this.isNewBean()) {
		// The folder attributes are copied from the descriptor's own _TYPE and version properties,
		// which super.saveBean has just stored.
		setFolderElementAttributes();
            // second, get the default authentication domain bean.
            IAuthenticationDomainBean authenDomain = 
                (IAuthenticationDomainBean) getDefaultDomain();
	    
            // third, save the built-in ACLs.
            for (int i = 0; i < mandatoryACLs.length; i++) {
                // Each call gives the ACL a unique name in this policy's "_MQACLs" directory; the
                // row columns are ACL type, principal name, principal type, resource type,
                // resource name and permission.
                IAuthorizationAclBean acl = createAclBean();
                ((AuthorizationAclBean)acl).setAclType(mandatoryACLs[i][0], true);
                acl.setPrincipalName(mandatoryACLs[i][1]);
                acl.setPrincipalType(mandatoryACLs[i][2]);
                acl.setResourceType(mandatoryACLs[i][3]);
                acl.setResourceName(mandatoryACLs[i][4]);
                acl.setPermission(mandatoryACLs[i][5]);
                // Every built-in ACL is bound to the single default domain fetched before the
                // loop.
                acl.setAuthenticationDomain(authenDomain);
                
                // Each ACL is saved on its own; an exception propagates out of saveBean, and
                // entries saved before it are not removed by this method.
                this.getMgmtBeanFactory().saveBean(acl);
            }

            // forth, save the built-in QoPs.
            for (int i = 0; i < mandatoryQoPs.length; i++) {
                // The rows hold resource name, resource type and QoP level, giving eight QoP beans
                // in the policy's "_MQQoPs" directory.
                IAuthorizationQopBean qop = this.createQopBean();

                qop.setResourceName(mandatoryQoPs[i][0]);
                qop.setResourceType(mandatoryQoPs[i][1]);
                qop.setQop(mandatoryQoPs[i][2]);

                this.getMgmtBeanFactory().saveBean(qop);
            }
	}
    }
    
    
    /**
     * The descriptor element is removed by its full name first; the enclosing policy folder is
     * deleted afterwards.
     */
    protected void deleteBean() throws Exception {
	// Remove the descriptor, then delete the entire policy folder.
    this.getMgmtBeanFactory().getConfigServer().removeConfigElement(this.getConfigBean().getName());

    // The name is still readable from the config bean after removal; "a/P1/_MQPolicyDescriptor"
    // becomes the folder "a/P1".
    String strFolderName = this.getConfigBean().getName();
    strFolderName = strFolderName.substring(0, strFolderName.lastIndexOf("/"));
    this.getMgmtBeanFactory().getConfigServer().deleteFolder(strFolderName);
    }
    
    
	/**
	 * Cloning is not supported for policies; this method throws for every entry name.
	 */
	public IMgmtBeanBase clone(String entryName) throws MgmtException {
		throw new MgmtException("Illegal operation.");
	}
	

	public List getAclBeans() throws MgmtException {
	
  	String beanName = this.getConfigBean().getName();
  	int index = beanName.lastIndexOf('/');
    
	 	// For "a/P1/_MQPolicyDescriptor" the prefix is "a/P1/", giving the directory
	 	// "a/P1/_MQACLs".
	 	String aclName = beanName.substring(0, index + 1) + ACL_DIR;
    
	 	List list = this.getMgmtBeanFactory().loadBeansInDirectory(aclName);

		//
		// We dont want to return internal GUARANTEED_ACL types.
		//
 
		ArrayList ret = new ArrayList(list.size());
		Iterator iter = list.iterator();
		
		while (iter.hasNext()) {
           // The cast requires every bean in the ACL directory to be an AuthorizationAclBean.
           AuthorizationAclBean acl = (AuthorizationAclBean) iter.next();
           
           if (!acl.getAclType().equals("GUARANTEED_ACL")) {
		      // Each returned ACL is linked back to this policy and marked immutable before the
		      // caller sees it.
		      acl.setParent(this);
              acl.setImmutability();
              ret.add(acl);
           }
		}
		
		return ret;
	}
	
	
	/**
	 * Unlike getAclBeans, GUARANTEED_ACL entries are kept; the list from the factory is returned
	 * as is, and each bean is marked immutable but not given a parent.
	 */
	protected List getAllAclBeans() throws MgmtException {
	    String beanName = this.getConfigBean().getName();
	    int index = beanName.lastIndexOf('/');
	    
	    String aclName = beanName.substring(0, index + 1) + ACL_DIR;
	    
	    List list = this.getMgmtBeanFactory().loadBeansInDirectory(aclName);

	    Iterator it = list.iterator();
	    while (it.hasNext()) {
                AuthorizationAclBean acl = (AuthorizationAclBean) it.next();
                acl.setImmutability();
	    }
	    
	    return list;
	}
	

	/**
	 * Matches on resource name, not bean name, and returns the first match in load order; several
	 * defaults share a resource name (for example "#" and "$ISYS.admin"), and GUARANTEED_ACL
	 * entries are never found because getAclBeans filters them.
	 */
	public IAuthorizationAclBean getAclBean(String name) throws MgmtException {
		AuthorizationAclBean acl = null;
		List acls = this.getAclBeans();
		Iterator i = acls.iterator();
		while (i.hasNext()) {
			acl = (AuthorizationAclBean) i.next();
			if (acl.getResourceName().equals(name)) {
				acl.setParent(this);
                acl.setImmutability();
				return acl;
			}
		}

		// not found if here.
		throw new MgmtException("ACL " + name + " doesn't exist.");
	}
	
	
	/**
	 * Returns the QoP beans exactly as loaded from "<folder>/_MQQoPs", without setting a parent or
	 * immutability.
	 */
	public List getQopBeans() throws MgmtException {
		String beanName = this.getConfigBean().getName();
		int index = beanName.lastIndexOf('/');
		
		String userName = beanName.substring(0, index + 1) + QOP_DIR;
		
		List     list = this.getMgmtBeanFactory().loadBeansInDirectory(userName);
		
		return list;
	}


	/**
	 * Returns the first QoP whose resource name matches; "#" appears twice in the defaults (topic
	 * and queue), so the result for "#" depends on load order.
	 */
	public IAuthorizationQopBean getQopBean(String name) throws MgmtException {
		IAuthorizationQopBean qop = null;
		List qops = this.getQopBeans();
		Iterator i = qops.iterator();
		while (i.hasNext()) {
			qop = (IAuthorizationQopBean) i.next();
			if (qop.getResourceName().equals(name))
				return qop;
		}

		// not found if here.
		throw new MgmtException("Qop " + name + " doesn't exist.");
	}


	/**
	 * Builds an ACL bean with this policy as its parent and a unique name derived from
	 * "<folder>/_MQACLs"; it is not saved here, so the caller must save it through the factory, as
	 * saveBean does.
	 */
	public IAuthorizationAclBean createAclBean() throws MgmtException {
                AuthorizationAclBean bean = 
		    new AuthorizationAclBean(this.getMgmtBeanFactory());
                bean.setParent(this);
                
                String beanName = this.getConfigBean().getName();
                int index = beanName.lastIndexOf('/');
                
                String pattern = beanName.substring(0, index + 1) + ACL_DIR;
                
                // The type string and the "106"/"8.6" versions are fixed for every ACL created
                // this way.
                bean.createBean(this.createUniqueName(pattern, false), 
                                "MQ_AUTHORIZATION_ACL", "106", "8.6", false);
                
                return bean;
	}
	

	/**
	 * Deletion goes through the factory and does not check that the bean belongs to this policy.
	 */
	public void deleteAclBean(IAuthorizationAclBean bean) throws MgmtException {
		// just pass along the management call.
		this.getMgmtBeanFactory().deleteBean(bean);
	}
	

	/**
	 * Same as createAclBean but for QoPs: the bean is named under "<folder>/_MQQoPs" and must be
	 * saved by the caller.
	 */
	public IAuthorizationQopBean createQopBean() throws MgmtException {
                AuthorizationQopBean bean = 
		    new AuthorizationQopBean(this.getMgmtBeanFactory());
                bean.setParent(this);
                
                String beanName = this.getConfigBean().getName();
                int index = beanName.lastIndexOf('/');
                
                String pattern = beanName.substring(0, index + 1) + QOP_DIR;
                
                bean.createBean(this.createUniqueName(pattern, false), 
                                "MQ_AUTHORIZATION_QOP", "106", "8.6", false);
                
                return bean;
	}
	

	/**
	 * Delegates to the factory in the same way as deleteAclBean.
	 */
	public void deleteQopBean(IAuthorizationQopBean bean) throws MgmtException {
		// just pass along the management call.
		this.getMgmtBeanFactory().deleteBean(bean);
	}

	/**
	 * Sets the type and version meta attributes on the folder that holds
	 * this policy.
	 * @throws MgmtException
	 */
	protected void setFolderElementAttributes() throws MgmtException {
		// Any Throwable, including runtime errors, is wrapped in a MgmtException whose message
		// ends with the cause's message.
		try {			
			
			String strFolderName = this.getConfigBean().getName();
			// The folder is the descriptor path minus its last segment, the same folder that
			// deleteBean removes.
			strFolderName = strFolderName.substring(0, strFolderName.lastIndexOf("/"));
	
			HashMap folderAttrs = new HashMap();

			folderAttrs.put("TYPE", this.getProperty("_TYPE"));
			folderAttrs.put("CONFIG_VERSION", this.getProperty("_C_VERSION"));
			folderAttrs.put("PRODUCT_VERSION", this.getProperty("_P_VERSION"));

			
			// The three keys TYPE, CONFIG_VERSION and PRODUCT_VERSION are stored on the folder in
			// one call.
			this.getMgmtBeanFactory().setFolderMetaAttributes(strFolderName, folderAttrs);		
		} catch (Throwable th) {
			throw new MgmtException("Failed to set folder element attributes- " + th.getMessage(), th);
		}
	}

}
