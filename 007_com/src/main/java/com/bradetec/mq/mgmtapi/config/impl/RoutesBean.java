/*
 * Manages the collection of route beans in a configuration. Creating the container adds one
 * default direct route. Factory methods create each kind of route under a unique name, and
 * validation checks every stored route. Stored routes are found by querying the config folder
 * derived from this bean's name and keeping only elements whose config type is in a fixed list of
 * route types. The same lookup appears both on the bean and on its RoutingMapType. RoutingMapType
 * rejects duplicate paths and node names when items are added, and protects the default route from
 * deletion.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRoutesBean;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigBeanImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RoutesBean extends AbstractRoutesBean implements IRoutesBean
{
    /**
     * Node name given to the default direct route in createBean. deleteItem refuses to remove any
     * direct route that has this node name.
     */
    private static String SONIC_HTTP     = "sonic.http";
    /**
     * URL given to the default direct route when the container is created.
     */
    private static String SONIC_HTTP_URL = "http://UndefinedRoutingURL:9999";
    
    /**
     * Constructor for RoutesBean.
     */
    public RoutesBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.ma.mgmtapi.config.IMgmtBase#createBean(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void createBean(String suggestedBeanName, String beanType, String beanTypeVersion, String mfVersion)
        throws MgmtException
    {
        // Order matters here: the base bean and its folder element must exist before the default
        // route is created and added through getRoutes.
        super.createBean(suggestedBeanName, beanType, beanTypeVersion, mfVersion);
        createFolderElement();

        // Add HTTP Direct Basic Default Routing Item                
        IRouteDirectBean routeBean = createRouteDirectBean();
        // Must come before addItem, because addItem compares this NODE_NAME with the node name of
        // every stored route.
        routeBean.setNodeName(SONIC_HTTP);
        routeBean.setUrl(SONIC_HTTP_URL);
        routeBean.setContentReplyUserName("Administrator");
        routeBean.setContentReply( true );
        routeBean.setRetryInterval( 0 );
        
        // Passes through RoutingMapType.addItem, so the path and node-name checks also apply to
        // the default route. A stored route that already uses SONIC_HTTP makes createBean throw.
        getRoutes().addItem(routeBean.getConfigBeanNameTail(), routeBean);
    }

	protected void saveBean() throws Exception
	{
		super.saveBean();
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.IRoutesBean#createRouteSonicBean()
	 */
	public IRouteSonicBean createRouteSonicBean() throws MgmtException
	{
	    // Every create method follows this pattern: a new bean from this factory, then createBean
	    // with a unique name and a fixed config type. The route goes into the map only when the
	    // caller later passes it to addItem.
	    RouteSonicBean routeSonicBean = new RouteSonicBean( this.getMgmtBeanFactory() );
	    routeSonicBean.createBean( this.createUniqueName(false) , "MQ_ROUTE_SONIC", 
	    						   "103", "7.6"  );

	    return routeSonicBean;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.IRoutesBean#createRouteDirectBean()
	 */
	public IRouteDirectBean createRouteDirectBean() throws MgmtException
	{
	    // The config type string must also appear in the route-type lists of both getAllRoutes
	    // methods, or the stored route is missed by validation and by the node-name check.
	    RouteDirectBean routeDirectBean = new RouteDirectBean( this.getMgmtBeanFactory() );
	    routeDirectBean.createBean( this.createUniqueName(false) , "MQ_ROUTE_DIRECT", 
	    						    "103", "7.6"  );

	    return routeDirectBean;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.IRoutesBean#createRouteDirectJmsBean()
	 */
	public IRouteDirectJmsBean createRouteDirectJmsBean() throws MgmtException
	{
	    RouteDirectJmsBean routeDirectJmsBean = new RouteDirectJmsBean( this.getMgmtBeanFactory() );
	    routeDirectJmsBean.createBean( this.createUniqueName(false) , "MQ_ROUTE_DIRECT_JMS", 
	            					   "103", "7.6"  );

	    return routeDirectJmsBean;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.IRoutesBean#createRouteDirectSoapBean()
	 */
	public IRouteDirectSoapBean createRouteDirectSoapBean() throws MgmtException
	{
	    RouteDirectSoapBean routeDirectSoapBean = new RouteDirectSoapBean( this.getMgmtBeanFactory() );
	    routeDirectSoapBean.createBean( this.createUniqueName(false) , "MQ_ROUTE_DIRECT_SOAP", 
										"103", "7.6"  );

	    return routeDirectSoapBean;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mq.mgmtapi.config.IRoutesBean#createRouteDirectWSBean()
	 */
	public IRouteDirectWSBean createRouteDirectWSBean() throws MgmtException
	{
		RouteDirectWSBean routeDirectWSBean= new RouteDirectWSBean( this.getMgmtBeanFactory() );
		routeDirectWSBean.createBean( this.createUniqueName(false) , "MQ_ROUTE_DIRECT_WS", 
										"103", "7.6"  );

	    return routeDirectWSBean;
	}
	
	/**
	 * Returns raw config elements, not management beans, and callers wrap them with
	 * createBeanObject. The result can be empty.
	 */
	private Set getAllRoutes() throws MgmtException
	{
	    // config types that count as routes
		List list = new ArrayList();
		list.add( "MQ_ROUTE_BASE");
		list.add( "MQ_ROUTE_SONIC");
		list.add( "MQ_ROUTE_DIRECT_BASE");
		list.add( "MQ_ROUTE_DIRECT");
		list.add( "MQ_ROUTE_DIRECT_JMS");
		list.add( "MQ_ROUTE_DIRECT_SOAP");
		list.add( "MQ_ROUTE_DIRECT_WS");
		
		// find out the path in config where the route tree is located
		String myConfigPath = this.getConfigBeanName();
		if( myConfigPath.endsWith("_Default") )
		{
			//  remove the default instance path
			try
			{				
				// indexOf finds the first occurrence, so "/x/Routes_Default" becomes "/x/Routes",
				// and "/a_Default/b_Default" is cut to "/a".
				myConfigPath = myConfigPath.substring( 0, myConfigPath.indexOf("_Default") );
			}
			catch (Exception e)
			{
				// do nothing just use the full config path
			}
		}

		FromFolder from = new FromFolder( myConfigPath );
		Query query = new Query().setFrom( from );
		
        Set oldBeans = null;
		try
		{
			// A config-service failure becomes a MgmtException that keeps only the message, not
			// the cause.
			oldBeans = getMgmtBeanFactory().getConfigServer().loadConfigElements( query );
		}
		catch (ConfigServiceException e)
		{
			throw new MgmtException( e.getMessage() );
		}
		
		// A HashSet, so callers iterate in no fixed order.
		Set loadedBeanResult = new HashSet();
		Iterator oldBeansIter =  oldBeans.iterator();
		while (oldBeansIter.hasNext())
		{
			// Assumes every element the server returns is a ConfigBeanImpl; any other class makes
			// this throw ClassCastException.
			ConfigBeanImpl configBean = (ConfigBeanImpl) oldBeansIter.next();
			// Elements in the folder whose type name is not in the route list are left out.
			if( list.contains( configBean.getConfigType().getName() ) )
			{
				loadedBeanResult.add( configBean );
			}			
		}
		
		return loadedBeanResult;
		
	}
	
	protected void validateRoutes() throws MgmtException
	{
		// Stops at the first route that fails. Routes later in the set's unordered iteration are
		// then not checked.
		Set routesToValidate = getAllRoutes();
		Iterator routesIter = routesToValidate.iterator();
		while (routesIter.hasNext())
		{
	  	    IConfigBean configBean = (IConfigBean)routesIter.next();
	  	    // Each config element is wrapped as its management bean so that validateRouteBean can
	  	    // test its class.
	  	    IMgmtBeanBase bean = getMgmtBeanFactory().createBeanObject( configBean );
	  	    validateRouteBean( bean );
		}
	}
	
	/**
	 * A null bean passes. Only web-service routes are inspected, and every other bean passes
	 * unchecked.
	 */
	protected void validateRouteBean( IMgmtBeanBase bean ) throws MgmtException 
	{
		if( bean == null )
		{
			return;
		}
		
	    try
        {
            Class beanClass = bean.getClass();			

            // determine if it is an RouteWS Route
    	    if( beanClass.toString().endsWith("RouteDirectWSBean") )
    	    {
    	        // if so get the parameters out
        	    Method getParamsMethod = beanClass.getMethod( "getWssParameters", new Class[] {} );
        	    // Called by reflection because the bean is only known as IMgmtBeanBase. A missing
        	    // method or a failed call ends in the generic wrapper below.
        	    IRouteDirectWSBean.IWssType wsType = (IRouteDirectWSBean.IWssType) getParamsMethod.invoke(bean, new Object[] {} );
        	    
        	    // get the credentials 
        	    IRouteDirectWSBean.ICredentialsType credentialsType = wsType.getCredentials();
        	    
        	    // validate them
        	    if( !validateUserNameToken( credentialsType ) )
        	    {
        	        // The user-name check runs first, so a route failing both checks reports only
        	        // the user-name password.
        	        throw new MgmtException("Attribute '" + 
        	                "USERNAMETOKEN_PASSWORD" +  "' must be set" );  
        	    }

        	    if( !validateX509Token( credentialsType ) )
        	    {
        	        throw new MgmtException("Attribute '" + 
        	                "X509TOKEN_PASSWORD" +  "' must be set" );  
        	    }
    	    }

        }
        catch(MgmtException e)
        {
            // Rethrown unchanged so the specific attribute message reaches the caller. Other
            // exceptions are wrapped as "Invalid route definition".
            throw e;
        }
        catch(Exception e)
        {
            throw new MgmtException( "Invalid route definition", e );
        }

	}
	

	/**
	 * Returns false only when a user name is set and reading its password throws. For example,
	 * user name "u1" with no readable password gives false. An empty or null user name gives true,
	 * and so does a user name that can't be read.
	 */
	protected boolean validateUserNameToken( IRouteDirectWSBean.ICredentialsType credentialsType )
	{
		try
		{
			String userNameTokenUserName = null;

			//  get the user name - if it cannot be found we are home free...
			try
			{
				userNameTokenUserName = credentialsType.getUsernametokenUsername();	
			}
			catch (Exception e1)
			{
				return true;
			}
			
			//  the password is only checked when a user name is set
			if((userNameTokenUserName != null) && (userNameTokenUserName.length() > 0))
			{
			    //  reading the password fails if it has no value
			    credentialsType.getUsernametokenPassword();
			}
		}
		catch (Exception e)
		{
	        // Reached when the password getter throws while a user name is set.
	        return false;
		}
		
		return true;
	}

	/**
	 * Same rule as validateUserNameToken, applied to the alias and its password. With alias "k1"
	 * and an unreadable password the result is false; with an empty or unreadable alias it is
	 * true.
	 */
	protected boolean validateX509Token( IRouteDirectWSBean.ICredentialsType credentialsType )
	{
		try
		{
			String aliasName = null;

			//  get the alias - if it cannot be found we are home free...
			try
			{
				aliasName = credentialsType.getX509tokenAlias();	
			}
			catch (Exception e1)
			{
				return true;
			}
			
			//  the password is only checked when an alias is set
			if((aliasName != null) && (aliasName.length() > 0))
			{
			    //  reading the password fails if it has no value
			    credentialsType.getX509tokenPassword();
			}
		}
		catch (Exception e)
		{
	        return false;
		}
		
		return true;
	}
	
	/**
	 * Map of route beans keyed by name. It wraps the routes attribute that createBean fills.
	 */
	public static class RoutingMapType extends AbstractRoutingMapType implements IRoutingMapType
	{
	    /**
	     * Creates a new RoutingMapType.
	     */
	    public RoutingMapType(IMgmtBase mgmtBeanFactory, String attributeName, boolean readOnly)
	        throws MgmtException
	    {
	        super(mgmtBeanFactory, attributeName, readOnly);
	    }
	    
	    /* (non-Javadoc)
	     * @see com.bradetec.mq.mgmtapi.config.IRoutesBean.IRoutingMapType#getItem(java.lang.String)
	     */
	    public IMgmtBeanBase getItem(String name) throws MgmtException
	    {
	        // The cast assumes every attribute in this map is a management bean. An item of any
	        // other kind throws ClassCastException.
	        return (IMgmtBeanBase)super.getAttribute( name );
	    }
	
	    /* (non-Javadoc)
	     * @see com.bradetec.mq.mgmtapi.config.IRoutesBean.IRoutingMapType#addItem(java.lang.String, com.bradetec.ma.mgmtapi.config.IMgmtBeanBase)
	     */
	    public void addItem(String suggestedName, IMgmtBeanBase item) throws MgmtException
	    {
	        // reject a name whose path already exists in the item's folder
	    	if (isNameUnique(suggestedName,item))
			{
				throw  new MgmtException("Name is not unique: " + suggestedName);
			}
	    	else
	    	{
	    	    // The node name is checked before the item is stored, so a duplicate leaves the
	    	    // map unchanged.
	    	    checkNodeNameUniqueness( item );
	    		super.add(suggestedName, item );
	    	}
	    }
	    
	    public void deleteItem( String name ) throws MgmtException
	    {
	        // HTTP Direct Basic: "sonic.http" cannot be deleted
	        IMgmtBeanBase item = this.getItem(name);
	        // The check uses the item's NODE_NAME, not the map key, so the protected route is
	        // found under any key. A null item fails instanceof and skips the check.
	        if( item instanceof IRouteDirectBean && 
	        	((IRouteDirectBean)item).getNodeName().equals(SONIC_HTTP) )
	        {
	            throw new MgmtException("HTTP Direct Basic bean: \"" + SONIC_HTTP + "\" can't not be deleted.");
	        }
	        
	        // The map entry is removed before the bean itself is deleted. If deleteBean throws,
	        // the entry is already gone.
	        super.delete(name);
	        
	        // also delete the route bean itself
	        getMgmtBeanFactory().deleteBean( item );
	    }
	    
		/**
		 * Same folder lookup as the outer private getAllRoutes, but it starts from this map
		 * object's getConfigBeanName. ConfigServiceException is declared, yet failures from the
		 * query come back as MgmtException.
		 */
		public Set getAllRoutes() throws ConfigServiceException, MgmtException
		{
			// config types that count as routes
			List list = new ArrayList();
			
			list.add( "MQ_ROUTE_BASE");
			list.add( "MQ_ROUTE_SONIC");
			list.add( "MQ_ROUTE_DIRECT_BASE");
			list.add( "MQ_ROUTE_DIRECT");
			list.add( "MQ_ROUTE_DIRECT_JMS");
			list.add( "MQ_ROUTE_DIRECT_SOAP");
			list.add( "MQ_ROUTE_DIRECT_WS");
    		
    		// find out the path in config where the route tree is located
    		String myConfigPath = this.getConfigBeanName();
    		if( myConfigPath.endsWith("_Default") )
    		{
    			//  remove the default instance path
    			try
    			{				
					// Cuts the name at the first "_Default", so "/y/Routes_Default" becomes
					// "/y/Routes".
					myConfigPath = myConfigPath.substring( 0, myConfigPath.indexOf("_Default") );
				}
				catch (Exception e)
				{
					// do nothing just use the full config path
				}
    		}

    		FromFolder from = new FromFolder( myConfigPath );
			Query query = new Query().setFrom( from );
		
            Set oldBeans = null;
			try
			{
				oldBeans = this.getMgmtBeanFactory().getConfigServer().loadConfigElements( query );
			}
			catch (ConfigServiceException e)
			{
				throw new MgmtException( e.getMessage() );
			}
			
			Set loadedBeanResult = new HashSet();
			Iterator oldBeansIter =  oldBeans.iterator();
			while (oldBeansIter.hasNext())
			{
				// Like the outer lookup, this assumes ConfigBeanImpl elements and keeps only the
				// listed route types.
				ConfigBeanImpl configBean = (ConfigBeanImpl) oldBeansIter.next();
				if( list.contains( configBean.getConfigType().getName() ) )
				{
                    loadedBeanResult.add( configBean );
				}
			}
			
			return loadedBeanResult;
		}
	    
	    private void checkNodeNameUniqueness( IMgmtBeanBase bean ) throws MgmtException
	    {    	
    		// Read straight from the new bean's config element. If it is null, the equals test
    		// below never matches, and the bean passes.
    		String newNodeName = (String) bean.getConfigBean().getAttribute( "NODE_NAME" );
    		Object nodeNameResult = null;

    		Set oldBeansIter = null;
    		try
			{
    			oldBeansIter = getAllRoutes();
    		}
    		catch (ConfigServiceException e)
    		{
    			throw new MgmtException( e.getMessage() );
    		}

			Iterator iter =  oldBeansIter.iterator();
			while (iter.hasNext())
			{
				IConfigBean configBean = (IConfigBean) iter.next();
				// Each stored element is wrapped as a management bean only to read its NODE_NAME
				// through getStringAttribute.
				IMgmtBeanBase mgmtBean = getMgmtBeanFactory().createBeanObject( configBean );
                try
                {
                    nodeNameResult = mgmtBean.getStringAttribute( "NODE_NAME" );
                }
                catch (MgmtException e)
                {
                    // here we assume that sometime the route bases have 
                    // an undefined node_name attribute...
					nodeNameResult = null;
                }
                

				// Route elements whose NODE_NAME is undefined or can't be read are skipped, not
				// treated as clashes.
				if( nodeNameResult == null)
				{
				    continue;
				}
				
				// Every route is compared, including "sonic.http".
				if(((String)nodeNameResult).equals(newNodeName)  )
				{
					throw new MgmtException("The specified node name already exist: " + newNodeName);
				}
			}
	    }
	    
		/**
		 * Returns true when the path is already taken, and addItem then rejects the name. The
		 * item's folder is kept and the suggested name appended, so "/r/Routes/abc" with "n1"
		 * checks "/r/Routes/n1". A bean name with no '/' makes substring(0, -1) throw
		 * StringIndexOutOfBoundsException.
		 */
		protected boolean isNameUnique(String suggestedName,IMgmtBeanBase item)
		{
			String itemBeanName = item.getConfigBeanName();
			int index = itemBeanName.lastIndexOf('/');

			String path = itemBeanName.substring(0, index) + "/" + suggestedName;

			return getMgmtBeanFactory().pathExists(path);
		}
	}
}
