/*
 * Server RECEIPT frame that carries back the receipt value, which StompReceiptEncoder sends as the
 * receipt-id header.
 */
package progress.message.broker.stomp.proto;

import org.springframework.messaging.simp.stomp.StompCommand;

public class StompReceiptMessage extends StompServerMessage
{
  private String m_receipt;

  public StompReceiptMessage() {
    super(StompCommand.RECEIPT);
  }
  
  @Override
  public String toString()
  {
    return "RECEIPT";
  }

  public String getReceipt()
  {
    return m_receipt;
  }

  public void setReceipt(String receipt)
  {
    this.m_receipt = receipt;
  }
}
