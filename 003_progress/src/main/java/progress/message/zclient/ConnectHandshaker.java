package progress.message.zclient;

import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;

/**
 * The connect handshake between a client and a broker, carried in connect
 * mgrams (type 1) whose first body byte is the subtype:
 * <pre>
 *  1 client hello        2 broker hello         3 client id (uid, appid)
 *  4 security disabled   5 challenge            6 response (master secret)
 *  7 connect success     8 challenge answer     9 redirect (load balancing)
 * 10 password request   11 password            12 master secret (SPI)
 * 13 password error
 * </pre>
 * With security on the broker sends a random challenge encrypted (DES)
 * with the password key (bytes 6..13 of the user's test pattern); the
 * client answers with the challenge decrypted and encrypted again under
 * its own reading of the key, proving it knows the password; the broker
 * then sends the master secret and its hash encrypted with the same key.
 * State 5 is done on both sides.
 */
public class ConnectHandshaker extends DebugObject
{
    /** length of a 20 byte hash padded to whole DES blocks */
    protected static final int PADDED_HASH_LENGTH = 24;

    /** length of the challenge */
    protected static final int CHALLENGE_LENGTH = 16;

    /** the state that ends the handshake */
    protected static final int DONE = 5;

    /** counter of temporary application ids given out by the broker */
    protected static long s_tmpAppIdCnt = 0;

    protected final BaseConnection m_connection;
    protected Sender m_sender;
    protected int m_state = 0;
    protected boolean m_client = true;
    protected boolean m_active = false;
    protected boolean m_securityEnabled = false;
    protected boolean m_authenticated = false;

    protected String m_uid;
    protected String m_appid;
    protected IUser m_iuser;
    protected ProgressPasswordUser m_user;

    /** DES key made from the password */
    protected byte[] m_pwKey;
    /** the challenge sent by the broker */
    protected byte[] m_challenge;
    protected byte[] m_masterSecret;
    protected byte[] m_responseData;
    protected byte[] m_transformedPassword;

    protected X509Certificate m_cert;
    protected X509Certificate m_peerCert;
    protected java.security.cert.X509Certificate[] m_peerCertChain;

    protected byte m_incomingClientVer = 32;
    protected BrokerConnectParms m_brokerParameters;
    protected ClientConnectParms m_clientParameters;
    protected String m_clientData;
    protected ExtendedClientData m_extendedClientData;
    protected boolean m_loadBalancingRequested;
    protected boolean m_faultToleranceRequested;
    protected boolean m_resumedJMSConnection;
    protected String m_newBrokerURL;
    protected IPluggableCipherSuite m_brokerCipherSuite;

    public ConnectHandshaker(BaseConnection connection)
    {
        super("ConnectHandshaker");
        m_connection = connection;
    }

    public boolean isDone()
    {
        // DONE is 5, the state both sides reach when the handshake succeeds.
        return m_state == DONE;
    }

    /** @return true if the mgram's subtype is the one given */
    protected static boolean compareSubtype(IMgram m, byte subtype) throws EMgramFormatError
    {
        // The body must hold at least the subtype byte, so an empty body is a format error rather
        // than an index exception.
        if (m.getBodyLength() < 1)
            throw new EMgramFormatError(prAccessor.getString("STR009"));
        return m.getRawBody()[0] == subtype;
    }

    protected static void verifySubtype(IMgram m, byte subtype) throws EUnexpectedMgram, EMgramFormatError
    {
        if (!compareSubtype(m, subtype))
            throw new EUnexpectedMgram(m);
    }

    protected static int computePad(int length)
    {
        // Bytes needed to reach a whole 8-byte DES block: 20 gives 4 (making PADDED_HASH_LENGTH
        // 24), and 16 gives 0.
        int rem = length % 8;
        return (rem == 0) ? 0 : 8 - rem;
    }

    protected static Object newInstance(String className) throws EInauthenticClient
    {
        try
        {
            // Any failure to load or construct the class, including a missing no-argument
            // constructor, is reported as an inauthentic client.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new EInauthenticClient(className + ": " + e);
        }
    }

    /** @return the SHA-1 digest of the parts, one after the other */
    protected static byte[] sha(byte[]... parts)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Null parts are skipped, so sha(x, null) equals sha(x).
            for (byte[] p : parts)
                if (p != null)
                    md.update(p);
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so its absence is treated as an assertion
            // failure.
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    /** @return the first length bytes of the hash of the master secret and the challenge */
    protected byte[] getHash(int length)
    {
        // A length of 20 or more returns the whole 20-byte digest without padding it to the
        // requested length.
        byte[] h = sha(m_masterSecret, m_challenge);
        if (length >= h.length)
            return h;
        byte[] r = new byte[length];
        System.arraycopy(h, 0, r, 0, length);
        return r;
    }

    protected final void DESEncrypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
        throws EInauthenticClient
    {
        // Encryption always uses the password key; decryption takes the key as an argument.
        des(1, m_pwKey, src, srcOffset, dest, destOffset, length);
    }

    protected final void DESDecrypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length, byte[] key)
        throws EInauthenticClient
    {
        des(2, key, src, srcOffset, dest, destOffset, length);
    }

    private static void des(int mode, byte[] key, byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
        throws EInauthenticClient
    {
        // Without a password key no DES work is possible, so the peer is treated as not
        // authenticated.
        if (key == null)
            throw new EInauthenticClient();
        // Each call creates a new cipher instance. Mode 1 encrypts and mode 2 decrypts. Callers
        // here pass 16 and 72 bytes, both whole DES blocks.
        IDES des = (IDES) newInstance("progress.message.crypto.DES");
        des.init(mode, key);
        des.doFinal(src, srcOffset, length, dest, destOffset);
    }

    protected static IMgram buildConnectMgram(byte[] payload)
    {
        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    /** @return the mgram telling the client that security is off */
    protected final IMgram buildSecDisabledMgram()
    {
        // The body is only subtype 4, with no further data.
        return buildConnectMgram(new byte[] { 4 });
    }

    /** @return the broker's challenge: a random value encrypted with the password key */
    protected final IMgram buildChallenge1() throws EInauthenticClient
    {
        // The clear challenge is kept so that state 3 can check the client's answer against it.
        m_challenge = new byte[CHALLENGE_LENGTH];
        ProgressSecureRandom.theSecureRandom().nextBytes(m_challenge);
        byte[] payload = new byte[CHALLENGE_LENGTH + 1];
        payload[0] = 5;
        DESEncrypt(m_challenge, 0, payload, 1, CHALLENGE_LENGTH);
        return buildConnectMgram(payload);
    }

    /**
     * Handles the connect mgrams the broker and client sides share.
     */
    public void handleConnectMgram(IMgram m)
        throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram, EMgramFormatError, EInvalidCipherSuiteException
    {
        // Only the broker side is handled here, so a client never expects to get here.
        if (m_client)
            throw new EUnexpectedMgram(m);
        // broker side
        switch (m_state)
        {
            case 3: // the client's answer to the challenge
            {
                verifySubtype(m, (byte) 8);
                // The body must be the subtype plus exactly 16 bytes.
                if (m.getBodyLength() - 1 != CHALLENGE_LENGTH)
                    throw new EMgramFormatError(prAccessor.getString("STR016"));
                byte[] answer = new byte[CHALLENGE_LENGTH];
                DESDecrypt(m.getRawBody(), 1, answer, 0, CHALLENGE_LENGTH, m_pwKey);
                // After decryption, each answer byte must be the bitwise complement of the
                // matching challenge byte. A single mismatch rejects the client.
                for (int i = 0; i < CHALLENGE_LENGTH; i++)
                    if (answer[i] != (byte) ~m_challenge[i])
                        throw new EInauthenticClient();
                m_masterSecret = new byte[48];
                ProgressSecureRandom.theSecureRandom().nextBytes(m_masterSecret);
                // The response is 48 bytes of secret, 20 bytes of hash and 4 zero bytes, 72 bytes
                // in all and a whole number of DES blocks. The payload is 73 bytes with subtype 6.
                m_responseData = new byte[48 + PADDED_HASH_LENGTH];
                System.arraycopy(m_masterSecret, 0, m_responseData, 0, 48);
                // The hash covers the master secret followed by the challenge.
                byte[] hash = getHash(20);
                System.arraycopy(hash, 0, m_responseData, 48, hash.length);
                byte[] payload = new byte[m_responseData.length + 1];
                payload[0] = 6;
                DESEncrypt(m_responseData, 0, payload, 1, m_responseData.length);
                m_sender.send(buildConnectMgram(payload));
                // The state moves to DONE only after the send, so if the send throws the state
                // stays at 3.
                m_state = DONE;
                break;
            }
            // Once the handshake is done, any further connect mgram is rejected.
            case 8:
                throw new EInauthenticClient();
            default:
                throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR007"),
                    new Object[] { String.valueOf(m_state) }));
        }
    }
}
