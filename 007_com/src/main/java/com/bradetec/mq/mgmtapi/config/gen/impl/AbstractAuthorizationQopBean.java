/*
 * Describes a quality-of-protection rule through three string attributes of a management bean: a
 * resource type, a resource name and a QOP value. Each property has a getter, a setter and a
 * MetaData lookup that share one literal key and go through the string accessors inherited from
 * MgmtBeanBase. No value is checked or converted in this class.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationQopConstants;

/*
 * Abstract Bean Implementation.
 */
public abstract class AbstractAuthorizationQopBean extends MgmtBeanBase implements IAuthorizationQopConstants, IAuthorizationQopBean { 

    public AbstractAuthorizationQopBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /**
     * Uses the same RESOURCE_TYPE key name as the ACL bean, but it is stored on this bean.
     */
    public String getResourceType() throws MgmtException {
        return getStringAttribute("RESOURCE_TYPE");
    }
    
    public void setResourceType(String value) throws MgmtException {
        setStringAttribute("RESOURCE_TYPE", value);
    }

    public IMgmtAttributeMetaData getResourceTypeMetaData() throws MgmtException {
        return this.getAttributeMetaData("RESOURCE_TYPE");
    }
    /**
     * Returned exactly as stored under QOP; any check of allowed values would come from the
     * attribute metadata or the base class.
     */
    public String getQop() throws MgmtException {
        return getStringAttribute("QOP");
    }
    
    public void setQop(String value) throws MgmtException {
        setStringAttribute("QOP", value);
    }

    public IMgmtAttributeMetaData getQopMetaData() throws MgmtException {
        return this.getAttributeMetaData("QOP");
    }
    public String getResourceName() throws MgmtException {
        return getStringAttribute("RESOURCE_NAME");
    }
    
    public void setResourceName(String value) throws MgmtException {
        setStringAttribute("RESOURCE_NAME", value);
    }

    public IMgmtAttributeMetaData getResourceNameMetaData() throws MgmtException {
        return this.getAttributeMetaData("RESOURCE_NAME");
    }

}
