/*
 * Registers a CRL cache policy for each new policy attribute in a configuration delta and binds a
 * change handler for it. Each new value is an attribute set from which LDAP_DN, the refresh time
 * and the maximum lifetime are read. When absent, the two numbers default to 86400 and -1. The
 * policy is created by CRLCachePolicy.addPolicy and passed, with its attribute set, to the static
 * bind helper.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.net.ssl.CRLCachePolicy;

public class AddNewCRLCachePolicyChangeHandler implements IAttributeChangeHandler
	{
		private static volatile IComponentContext	s_context = null;
		private static volatile ConfigurationChangeBindHelper	s_bindHelper = null;

		public static void init( IComponentContext context )
		{
			s_context = context;
		}
		public AddNewCRLCachePolicyChangeHandler(	ConfigurationChangeBindHelper	bindHelper )
		{
			s_bindHelper = bindHelper;
		}

		public void itemModified(Object newValue)
		{
			if ( newValue == null ) return;

			IDeltaAttributeSet delta = ( IDeltaAttributeSet ) newValue;
			String newPolicies[] = delta.getNewAttributesNames( );

			for( int i = 0; i < newPolicies.length; i++ )
			{
				String name = newPolicies[ i ];
				try
				{
					// A NotModifiedAttException skips only this name.
					IAttributeSet ca = (IAttributeSet)delta.getNewValue(name);
					String dn = (String)ca.getAttribute("LDAP_DN");
					long refreshInterval = 86400;
					Long interval = (Long)ca.getAttribute("PERIODIC_CACHE_REFRESH_TIME");
					if (interval != null)
						refreshInterval = interval.longValue();
					long cacheLifeTime = -1;
					Long lifetime = (Long)ca.getAttribute("MAX_CACHE_LIFETIME");
					if (lifetime != null)
						cacheLifeTime = lifetime.longValue();
					CRLCachePolicy policy = CRLCachePolicy.addPolicy(null, dn, refreshInterval, cacheLifeTime);
					// A constructor must already have set s_bindHelper; the most recently supplied
					// helper is the one used.
					s_bindHelper.bindCRLCachePolicyChangeHandler(policy, ca);
				}
				catch (NotModifiedAttException e)
				{}
			}
		}

		public void itemDeleted()
		{}

	}
