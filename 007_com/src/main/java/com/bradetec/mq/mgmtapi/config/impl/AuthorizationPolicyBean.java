/*
 * Manages an authorization policy stored as a config folder that holds a descriptor bean and the
 * _MQACLs and _MQQoPs subfolders. The descriptor is named by the policy path plus
 * "/_MQPolicyDescriptor", and each child folder path is derived from that name by replacing its
 * last segment. Saving a new policy also writes folder attributes and creates the mandatory ACLs
 * and QoPs, using child beans that get this policy as parent, which their own saveBean reads.
 * Deleting the policy removes the descriptor, then the whole folder.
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

public class AuthorizationPolicyBean 
    extends AbstractAuthorizationPolicyBean 
    implements IAuthorizationPolicyBean
{
    private static final String ACL_DIR = "_MQACLs";
    private static final String QOP_DIR = "_MQQoPs";

    /**
     * Each row holds ACL type, principal name, principal type, resource type, resource name and
     * permission, in the column order saveBean reads them. Every resource name is "#" or starts
     * with "$" or "SonicMQ.mf", so each row passes the ACL system-name check that applies while
     * the parent is new.
     */
    private final static String[][] mandatoryACLs = { 
        {"PUBLISH_ACL","PUBLIC","group","topic","#","GRANT"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","#","GRANT"},
        {"SEND_ACL","PUBLIC","group","queue","#","GRANT"},
        {"RECEIVE_ACL","PUBLIC","group","queue","#","GRANT"},
        {"GUARANTEED_ACL","PUBLIC","group","topic","#","GRANT"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","$ISYS.USERS.reply","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","$ISYS.admin","DENY"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","$ISYS.admin","DENY"},
        {"GUARANTEED_ACL","PUBLIC","group","topic","$ISYS.admin","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","$ISYS.USERS","DENY"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","$ISYS.USERS","DENY"},
        {"GUARANTEED_ACL","PUBLIC","group","topic","$ISYS.USERS","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","$ISYS.IB","DENY"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","$ISYS.IB","DENY"},
        {"GUARANTEED_ACL","PUBLIC","group","topic","$ISYS.IB","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","$ISYS.secdb","DENY"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","$ISYS.secdb","DENY"},
        {"GUARANTEED_ACL","PUBLIC","group","topic","$ISYS.secdb","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","SonicMQ.mf","DENY"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","SonicMQ.mf","DENY"},
        {"PUBLISH_ACL","PUBLIC","group","topic","SonicMQ.mf.READER.#","GRANT"},
        {"SUBSCRIBE_ACL","PUBLIC","group","topic","SonicMQ.mf.JNDICLIENT.#","GRANT"},
        {"PUBLISH_ACL","Administrators","group","topic","SonicMQ.mf","GRANT"},
        {"SUBSCRIBE_ACL","Administrators","group","topic","SonicMQ.mf","GRANT"},
        {"PUBLISH_ACL","Administrators","group","topic","$ISYS.admin","GRANT"},
        {"SUBSCRIBE_ACL","Administrators","group","topic","$ISYS.admin","GRANT"},
        {"PUBLISH_ACL","$ISYS-BROKERS","group","topic","$SYS","GRANT"},
        {"SUBSCRIBE_ACL","$ISYS-BROKERS","group","topic","$SYS","GRANT"},
        {"PUBLISH_ACL","$ISYS-BROKERS","group","topic","$ISYS","GRANT"},
        {"SUBSCRIBE_ACL","$ISYS-BROKERS","group","topic","$ISYS","GRANT"},
        {"PUBLISH_ACL","$ISYS-BROKERS","group","topic","$QSYS","GRANT"},
        {"SUBSCRIBE_ACL","$ISYS-BROKERS","group","topic","$QSYS","GRANT"},
        {"PUBLISH_ACL","$ISYS-BROKERS","group","topic","$ISYS.admin","GRANT"},
        {"SUBSCRIBE_ACL","$ISYS-BROKERS","group","topic","$ISYS.admin","GRANT"},
        {"PUBLISH_ACL","$ISYS-BROKERS","group","topic","$ISYS.USERS","GRANT"},
        {"SUBSCRIBE_ACL","$ISYS-BROKERS","group","topic","$ISYS.USERS","GRANT"}
    };

    /**
     * Each row holds resource name, resource type and QoP level; every name starts with "#", "$"
     * or "SonicMQ.mf", which the QoP system-name check accepts while the parent is new.
     */
    private final static String[][] mandatoryQoPs = { 
        {"SonicMQ.mf","topic","privacy"},
        {"#","topic","none"},
        {"$ISYS.admin","topic","privacy"},
        {"$ISYS.USERS","topic","privacy"},
        {"$ISYS.IB","topic","privacy"},
        {"$ISYS.secdb","topic","privacy"},
        {"#","queue","none"}
    };


    
    public AuthorizationPolicyBean( MgmtBeanFactory beanFactory ) {
        super( beanFactory );
    }

    /**
     * Create an Authorization Policy Bean with intended name.
     * @param policyName
     * @throws MgmtException
     */
    
    public void createBean(String policyName, 
                               String configurationType,
                               String configVersion,
                               String buildVersion) throws MgmtException {
        
        // For policyName "a/b/pol" the descriptor is stored as "a/b/pol/_MQPolicyDescriptor".
        super.createBean(policyName +
                        "/_MQPolicyDescriptor", 
                        configurationType,
                        configVersion,
                        buildVersion,       
                        false );
        
        // Keeps only the last segment: "a/b/pol" becomes "pol"; with no '/', lastIndexOf gives -1
        // and the whole name is kept.
        policyName = policyName.substring(policyName.lastIndexOf('/') + 1);
        setPolicyName(policyName);
    }

    public void loadBean(String policyName,
                         String format) throws MgmtException 
    {
       // Callers pass the policy path without the descriptor suffix, the same form createBean
       // takes.
       super.loadBean(policyName + "/_MQPolicyDescriptor", format);
    }        

    // When a new policy is saved, the folder attributes are set and
    // the mandatory ACLs and QoPs are created in it.
    protected void saveBean() throws Exception 
    {
        // The descriptor is saved before any child bean; the block below runs only when isNewBean
        // is true at this point.
        super.saveBean();
        if(this.isNewBean())
        {
            setFolderElementAttributes();
            // Every mandatory ACL is bound to this one default authentication domain.
            IAuthenticationDomainBean defaultDomain = (IAuthenticationDomainBean)getDefaultDomain();       
            for(int i = 0; i < 	mandatoryACLs.length; i++)
            {
                // createAclBean sets the parent and places the bean under _MQACLs; the
                // package-level setAclType overload with true lets the GUARANTEED_ACL rows
                // through.
                IAuthorizationAclBean aclBean = createAclBean();
                ((AuthorizationAclBean)aclBean).setAclType(mandatoryACLs[i][0],true);
                aclBean.setPrincipalName(mandatoryACLs[i][1]);
                aclBean.setPrincipalType(mandatoryACLs[i][2]);
                aclBean.setResourceType(mandatoryACLs[i][3]);
                aclBean.setResourceName(mandatoryACLs[i][4]);                    
                aclBean.setPermission(mandatoryACLs[i][5]);
                aclBean.setAuthenticationDomain(defaultDomain);
                // A row that fails throws out of the loop; the descriptor and the rows saved
                // before it stay saved.
                getMgmtBeanFactory().saveBean(aclBean);    
            }     
            for(int i = 0; i < mandatoryQoPs.length; i++)
            {
                // QoP beans get their parent from createQopBean as well, so their saveBean can
                // query it.
                IAuthorizationQopBean qopBean = createQopBean();
                qopBean.setResourceName(mandatoryQoPs[i][0]);
                qopBean.setResourceType(mandatoryQoPs[i][1]);
                qopBean.setQop(mandatoryQoPs[i][2]);
                getMgmtBeanFactory().saveBean(qopBean);                   
            }        
        }        
    }


    /**
     * The descriptor is removed first; its name is then read again from the in-memory bean to find
     * and delete the folder, e.g. "a/b/pol/_MQPolicyDescriptor" gives folder "a/b/pol".
     */
    protected void deleteBean() throws Exception 
    {
        // remove the descriptor, then delete the whole policy folder
        getMgmtBeanFactory().getConfigServer().removeConfigElement(getConfigBean().getName());
        String policyName = getConfigBean().getName();
        policyName = policyName.substring(0, policyName.lastIndexOf("/"));
        getMgmtBeanFactory().getConfigServer().deleteFolder(policyName);
    }
    
    
    public IMgmtBeanBase clone(String name) throws MgmtException 
    {
        // Cloning a policy is refused every time, whatever the name.
        throw new MgmtException( "Illegal operation." );
    }
    
    /**
     * Get a list of all the AclBeans associated with this AuthorizationPolicyBean,
     * excluding the hidden GUARANTEED_ACL types.
     * @return List of IAclBeans
     * @throws MgmtException
     */
    public List getAclBeans() throws MgmtException 
    {
        // "a/b/pol/_MQPolicyDescriptor" becomes "a/b/pol/_MQACLs" by keeping everything up to and
        // including the last '/'.
        String parentFolder = getConfigBean().getName();
        int lastIndex = parentFolder.lastIndexOf('/');
        parentFolder = parentFolder.substring(0,lastIndex + 1) +  ACL_DIR ;
        List beanList = getMgmtBeanFactory().loadBeansInDirectory(parentFolder);
        List filteredBeans = new ArrayList(beanList.size());
        for (Iterator iter = beanList.iterator(); iter.hasNext();) {
			// The cast expects the factory to return AuthorizationAclBean instances. Each kept
			// bean gets its parent and immutability set, so it can then go through saveBean or
			// deleteBean.
			AuthorizationAclBean aclBean = (AuthorizationAclBean) iter.next();
            if (!aclBean.getAclType().equals(AuthorizationAclBean.GUARANTEED_ACL)) {
                aclBean.setParent(this);
                aclBean.setImmutability();
                filteredBeans.add(aclBean);                
            }
		}        
        return filteredBeans;
    }

    /**
     * Get a list of all the AclBeans associated with this AuthorizationPolicyBean.
     * <br>This will additionally return the hidden GUARANTEED_ACL types
     * @return List of IAclBeans
     * @throws MgmtException
     */
    protected List getAllAclBeans() throws MgmtException 
    {
        // Same folder derivation as getAclBeans, but nothing is filtered out.
        String parentFolder = getConfigBean().getName();
        int lastIndex = parentFolder.lastIndexOf('/');
        parentFolder = parentFolder.substring(0,lastIndex + 1) + ACL_DIR;
        List aclBeans = getMgmtBeanFactory().loadBeansInDirectory(parentFolder);
        for (Iterator iter = aclBeans.iterator(); iter.hasNext();) {
			AuthorizationAclBean aclBean = (AuthorizationAclBean) iter.next();
            // Only immutability is computed here; the loaded beans get no parent.
            aclBean.setImmutability();
		}            
        return aclBeans;
    }    
    
    /**
     * Retrieves the first Acl whose resource name equals the given name.
     * @param aclName
     * @return
     * @throws MgmtException
     */
    public IAuthorizationAclBean getAclBean(String aclName) throws MgmtException 
    {
        IAuthorizationAclBean aclBean = null;
        // Searches the list from getAclBeans, so a GUARANTEED_ACL is never found here.
        List aclBeans = this.getAclBeans();
        for (Iterator iter = aclBeans.iterator(); iter.hasNext();) {
			AuthorizationAclBean bean = (AuthorizationAclBean) iter.next();
			// The first match in load order wins. The mandatory "#" rows alone give four visible
			// ACLs with the same name, so the one returned depends on load order.
			if (bean.getResourceName().equals(aclName)) {
                
                bean.setParent(this);
                bean.setImmutability();
				aclBean = bean;
				break;
			}
		}
        // A missing name throws instead of returning null.
        if ( aclBean == null) {
            throw new MgmtException( "ACL " + aclName + " doesn't exist." );
        }
        return aclBean;
    }

    /**
     * Get a list of all the QopBeans associated with this AuthorizationPolicyBean.
     */
    public List getQopBeans() throws MgmtException {
        String parentFolder = getConfigBean().getName();
        int lastIndex = parentFolder.lastIndexOf('/');
        parentFolder = parentFolder.substring(0,lastIndex + 1) + QOP_DIR;
        // QoP beans are returned as loaded, with no parent attached.
        List beanList = getMgmtBeanFactory().loadBeansInDirectory(parentFolder);
        return beanList; 
    }
    
    /**
     * Retrieves the first Qop whose resource name equals the given name.
     * @param qopName
     * @return IQopBean
     * @throws MgmtException
     */
    public IAuthorizationQopBean getQopBean(String qopName) throws MgmtException {
        IAuthorizationQopBean qopBean = null;
        List resultsList = this.getQopBeans();
        for (Iterator iter = resultsList.iterator(); iter.hasNext();) {
            IAuthorizationQopBean qBean = (IAuthorizationQopBean) iter.next();
            // The first match by resource name wins; the mandatory "#" name exists for both topic
            // and queue.
            if (qBean.getResourceName().equals(qopName)) {
                qopBean = qBean;
                break;
            }
        }
        if (qopBean == null) {
            throw new MgmtException( "Qop " + qopName + " doesn't exist." );        
        }
        return qopBean;
    }

    /**
     * Create a new Acl bean in this policy's ACL folder.
     * @throws MgmtException
     */
    public IAuthorizationAclBean createAclBean() throws MgmtException 
    {
        AuthorizationAclBean aclBean = new 
            AuthorizationAclBean( getMgmtBeanFactory() );
        // The parent is set before createBean, so the bean can answer saveBean's isNewBean query
        // as soon as it exists.
        aclBean.setParent(this);
        String parentFolder = getConfigBean().getName();
        int lastIndex = parentFolder.lastIndexOf('/');
        parentFolder = parentFolder.substring(0,lastIndex + 1) + ACL_DIR;
        // The unique name is generated within the derived _MQACLs folder; the other arguments are
        // passed as they stand.
        aclBean.createBean(createUniqueName(parentFolder,false),
                           "MQ_AUTHORIZATION_ACL",
                           "103",
                           "7.6",
                           false );
        return aclBean;
    }

    
    /**
     * Delete an Acl
     */
    public void deleteAclBean(IAuthorizationAclBean aclBean) throws MgmtException 
    {
        // Deletion is handed to the factory; no immutability check happens at this level.
        getMgmtBeanFactory().deleteBean(aclBean);
    }


    
    /**
     * Create a new Qop bean in this policy's QoP folder.
     * @throws MgmtException
     */
    public IAuthorizationQopBean createQopBean() throws MgmtException {
        AuthorizationQopBean qopBean = new AuthorizationQopBean( getMgmtBeanFactory() );
        qopBean.setParent(this);
        String parentFolder = getConfigBean().getName();
        int lastIndex = parentFolder.lastIndexOf('/');
        // Same derivation as for ACLs, giving "a/b/pol/_MQQoPs".
        parentFolder = parentFolder.substring(0,lastIndex + 1) + QOP_DIR;
        qopBean.createBean(createUniqueName(parentFolder,false),
                           "MQ_AUTHORIZATION_QOP",                          
                           "103",
                           "7.6",
                           false);
        return qopBean;
    }

    /** Delete the specified Qop bean */
    
    public void deleteQopBean(IAuthorizationQopBean qopBean) throws MgmtException {
        getMgmtBeanFactory().deleteBean(qopBean);
    }

    

    // Set folder attributes for a new policy.
    protected void setFolderElementAttributes () throws MgmtException 
    {
        try {
            //sample policy name
            //aaa/azp/bzp/czp
            //{_MQPolicyDescriptor,_MQACLs,_MQQoPs}
            String policyName = getConfigBean().getName();
            // "a/b/pol/_MQPolicyDescriptor" gives the folder "a/b/pol", which receives the three
            // attributes.
            policyName = policyName.substring(0, policyName.lastIndexOf("/"));
            HashMap attrMap = new HashMap();
            // Copies the descriptor's type and version properties onto the policy folder under new
            // keys.
            attrMap.put("TYPE", this.getProperty("_TYPE"));
            attrMap.put("CONFIG_VERSION", this.getProperty("_C_VERSION"));
            attrMap.put("PRODUCT_VERSION", this.getProperty("_P_VERSION"));
            getMgmtBeanFactory().setFolderMetaAttributes(policyName, attrMap);
        }
        catch (Throwable th) {
            throw new MgmtException("Failed to set folder element attributes- " + th.getMessage(),th);
        }
    } 
    

}
