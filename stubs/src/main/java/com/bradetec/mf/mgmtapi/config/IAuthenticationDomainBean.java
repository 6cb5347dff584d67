// Stand-in for the management framework's IAuthenticationDomainBean (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;

/**
 * An authentication domain (its users and groups live in the folders beside its descriptor).
 */
public interface IAuthenticationDomainBean extends IMgmtBeanBase
{
}
