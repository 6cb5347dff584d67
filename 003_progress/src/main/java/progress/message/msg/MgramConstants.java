package progress.message.msg;

/**
 * Constants of the mgram format shared by the format versions: the keys of the properties a
 * converter is initialized with, the transaction request subtypes, and the bits of the
 * category/list-type byte of an in-doubt resolution (IDR) entry.
 */
public final class MgramConstants
{
    /**
     * Holds constants only and is never instantiated.
     */
    private MgramConstants() {}

    // Keys of the Hashtable given to IMgramConverter.initializeConverter
    /** ClientSecurityContext of the connection */
    public static final String CLIENT_SECURITY_CONTEXT = "ClientSecurityContext";
    /** ISecureInputStream mgrams are read through */
    public static final String SECURE_INPUT_STREAM = "SecureInputStream";
    /** ISecureOutputStream mgrams are written through */
    public static final String SECURE_OUTPUT_STREAM = "SecureOutputStream";
    /** IMessageProtection used to protect outgoing mgrams */
    public static final String MESSAGE_PROTECTION = "MessageProtection";
    /** IMessageProtection used to decrypt incoming mgrams */
    public static final String DECRYPT_MESSAGE_PROTECTION = "DecryptMessageProtection";
    /** IMgramStatusListener told of each mgram's reading status */
    public static final String MGRAM_STATUS_LISTENER = "MgramStatusListener";
    /** Boolean: convert the time-to-expire to a time-to-live when writing */
    public static final String TTE_TTL_CONVERT = "TTETTLConvert";
    /** Boolean: read mgrams without decrypting them */
    public static final String IGNORE_SECURITY = "IgnoreSecurity";
    /** Boolean: payloads may be kept encrypted */
    public static final String CAN_BE_ENCRYPTED = "CanBeEncrypted";

    // Transaction request subtypes (4 bits of the request's flags); an unlisted value is a commit
    public static final short TX_REQUEST_COMMIT_SUBTYPE = 0;
    /**
     * Subtypes fit in 4 bits, so any new value must stay below 16. A value that is not listed is
     * read as a commit.
     */
    public static final short TX_REQUEST_ABORT_SUBTYPE = 1;
    public static final short TX_REQUEST_BEGIN_SUBTYPE = 2;
    public static final short TX_REQUEST_COMMIT_NO_DUP_SUBTYPE = 3;
    public static final short TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE = 4;
    public static final short TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE = 5;
    public static final short TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE = 6;

    // Category/list-type byte of an IDR entry
    /** bit of the category: point-to-point or publish/subscribe */
    public static final byte MASK_CATEGORY = 0x01;
    /**
     * Test with (b & MASK_CATEGORY) == MASK_PTP_VAL; pub/sub is the bit cleared.
     */
    public static final byte MASK_PUBSUB_VAL = 0x00;
    public static final byte MASK_PTP_VAL = 0x01;
    /** bit of the list type: delivered-not-redelivered (DNR) or unacknowledged (UGA) */
    public static final byte MASK_LIST_TYPE = 0x02;
    /**
     * For example, a PTP DNR entry has the byte 0x03 and a pub/sub UGA entry has 0x00. Both bits
     * are independent, so combine them with OR.
     */
    public static final byte MASK_UGA_VAL = 0x00;
    public static final byte MASK_DNR_VAL = 0x02;
}
