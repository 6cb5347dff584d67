/*
 * Plugin contract: init receives the configuration and returns whether registration may go ahead.
 */
package com.bradetec.interceptor;

import java.util.Properties;

public interface IInterceptor 
{
	public boolean init(Properties props);
}
