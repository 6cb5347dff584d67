/*
 * Validates and saves a single QoP entry for a policy. While the parent policy is new, only
 * system-named entries are saved, and they skip checks. Otherwise a duplicate check on resource
 * type, QoP level and name within the folder runs before the save. setParent must be called before
 * saveBean.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationQopBean;
import com.bradetec.mx.config.util.ConfigHelper;

public class AuthorizationQopBean extends AbstractAuthorizationQopBean implements IAuthorizationQopBean {

	private AuthorizationPolicyBean m_parentBean = null;

	public AuthorizationQopBean(MgmtBeanFactory beanFactory) {
		super(beanFactory);
	}

	void setParent(AuthorizationPolicyBean bean) {
		m_parentBean = bean;
	}

	protected void saveBean() throws Exception {
		final String resourceType = getResourceType();
		String qop = getQop();
		String resourceName = getResourceName();
		String configBeanName = getConfigBeanName();
		String folderName = configBeanName.substring(0, configBeanName.lastIndexOf('/'));

		if (m_parentBean.isNewBean()) {
			// only system QoPs may be saved before the parent policy
			if (!isSystem(resourceName)) {
				throw new MgmtException("AuthorizationPolicy bean should be saved first.");
			}
			super.saveBean();
			return;
		}

		// A duplicate is another bean in this folder with equal type, QoP and name.
		if (!ConfigHelper.isAttrsValuesUniqueWithinFolder(getMgmtBeanFactory().getConfigServer(), folderName, configBeanName, new String[] { "RESOURCE_TYPE", "QOP", "RESOURCE_NAME" }, new String[] { resourceType, qop, resourceName })){
			throw new MgmtException("QoP already exists. Cannot save a duplicate QoP");
		}

		super.saveBean();
	}

	private boolean isSystem(String resourceName) {
		// Unlike the ACL check, any name starting with "#" counts, e.g. "#.x".
		return resourceName.startsWith("$") || resourceName.startsWith("SonicMQ.mf") || resourceName.startsWith("#");
	}
}
