/*
 * Validates authorization policy beans when they are created or edited in the console's property
 * sheets. Creation requires a default authentication domain, copies the view name into the policy
 * name attribute and remembers the domain's name. An edit compares the chosen domain with that
 * remembered name. If it differs, user and group names are read from the new domain's folders and
 * checked against the principals named in the policy's ACL beans, and the user confirms before the
 * change goes ahead. Further checks are left to ConfigBeanValidator.
 */
package com.bradetec.mq.gui.config.policy;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mq.gui.config.InterPluginValidation;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

public class AuthorizationPolicyValidator extends ConfigBeanValidator
{
	/**
	 * Domain name that validateModelEdit compares against, so the principal check runs only when
	 * the edited domain differs; creation sets it, and a failed creation resets it to empty.
	 */
	private String m_initialDomainName = "";
	
	/**
	 * Lets the caller seed the name for an existing policy, so an edit that keeps the same domain
	 * skips the folder queries and the dialog.
	 */
	public void setInitialDomainName(String initial)
	{
		m_initialDomainName = initial;
	}
	
	public AuthorizationPolicyValidator() 
	{	
	}

	public void validateModelCreation(ModelObjectAdapter model) throws ModelValidationException 
	{
		try
		{
			ConfigBeanModel configBeanModel = (ConfigBeanModel)model.getModelObject();
	
	    	IConfigBean bean = (IConfigBean)configBeanModel.getData();
			String name = configBeanModel.getViewName();
			// The name is written to the bean before any check, so it stays set even when the
			// missing-domain error follows.
			bean.setAttribute(AuthorizationPolicyPlugin.POLICY_NAME, name);
	   		
			IConfigBean domain = (IConfigBean) bean.getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);
			if (domain == null)
			{
				throw new Exception("Required attribute is missing. The default Authentication Domain must be specified");
			}
			if (domain != null)
			{
				m_initialDomainName = domain.getName();
			
				super.validateModelCreation(model);
			}					
		}
		catch (ModelValidationException se)
		{
			throw se;
		}
		catch ( Exception e)
		{
			// Other failures, such as the missing-domain error above, clear the remembered name
			// and are rethrown carrying only their message.
			m_initialDomainName = "";

			throw new ModelValidationException( e.getMessage(), e );
		}
	 	
	}
	
	
	public void validateModelEdit(ModelObjectAdapter model) throws ModelValidationException
	{
		try
		{
			ConfigBeanModel configBeanModel = (ConfigBeanModel)model.getModelObject();
	
	    	IConfigBean bean = (IConfigBean)configBeanModel.getData();
	    	IConfigBean domain = (IConfigBean) bean.getAttribute(AuthorizationPolicyPlugin.DEFAULT_DOMAIN);
	    	if (domain == null)
	    	{
	    		throw new Exception ("Required attribute is missing. The default Authentication Domain must be specified");
	    	}
	  		String domainName = domain.getName();
	  		if ((domainName.equals(m_initialDomainName)) == false) 
	  		{
	  			// Paths come from dropping the last segment: a domain named /a/d1 gives root /a,
	  			// so users are read from /a/_MFUsers/ and /a/external/_MFUsers/. A name with no
	  			// slash makes substring throw, and the catch below reports that as a validation
	  			// error.
	  			String domainRoot = domainName.substring(0, domainName.lastIndexOf("/"));
	  			String usersFolder = domainRoot + "/_MFUsers/";
	  			String externalUsersFolder = domainRoot + "/external/_MFUsers/";
	  			String groupsFolder = domainRoot + "/_MFGroups/";
	  			String externalGroupsFolder = domainRoot + "/external/_MFGroups/";
	  			// The ACL folder is found the same way, beside the policy bean's own name.
	  			String policyFolder = bean.getName();
	  			policyFolder = policyFolder.substring(0, policyFolder.lastIndexOf("/"));
	  			// get the acls from the policy
	  			String aclsFolder = policyFolder + "/_MQACLs/";
	  			
	  			ArrayList users = getPrincipalsFromDir(usersFolder, bean.getConfigServer(),
						InterPluginValidation.USER_NAME);
	  			ArrayList userList = getPrincipalsFromDir(externalUsersFolder, bean.getConfigServer(), InterPluginValidation.USER_NAME);
	  			// External names are merged only when both queries succeeded, since
	  			// getPrincipalsFromDir returns null on failure.
	  			if (userList != null  && users != null)
	  				users.addAll(userList);
	  			
	  			checkPrincipalsInACLs(aclsFolder, users, bean.getConfigServer(), "user");
	  			
	  			ArrayList grps = getPrincipalsFromDir(groupsFolder, bean.getConfigServer(),
						InterPluginValidation.GROUP_NAME);
	  			ArrayList grpsList = getPrincipalsFromDir(externalGroupsFolder, bean.getConfigServer(), InterPluginValidation.GROUP_NAME);
	  			if (grpsList != null && grps != null)
	  				grps.addAll(grpsList);
	  			
	  			// Users and groups are checked separately, so the confirmation dialog can appear
	  			// once per principal type.
	  			checkPrincipalsInACLs(aclsFolder, grps, bean.getConfigServer(), "group");

	  		}
	  		
	  		super.validateModelEdit(model);
		}
		catch (ModelValidationException se)
		{
			throw se;
		}
		catch(Exception e)
		{
			// toString is used here, so the message also carries the exception class name.
			throw new ModelValidationException( e.toString(), e );
		}
	}
	
	/**
	 * Builds a comma-separated list of principals of type theType that appear in ACL beans under
	 * aclsFolder but are not in principals, then asks the user; Yes returns normally, No or Cancel
	 * aborts the edit.
	 */
	private void checkPrincipalsInACLs(String aclsFolder, ArrayList principals, IConfigServer jmx, String theType) throws ModelValidationException
	{
		String referencedInAcl = "";
  		
  		try
  		{
	  		FromFolder fromFolder =new FromFolder(aclsFolder);
	  		Query query = new Query();
	  		query.setFrom(fromFolder);
	  		
	  		Set legacyACLs = jmx.loadConfigElements(query);
	  		for ( Iterator l = legacyACLs.iterator(); l.hasNext();)
	  		{
	  			IConfigBean aclBean = (IConfigBean) l.next();
				
	  			String principal = (String) aclBean.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL);
	  			String type = (String) aclBean.getAttribute(AuthorizationPolicyACLPlugin.PRINCIPAL_TYPE);
	  			if (type.equals(theType))
	  			{
	  				if (principals.contains(principal) == false)
	  				{
			  			// Entries already in the collected text are skipped, so a principal
			  			// repeated across ACLs is listed once.
			  			if (referencedInAcl.indexOf(principal) == -1)
			  			{
			  				if (referencedInAcl.length() == 0)
				  				referencedInAcl = principal;
			  				else
			  					referencedInAcl += ", " + principal;
			  			}
	  				}
	  			}
	  		}
  		}
  		catch (Exception e)
  		{
  			throw new ModelValidationException(e);
  		}
  		// The dialog runs outside the try, so its refusal reaches the caller unwrapped, and no
  		// dialog appears when nothing is missing.
  		if ((referencedInAcl.length() != 0))
		{
			int value = MgmtConsole.getMgmtConsole().showConfirmDialog("The following principals are referenced in the " +
					"ACLs but are not present in the new domain. Do you still want to change the domain? \n" + referencedInAcl, "Edit Policy Properties", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION); 
			
			if (value == JOptionPane.NO_OPTION || value == JOptionPane.CANCEL_OPTION)
			{
				throw new ModelValidationException("Policy has not been modified");
			}
		}
		
	}
	/**
	 * Reads the principalUserName attribute of every bean in dirPath; an empty folder gives an
	 * empty list, any exception gives null.
	 */
	private ArrayList getPrincipalsFromDir(String dirPath, IConfigServer jmx, IConfigPath principalUserName)
	{
		// get all the users/groups in the new/revised authentication domain
		try
		{
			ArrayList names = null;
			FromFolder fromFolder =new FromFolder(dirPath);
			Query query = new Query();
			query.setFrom(fromFolder);
			
			Set users = jmx.loadConfigElements(query);
			names = new ArrayList(users.size());
			for ( Iterator l = users.iterator(); l.hasNext();)
			{
				IConfigBean userBean = (IConfigBean) l.next();
				

				String name = (String)userBean.getAttribute(principalUserName);
	  			names.add(name);
	  		}
			return names;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
