/*
 * Base for the per-command decoders. The constructor copies the command and native headers into a
 * StompHeaderAccessor and creates an empty target message. decode then fills it in a fixed order:
 * receipt, subscription ID, mandatory ack id, custom headers, payload, content length and content
 * type. Which header steps run depends on the holder interfaces the message type implements.
 * Subclasses choose the message type and may override createMessage or extend decode.
 */
package progress.message.broker.stomp.codec;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.util.MimeType;

import progress.message.broker.stomp.StompUtils;
import progress.message.broker.stomp.proto.IStompAckIdHolder;
import progress.message.broker.stomp.proto.IStompReceiptHolder;
import progress.message.broker.stomp.proto.IStompSubscriptionHolder;
import progress.message.broker.stomp.proto.StompException;
import progress.message.broker.stomp.proto.StompMessage;
import progress.message.util.StringUtil;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

abstract class StompDemuxDecoder<T extends StompMessage> {
  private Class<T> stompMessageClass;
  private T stompMessage;
  private Message<byte[]> byteMessage;
  private StompHeaderAccessor stompHeaderAccessor;

  /**
   * Neither this constructor nor the single-argument one is for use; the latter throws
   * NotImplementedException, so subclasses must pass the message class.
   */
  @SuppressWarnings("unused")
  private StompDemuxDecoder() {
    // Not implemented.
  }

  @SuppressWarnings("unused")
  protected StompDemuxDecoder(Message<byte[]> byteMessage) {
    throw new NotImplementedException();
  }

  protected StompDemuxDecoder(Class<T> stompMessageClass, Message<byte[]> byteMessage) {
    this.stompMessageClass = stompMessageClass;
    this.byteMessage = byteMessage;
    // byteMessage must be assigned before these two lines because both read its headers, and
    // createMessage overrides may call getCommand.
    this.stompHeaderAccessor = StompHeaderAccessor.create(getCommand(), getNativeHeaders());
    this.stompMessage = createMessage();
  }

  public Message<byte[]> getByteMessage() {
    return byteMessage;
  }

  public StompHeaderAccessor getByteMsgHeaders() {
    return stompHeaderAccessor;
  }

  public T getStompMessage() {
    return stompMessage;
  }

  T decode() {
    final StompMessage stompMessage = getStompMessage();
    /* [receipt] */
    if (stompMessage instanceof IStompReceiptHolder) {
      String receipt = getByteMsgHeaders().getReceipt();
      ((IStompReceiptHolder) stompMessage).setReceipt(receipt);
    }

    /* [subscription] */
    if (stompMessage instanceof IStompSubscriptionHolder) {
      String subscription = getByteMsgHeaders().getSubscriptionId();
      ((IStompSubscriptionHolder) stompMessage).setSubscriptionId(subscription);
    }

    /* [id] */
    if (stompMessage instanceof IStompAckIdHolder) {
      String ack = getByteMsgHeaders().getFirstNativeHeader("id");
      // A null or empty id rejects the frame with StompException.
      if (StringUtil.isNullOrEmpty(ack))
        throwStompDecoderException("message mandatory [id] header is not set");
      ((IStompAckIdHolder) stompMessage).setAckId(ack);
    }

    /* Custom headers */
    Map<String, List<String>> customHeaders = new HashMap<>();
    Map<String, List<String>> nativeHeaders = getNativeHeaders();
    if (nativeHeaders != null && !nativeHeaders.isEmpty()) {
      for (Map.Entry<String, List<String>> e : getNativeHeaders().entrySet()) {
        // Standard STOMP headers are skipped. Every other header is copied with its whole value
        // list, so repeated headers keep all their values.
        if (StompMessage.STOMP_NATIVE_HEADERS.contains(e.getKey()))
          continue;
        stompMessage.setCustomHeader(e.getKey(), new ArrayList<>(e.getValue()));
      }
    }

    /* message payload */
    byte[] content = getByteMessage().getPayload();
    stompMessage.setContent(content);

    /* [content-length] */
    Integer declaredPayloadLength = getByteMsgHeaders().getContentLength();
    int actualPayloadLength = content.length;
    // A declared length that differs from the payload size rejects the frame; for example,
    // content-length 10 with a 12-byte body fails. When the header is missing, the payload size is
    // used.
    if (declaredPayloadLength != null && declaredPayloadLength != actualPayloadLength) {
      String msg =
          new StringBuilder().append("Message content length mismatch: ")
              .append("-actual (payload): ").append(actualPayloadLength).append("-declared (header [")
              .append("content-length").append("]): ").append(declaredPayloadLength)
              .toString();
      throwStompDecoderException(msg);
    }
    stompMessage.setContentLength(actualPayloadLength);

    /* [content-type] */
    MimeType contentType = getByteMsgHeaders().getContentType();
    // Without a content-type header, the message is marked text/plain in the STOMP default
    // charset.
    if (contentType == null)
      contentType = new MimeType(MimeType.valueOf("text/plain"), StompUtils.STOMP_DEFAULT_CHARSET);
    stompMessage.setContentType(contentType);

    return getStompMessage();
  }

  protected T createMessage() {
    try {
      // Needs a public no-argument constructor on the message class; any reflection failure is
      // rethrown as StompException naming both classes.
      Constructor<T> constructor = stompMessageClass.getConstructor();
      return constructor.newInstance();
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
        | InvocationTargetException e) {
      throw new StompException("STOMP message decoder error (message type class ["
          + stompMessageClass.getSimpleName() + "], decoder class [" + getClass().getSimpleName()
          + "], exception [" + e.getClass().getSimpleName() + "]: " + e.getLocalizedMessage());
    }
  }

  protected StompCommand getCommand() {
    return StompHeaderAccessor.getCommand(getHeaders());
  }

  protected MessageHeaders getHeaders() {
    return byteMessage.getHeaders();
  }

  protected String getPasscode() {
    return StompHeaderAccessor.getPasscode(getHeaders());
  }

  @SuppressWarnings("unchecked")
  protected Map<String, List<String>> getNativeHeaders() {
    // Spring keeps the headers as they appear on the wire under the nativeHeaders key; the result
    // may be null, which decode checks.
    return (Map<String, List<String>>) getHeaders().get("nativeHeaders");
  }

  protected void throwStompDecoderException(String customMessage) {
    // Reads stompMessage, so it only works after the constructor has created the message.
    String message = String.format("STOMP [%s] message decoder: ", stompMessage.getMessageType().name());
    message += customMessage;
    throw new StompException(message);
  }
}
