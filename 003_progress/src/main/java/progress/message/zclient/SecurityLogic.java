package progress.message.zclient;

/**
 * The security attribute byte of a message: how it is protected on its way
 * (its "private" attributes) and the quality of protection it was sent
 * with (its "public" attribute: 0 none, 1 integrity, 2 privacy).
 * <p>
 * Bits of the byte:
 * <pre>
 *   0x01  query: the sender does not know the QOP of the subject and asks the broker
 *   0x02  digest with the session key
 *   0x04  encryption with the session key
 *   0x08  digest with a message key
 *   0x10  MAC of the header with a message key
 *   0x20  encryption with a message key
 *   0x40  (on the wire) the secure dynamic header is protected too
 * </pre>
 * The public QOP follows from the protection bits (encryption: privacy,
 * digest or MAC: integrity).
 * <p>
 * The stages a message passes: 1 client to broker, 2 broker to its
 * subscribers, 3 a reply to a request, 4 kept by the broker (queues, remote
 * nodes) and sent on later. The session key of the connection protects the
 * message in stages 1, 3 and 4; a message the broker delivers to its
 * subscribers gets its own message key (the broker digests and encrypts it
 * once for all of them, and only the key is sent under each session key).
 */
public class SecurityLogic
{
    public static final byte QUERY = 0x01;
    public static final byte SKEY_DIGEST = 0x02;
    public static final byte SKEY_ENCRYPTION = 0x04;
    public static final byte MKEY_DIGEST = 0x08;
    public static final byte MKEY_MAC_HEADER = 0x10;
    public static final byte MKEY_ENCRYPTION = 0x20;

    /**
     * QUERY and 0x40 are not protection bits, so a byte holding only those counts as unprotected.
     */
    private static final int PROTECTION_MASK = SKEY_DIGEST | SKEY_ENCRYPTION | MKEY_DIGEST | MKEY_MAC_HEADER | MKEY_ENCRYPTION;

    /** the public QOP values */
    public static final int QOP_NONE = 0;
    public static final int QOP_INTEGRITY = 1;
    public static final int QOP_PRIVACY = 2;

    /** the stages */
    public static final byte STAGE_CLIENT_SEND = 1;
    public static final byte STAGE_BROKER_DELIVER = 2;
    public static final byte STAGE_REPLY = 3;
    public static final byte STAGE_BROKER_KEEP = 4;

    /**
     * @param stage  where the message is (1 to 4)
     * @param qop    the public QOP (0 none, 1 integrity, 2 privacy)
     * @return the attribute byte that protects a message with that QOP there
     */
    public static byte AttribsFromPublic(byte stage, byte qop) throws ESecurityInvalidLogistics
    {
        int attribs;
        switch (qop)
        {
            case QOP_NONE:
                // The stage is not checked for QOP none: any stage value gives 0.
                attribs = 0;
                break;
            case QOP_INTEGRITY:
                // Stage 2 uses the message key and the others the session key. Stage 1 gives 0x02,
                // stage 2 gives 0x08.
                attribs = onConnection(stage) ? SKEY_DIGEST : MKEY_DIGEST;
                break;
            case QOP_PRIVACY:
                // Privacy always adds a digest. Stage 1 gives 0x06, stage 2 gives 0x28.
                attribs = onConnection(stage) ? (SKEY_ENCRYPTION | SKEY_DIGEST) : (MKEY_ENCRYPTION | MKEY_DIGEST);
                break;
            default:
                throw new ESecurityInvalidLogistics("invalid QOP " + qop + " for stage " + stage);
        }
        return (byte) attribs;
    }

    /**
     * @param stage    where the message goes next (1 to 4)
     * @param attribs  the attribute byte it carried so far (a request's, for a reply)
     * @return the attribute byte that gives it the same protection there
     */
    public static byte AttribsFromPrivate(byte stage, byte attribs) throws ESecurityInvalidLogistics
    {
        // Only the QOP level carries over, so the key type follows the new stage. 0x06 at stage 2
        // becomes 0x28, and a MAC-only 0x10 at stage 3 becomes 0x02. QUERY and the MAC bit are not
        // kept.
        return AttribsFromPublic(stage, (byte) protectionOf(attribs));
    }

    private static boolean onConnection(byte stage) throws ESecurityInvalidLogistics
    {
        switch (stage)
        {
            case STAGE_CLIENT_SEND:
            case STAGE_REPLY:
            case STAGE_BROKER_KEEP:
                return true;
            case STAGE_BROKER_DELIVER:
                return false;
            default:
                throw new ESecurityInvalidLogistics("invalid security stage " + stage);
        }
    }

    /** @return the QOP the protection bits give (encryption: privacy, digest or MAC: integrity) */
    private static int protectionOf(byte attribs)
    {
        // Encryption is tested first, so 0x06 (digest and encryption) gives privacy.
        if ((attribs & (SKEY_ENCRYPTION | MKEY_ENCRYPTION)) != 0)
            return QOP_PRIVACY;
        if ((attribs & (SKEY_DIGEST | MKEY_DIGEST | MKEY_MAC_HEADER)) != 0)
            return QOP_INTEGRITY;
        return QOP_NONE;
    }

    /** @return the attributes of a message whose sender asks the broker for the QOP of its subject */
    public static byte getQueryAttribs()
    {
        return QUERY;
    }

    /** @return the public QOP the message was sent with */
    public static byte getPubAttr(byte attribs)
    {
        return (byte) protectionOf(attribs);
    }

    public static boolean isQuery(byte attribs)
    {
        return (attribs & QUERY) != 0;
    }

    /** @return true if the byte is a query and nothing else (no protection, no QOP) */
    public static boolean verifyQuery(byte attribs)
    {
        // Exact equality, so 0x03 passes isQuery but fails here.
        return attribs == QUERY;
    }

    public static boolean isNoProtection(byte attribs)
    {
        return (attribs & PROTECTION_MASK) == 0;
    }

    public static boolean isSKeyDigest(byte attribs)
    {
        return (attribs & SKEY_DIGEST) != 0;
    }

    public static boolean isSKeyEncryption(byte attribs)
    {
        return (attribs & SKEY_ENCRYPTION) != 0;
    }

    public static boolean isMKeyDigest(byte attribs)
    {
        return (attribs & MKEY_DIGEST) != 0;
    }

    public static boolean isMKeyMacHeader(byte attribs)
    {
        return (attribs & MKEY_MAC_HEADER) != 0;
    }

    public static boolean isMKeyEncryption(byte attribs)
    {
        return (attribs & MKEY_ENCRYPTION) != 0;
    }

    /** @return the attributes in words, for diagnostics */
    public static String debugStringPrivate(byte attribs)
    {
        StringBuffer sb = new StringBuffer();
        // The mask keeps a byte with the top bit set from printing as a sign-extended ffffff..
        // value.
        sb.append("0x").append(Integer.toHexString(attribs & 0xff)).append('[');
        sb.append(isQuery(attribs) ? "QUERY" : "NOQUERY");
        if (isSKeyDigest(attribs)) sb.append(",SKEY_DIGEST");
        if (isSKeyEncryption(attribs)) sb.append(",SKEY_ENCRYPTION");
        if (isMKeyDigest(attribs)) sb.append(",MKEY_DIGEST");
        if (isMKeyMacHeader(attribs)) sb.append(",MKEY_MAC_HEADER");
        if (isMKeyEncryption(attribs)) sb.append(",MKEY_ENCRYPTION");
        sb.append(",QOP=").append(getPubAttr(attribs)).append(']');
        return sb.toString();
    }

    public static void debugPrintPrivate(byte attribs)
    {
        SessionConfig.logln(debugStringPrivate(attribs));
    }
}
