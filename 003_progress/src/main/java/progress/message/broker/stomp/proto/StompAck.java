/*
 * The three STOMP ack modes, each paired with its wire string.
 */
package progress.message.broker.stomp.proto;

public enum StompAck
{
  AUTO("auto"),
  CLIENT("client"),
  CLIENT_INDIVIDUAL("client-individual"),
  ;
  
  private final String value;
  
  StompAck(String value) {
    this.value = value;
  }
  
  public String value()
  {
    return value;
  }
  
  /**
   * Matching is exact and case-sensitive, so "Client" or null throws StompException.
   */
  public static StompAck valueOfString(String value)
  {
    for (StompAck q : StompAck.values()) {
      if (q.value.equals(value)) {
        return q;
      }
    }
    throw new StompException("Invalid Ack = " + value);
  }
}
