/*
 * Holds an authorization policy as two attributes of a management bean: a string policy name, and
 * a reference to another bean that serves as the default domain. Each property has a getter, a
 * setter and a MetaData lookup sharing one literal key, passed to the inherited accessors.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationPolicyConstants;

/*
 * Abstract Bean Implementation.
 */
public abstract class AbstractAuthorizationPolicyBean extends MgmtBeanBase implements IAuthorizationPolicyConstants, IAuthorizationPolicyBean { 

    public AbstractAuthorizationPolicyBean(MgmtBeanFactory factory) {
        super(factory);
    }

    public String getPolicyName() throws MgmtException {
        return getStringAttribute("POLICY_NAME");
    }
    
    public void setPolicyName(String value) throws MgmtException {
        setStringAttribute("POLICY_NAME", value);
    }

    public IMgmtAttributeMetaData getPolicyNameMetaData() throws MgmtException {
        return this.getAttributeMetaData("POLICY_NAME");
    }
    /**
     * Returns a bean reference rather than a string, read through getReferenceAttribute under
     * DEFAULT_DOMAIN.
     */
    public IMgmtBeanBase getDefaultDomain() throws MgmtException {
        return getReferenceAttribute("DEFAULT_DOMAIN");
    }
    
    /**
     * Stores the given bean as the reference; null handling is decided by setReferenceAttribute.
     */
    public void setDefaultDomain(IMgmtBeanBase value) throws MgmtException {
        setReferenceAttribute("DEFAULT_DOMAIN", value);
    }

    public IMgmtAttributeMetaData getDefaultDomainMetaData() throws MgmtException {
        return this.getAttributeMetaData("DEFAULT_DOMAIN");
    }

}
