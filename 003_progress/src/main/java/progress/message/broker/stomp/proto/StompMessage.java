/*
 * Base for every STOMP frame model. It holds the command fixed at construction, a map of custom
 * headers that may give several values per name, and the body with its length and MIME type.
 * setContentType also writes or removes the content-type entry in that map. The header writers are
 * synchronized and the map reference is volatile, so a replaced map is seen by other threads.
 */
package progress.message.broker.stomp.proto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.util.MimeType;

import progress.message.zclient.Envelope;

public abstract class StompMessage
{
  /**
   * Names of the headers that STOMP itself defines, as opposed to custom ones.
   */
  public static final Set<String> STOMP_NATIVE_HEADERS;
  
  static {
    HashSet<String> set = new HashSet<>();
    set.add("id");
    set.add("host");
    set.add("accept-version");
    set.add("message-id");
    set.add("receipt");
    set.add("receipt-id");
    set.add("subscription");
    set.add("version");
    set.add("message");
    set.add("ack");
    set.add("nack");
    set.add("login");
    set.add("passcode");
    set.add("destination");
    set.add("content-length");
    set.add("heart-beat");
    
    STOMP_NATIVE_HEADERS = set;
  }
  
  protected final StompCommand m_messageType;
  /**
   * Starts as an empty map, and setCustomHeaders rejects null.
   */
  protected volatile Map<String, List<String>> customHeaders = new HashMap<>();

  protected String receipt;
  protected StompDestination destination;
  private byte[] content;
  private int contentLength;
  private MimeType contentType;

  public StompMessage(StompCommand messageType) {
    m_messageType = messageType;
  }

  public Map<String, List<String>> getCustomHeaders() {
    return customHeaders;
  }

  /**
   * Keeps the caller's map object itself, so changes the caller makes to it later show up here.
   */
  public synchronized void setCustomHeaders(Map<String, List<String>> customHeaders) {
    Objects.requireNonNull(customHeaders);
    this.customHeaders = customHeaders;
  }

  /**
   * Replaces any earlier list under the same name instead of appending to it.
   */
  public synchronized void setCustomHeader(String name, List<String> value) {
    getCustomHeaders().put(name, value);
  }

  public StompCommand getMessageType() {
    return m_messageType;
  }

  /**
   * Always return non-null value
   */
  public byte[] getContent()
  {
    // Returns a new empty array whenever content is null, so callers can read length without a
    // null check.
    if (content == null) {
      return new byte[0];
    } else {
      return content;
    }
  }

  public void setContent(byte[] content)
  {
    this.content = content;
  }

  /**
   * A single zero byte also counts as empty: content {0} is empty, while {0,0} is not.
   */
  public boolean isContentEmpty()
  {
    return this.content == null ||
            this.content.length == 0 ||
            (this.content.length == 1 && content[0] == 0);
  }

  public MimeType getContentType()
  {
    return contentType;
  }

  public void setContentType(MimeType contentType)
  {
    this.contentType = contentType;
    // Keeps the header map in step with the field: null removes content-type, and any other value
    // is stored as a one-element list holding its string form.
    if (contentType == null) {
      getCustomHeaders().remove("content-type");
    } else {
      setCustomHeader("content-type", Arrays.asList(contentType.toString()));
    }
  }

  public int getContentLength()
  {
    return contentLength;
  }

  /**
   * Stored as given; nothing here ties it to the real length of the content.
   */
  public void setContentLength(int contentLength)
  {
    this.contentLength = contentLength;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  /**
   * Debug form listing the command, the headers and the body, decoded with the platform default
   * charset. A body that isContentEmpty treats as empty, including a single zero byte, prints as
   * <empty>.
   */
  public String dump()
  {
    return getMessageType().name()
      + " hh: " + (getCustomHeaders()==null ? "<absent>" : getCustomHeaders().toString())
      + " pl: " + (isContentEmpty() ? "<empty>" : new String(getContent()));
  }

  /**
   * Throws UnsupportedOperationException unless a subclass overrides it.
   */
  public Envelope convertToJmsMessage() {
    throw new UnsupportedOperationException();
  }
}
