/*
 * Gives read and write access to a message's receipt value.
 */
package progress.message.broker.stomp.proto;

public interface IStompReceiptHolder
{
  void setReceipt(String receipt);

  String getReceipt();
}
