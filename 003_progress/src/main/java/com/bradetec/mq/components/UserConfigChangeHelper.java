package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.security.EPrincipalConflict;
import progress.message.security.EPrincipalExists;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.broker.Config;

/**
 * this class is a helper for the ConfigurationChangeHandler
 * it adds the users that are newly configured in the broker's user
 * domain to the security bean and binds the handlers that later
 * change their password or remove them.
 */
public class UserConfigChangeHelper {

	/**
	 * Only change type 0 (a new user) is handled; password changes and removals of known users
	 * reach the handlers bound to their attribute sets.
	 */
	public static void handleConfigurationChange(IComponentContext context, IElementChange elementChange, String configID, Broker broker, ConfigurationChangeBindHelper bindHelper) {
		if ( elementChange.getChangeType() == 0 ) {
			handleNewUser(context, elementChange, bindHelper);
		}
	}

	/**
	 * @param context
	 * @param elementChange
	 * create the new user and bind it for password changes and removal
	 */
	public static void handleNewUser(IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper)
	{
		IElement newElement = (IElement)elementChange.getElement();
		IAttributeSet das = newElement.getAttributes();
		// Without attributes or a user name, nothing is added and nothing is bound.
		if ( das == null ) {
			return;
		}

		String principalName = (String)das.getAttribute("USER_NAME");
		if ( principalName == null ) {
			return;
		}
		// user names are stored with '$' in place of '.', as at load time
		if ( principalName.indexOf(".") != -1 ) {
			// For example, "sales.bob" is stored as "sales$bob". This converted name keys the bean
			// and the remove handler, and log messages turn it back.
			principalName = principalName.replace('.', '$');
		}
		// The password is passed as found; null when the element has no PASSWORD.
		byte[] pwd = (byte[])das.getAttribute("PASSWORD");

		ProgressPasswordUser user = new ProgressPasswordUser(principalName, pwd);
		try {
			AgentRegistrar.getAgentRegistrar().getSecurityBean().setUser(user);
		} catch (EPrincipalExists e) {
			// a user of that name is known already; its handlers are bound below all the same
		} catch (EPrincipalConflict e) {
			// a group of that name exists: the user cannot be added
			context.logMessage("User " + principalName.replace('$', '.') + " conflicts with a group of the same name", e, Config.WARNING);
			// After a conflict or a failed add no handler is bound, so later changes to this user
			// are not followed.
			return;
		} catch (IOException e) {
			context.logMessage("Unable to add user " + principalName.replace('$', '.'), e, Config.WARNING);
			return;
		}
		bindHelper.bindRemoveUserChangeHandler(principalName, das);
		// The password handler gets the user object built here, not one the bean already held.
		bindHelper.bindUserPasswordChangeHandler(user, das);
	}
}
