package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Generated interface of the AuthorizationQop configuration bean: the accessors that
 * AbstractAuthorizationQopBean implements. The nested sub-bean and map types are reached through
 * IAuthorizationQopBean's nested types, which extend these.
 */
public interface IAbstractAuthorizationQopBean extends IMgmtBeanBase {

    /**
     * Qop and both resource attributes are plain Strings with only a getter, a setter and
     * metadata. None can be read with a default value.
     */
    public String getResourceType() throws MgmtException;

    public void setResourceType(String value) throws MgmtException;

    public IMgmtAttributeMetaData getResourceTypeMetaData() throws MgmtException;

    public String getQop() throws MgmtException;

    public void setQop(String value) throws MgmtException;

    public IMgmtAttributeMetaData getQopMetaData() throws MgmtException;

    public String getResourceName() throws MgmtException;

    public void setResourceName(String value) throws MgmtException;

    public IMgmtAttributeMetaData getResourceNameMetaData() throws MgmtException;

}
