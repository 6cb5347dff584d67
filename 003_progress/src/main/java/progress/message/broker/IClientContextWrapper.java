package progress.message.broker;

/**
 * A wrapper is itself an IClientContext, so wrappers can nest. Each one forwards to a delegate
 * that may be another wrapper or the real context.
 */
public interface IClientContextWrapper extends IClientContext {

	/**
	 * Replaces the context this wrapper forwards to.
	 */
	public void setDelegate(IClientContext delegate);
	
	/**
	 * This method returns the delegate in case we nested delegation or the
	 * real client context.
	 * @return IClientContext, if delegated then the delegate, otherwise
	 * the real instance.
	 */
	public IClientContext getDelegate();
	
	/**
	 * @param child IClientContext the IClientContext whose parent delegator
	 * we are looking for.
	 * @return IClientContextWrapper the delegator instance that has the child
	 * IClientContext as its delegate. This search is done in the wrapper 
	 * trees. If not found then null is returned. 
	 */
	public IClientContextWrapper getParentDelegator(IClientContext child);
	
	/**
	 * This method removes an IClientContextWrapper instance from 
	 * a nested wrapper hierarchy.
	 * @param ccWrapper, the IClientContextWrapper instance to be 
	 * removed from the hierarchy.
	 * @return IClientContext the client context that was previous inside the <code>ccWrapper</code>
	 */
	public IClientContext removeFromDelegationTree(IClientContextWrapper ccWrapper);
}
