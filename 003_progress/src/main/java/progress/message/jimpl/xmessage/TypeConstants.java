/*
 * Holds string constants: the MIME type strings for each message kind and the name of the header
 * field that records the character set used to encode string part content.
 */
package progress.message.jimpl.xmessage;

/**
 * Holds MIME type values and header field names used for messages.
 */
public final class TypeConstants
{

    public static final String BASE_MESSAGE_TYPE =
        "application/x-sonicmq-message";

    public static final String BYTES_MESSAGE_TYPE =
        "application/x-sonicmq-bytesmessage";
    public static final String MAP_MESSAGE_TYPE =
        "application/x-sonicmq-mapmessage";
    public static final String MULTIPART_MESSAGE_TYPE =
        "application/x-sonicmq-multipartmessage";
    public static final String OBJECT_MESSAGE_TYPE =
        "application/x-sonicmq-objectmessage";
    public static final String STREAM_MESSAGE_TYPE =
        "application/x-sonicmq-streammessage";
    public static final String TEXT_MESSAGE_TYPE =
        "application/x-sonicmq-textmessage";
    public static final String XML_MESSAGE_TYPE =
        "application/x-sonicmq-xmlmessage";
    /**
     * Both encoding and decoding of string part content read this field; when it is absent, those
     * paths fall back to a default charset.
     */
    public static final String HEADER_STRING_TYPE_CHARSET =
        "x-sonicmq-text-charset";

}
