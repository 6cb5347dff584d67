package progress.message.broker;

import progress.message.util.EAssertFailure;

/**
 * A handler for pass. It removes the external user from the
 * security bean when the user's client context is removed.
 */
public final class ClientContextEventHandlerForPASS implements
  IClientContextEventHandler
{
  private static final String PASS_EVENT_HANDLER_ID = "ID_PASS_CC_HANDLER";
  
  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler#
   * getEventHandlerId()
   */
  public String getEventHandlerId()
  {
    return PASS_EVENT_HANDLER_ID;
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler
   * #onCreation(java.lang.String)
   */
  public void onCreation(String uid)
  {
    // NOP
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler
   * #onDecrement(java.lang.String)
   */
  public void onDecrement(String uid)
  {
    // NOP
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler
   * #onIncrement(java.lang.String)
   */
  public void onIncrement(String uid)
  {
    // NOP
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler
   * #onRemoval(java.lang.String)
   */
  public void onRemoval(String uid)
  {
      // Removal needs a real uid, since it names the external user to drop from the security bean.
      if (uid == null)
            throw new EAssertFailure("uid cannot be null.");
        
      AgentRegistrar.getAgentRegistrar().removeExternalUserFromSecBean(uid);
  }

  /*
   * (non-Javadoc)
   * @see progress.message.broker.IClientContextEventHandler#
   * setEventHandlerId(java.lang.String)
   */
  public void setEventHandlerId(String handlerId)
  {
    // This handler accepts only its own fixed id; null is allowed as well.
    if ( handlerId != null &&
          !handlerId.equals(PASS_EVENT_HANDLER_ID))
        throw new
          EAssertFailure("Wrong id being passed. "+
            "The right id is "+PASS_EVENT_HANDLER_ID);
  }
}
