/*
 * Stores edits to an acceptors config bean on the config server. When the bean is a prototype, a
 * change of its default primary or interbroker acceptor is passed on to each prototype instance
 * that still followed the old default: that instance is re-pointed to the acceptor in its own
 * ACCEPTORS set whose prototype is the new default. The constructor records the defaults as they
 * were when the plugin model was built. propagateModelEdit compares against that record and then
 * updates it. All changed instances and the edited bean are stored together in one call. Beans
 * that are not prototypes go to the base propagator.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;

public class AcceptorsPropagator extends ConfigBeanPropagator
{
	/**
	 * Last known defaults, compared by reference on each edit; both stay null when the plugin's
	 * bean is not a prototype.
	 */
	private IConfigPrototype	m_oldPrimary = null;
	private IConfigPrototype	m_oldInterbroker = null;

	public AcceptorsPropagator(IConfigPlugin plugin)
	{
		super(plugin);

		IConfigBean configBean = (IConfigBean)(((ConfigBeanModel)plugin.getModel()).getData());
		if (configBean instanceof IConfigPrototype)
		{
			m_oldPrimary = (IConfigPrototype)(configBean.getAttribute(AcceptorsPlugin.DEFAULT_PRIMARY));
			m_oldInterbroker = (IConfigPrototype)(configBean.getAttribute(AcceptorsPlugin.DEFAULT_INTERBROKER));
		}
	}

	/**
	 * An instance counts as following the old default only if its acceptor is a prototype instance
	 * of that default. Both being null also counts, so an instance without an acceptor follows a
	 * default that was empty.
	 */
	protected boolean isAcceptorLinked(IConfigPrototype prototype, IConfigBean acceptor)
		throws ConfigServiceException
	{
		if (acceptor == null)
			return prototype == null;
		if (prototype == null || acceptor.isPrototypeInstance() == false)
			return false;
		return prototype.getPrototypeInstances().contains(acceptor);
	}

	/**
	 * Picks the first acceptor in the bean's ACCEPTORS set whose prototype is the very same object
	 * as the new default. It writes that acceptor into the attribute at path. If none matches, it
	 * returns false and leaves the attribute unchanged.
	 */
	protected boolean changeAcceptorLink(IConfigPath path, IConfigBean acceptor, IConfigPrototype newDefaultAcceptor)
		throws ConfigServiceException
	{
		boolean bFound = false;
		Object attrValue = acceptor.getAttribute(AcceptorsPlugin.ACCEPTORS);
		for (Iterator i=ConfigHelper.getAttributeIterator(attrValue); i.hasNext(); )
		{
			IConfigBean acceptorFromSet = (IConfigBean)(ConfigHelper.getNextAttribute(attrValue, i));
			if (acceptorFromSet.getPrototype() == newDefaultAcceptor)
			{
				acceptor.setAttribute(path, acceptorFromSet);
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	/**
	 * Instances that had overridden the old default, or that have no matching acceptor, are
	 * skipped. The contains check keeps an instance that is relinked for both primary and
	 * interbroker from being listed twice.
	 */
	protected void handleAcceptorChange(
		Set				prototypeInstances,
		IConfigPrototype	oldDefaultAcceptor,
		IConfigPrototype	newDefaultAcceptor,
		IConfigPath		path,
		ArrayList		beansToUpdate)
		throws ConfigServiceException
	{
		IConfigBean beanToCheck;
		for (Iterator i=prototypeInstances.iterator(); i.hasNext(); )
		{
			beanToCheck = (IConfigBean)i.next();
			IConfigBean acceptor = (IConfigBean)(beanToCheck.getAttribute(path));
			if (isAcceptorLinked(oldDefaultAcceptor, acceptor) == false)
				continue;
			if (changeAcceptorLink(path, beanToCheck, newDefaultAcceptor) == false)
				continue;
			if (beansToUpdate.contains(beanToCheck) == false)
				beansToUpdate.add(beanToCheck);
		}
	}
	
	/*(non-Javadoc)
	 * @see com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator#propagateModelEdit(modelobjects.framework.model.ModelObjectAdapter)
	 */
	public void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException
	{
		IConfigBean configBean = (IConfigBean)(((ConfigBeanModel)modelObject.getModelObject()).getData());
		IConfigServer configServer = configBean.getConfigServer();
		ModelPropagationException mpe = null;
		ArrayList beansToUpdate = new ArrayList();

		if (configBean instanceof IConfigPrototype)
		{
			
			try
			{
				Set			prototypeInstances = ((IConfigPrototype)configBean).getPrototypeInstances();
				IConfigPrototype	newPrimary   = (IConfigPrototype)(configBean.getAttribute(AcceptorsPlugin.DEFAULT_PRIMARY));
				IConfigPrototype	newInterbroker   = (IConfigPrototype)(configBean.getAttribute(AcceptorsPlugin.DEFAULT_INTERBROKER));
	
				// Locks the server object, which the validator also locks, so that relinking
				// doesn't interleave with other code holding the same monitor.
				synchronized (configServer)
				{
					if (newPrimary != m_oldPrimary)
					{
						handleAcceptorChange(prototypeInstances, m_oldPrimary, newPrimary, AcceptorsPlugin.DEFAULT_PRIMARY, beansToUpdate);
						// Updated only after the instances are handled, so the next edit compares
						// against the default that the instances now follow.
						m_oldPrimary = newPrimary;
					}

					if (newInterbroker != m_oldInterbroker)
					{
						handleAcceptorChange(prototypeInstances, m_oldInterbroker, newInterbroker, AcceptorsPlugin.DEFAULT_INTERBROKER, beansToUpdate);
						m_oldInterbroker = newInterbroker;
					}
				}
			}
			catch (Exception e)
			{
				mpe = new ModelPropagationException("Failed to store primary/interbroker acceptor change: " + e.getMessage(), e);
				// A relinking failure drops every relinked instance from the store, but the edited
				// bean itself is still stored below.
				beansToUpdate.clear();
			}

			try
			{

				// instead of a simple store.storeConfigElement( configBean)
				// have to call as store configelements in one call, otherwise
				// bean versions will be inconsistent (on broker the versions were checked)
				// this relates to containment list editing after change in the bean does happen
				// in two phases (1) user roll-over (2) user clicking in the data editor pane
						
				beansToUpdate.add( configBean);
				// One call for all beans keeps their versions consistent, as the comment above
				// explains. If both blocks fail, the exception from this store replaces the
				// earlier one.
				configServer.storeConfigElements( (IConfigBean[])(beansToUpdate.toArray( new IConfigBean[ beansToUpdate.size()])), null);

			}
			catch (Exception e)
			{
				mpe = new ModelPropagationException(e);
			}

			if (mpe != null)
				throw mpe;
		}
		else
		{
			super.propagateModelEdit(modelObject);
		}
	}
}
