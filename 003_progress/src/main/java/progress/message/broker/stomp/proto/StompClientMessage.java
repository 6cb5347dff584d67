/*
 * Base for client-sent frames. It adds a receipt field of its own, separate from the protected
 * receipt field in StompMessage.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public abstract class StompClientMessage extends StompMessage implements IStompReceiptHolder
{
  private String m_receipt;
  
  public StompClientMessage(StompCommand messageType) {
    super(messageType);
  }

  @Override
  public String getReceipt()
  {
    return m_receipt;
  }

  @Override
  public void setReceipt(String receipt)
  {
    this.m_receipt = receipt;
  }
}
