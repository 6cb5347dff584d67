package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import progress.message.client.Credentials;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;

/**
 * Client side of the connect handshake (see ConnectHandshaker).
 */
public class ClientConnectHandshaker extends ConnectHandshaker
{
    /** state after the client id was sent */
    private static final int WAIT_BROKER = 10;

    /**
     * Assigned in the constructor alongside the superclass's field, so the client-specific
     * Connection methods (principal, application id) stay reachable without casts.
     */
    private final Connection m_clientConnection;
    private boolean m_authenticationSPIEnabled;
    private BrokerConnectParms m_brokerConnectParms;
    private byte[] m_cipherSuiteInfo;

    /** bits of the session key the broker uses */
    public int m_keyBits;

    public ClientConnectHandshaker(Connection connection)
    {
        super(connection);
        m_clientConnection = connection;
        m_client = true;
    }

    /**
     * Builds the client hello.
     *
     * @param cpref            client data (preferences), sent when not null
     * @param jmsClientID      with connectID and localClientHost: the extended client data (load balancing)
     * @param cparms           the client's connect parameters, sent when not null
     */
    public static IMgram buildClientHello(byte sessionVer, boolean ft, boolean lb, boolean resumed,
                                          String cpref, String jmsClientID, String connectID,
                                          String localClientHost, ClientConnectParms cparms)
    {
        // Body layout: subtype 1, session version, a flags short, then each optional field in flag
        // order (preferences, connect parms, extended data). Example: lb and ft with preferences
        // and nothing else give flags 0x0B.
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(1);
            dos.writeByte(sessionVer);
            // Extended data goes only with load balancing and when at least one of its three
            // values is set.
            boolean extended = lb && (jmsClientID != null || connectID != null || localClientHost != null);
            short flags = 0;
            if (lb) flags |= 0x01;
            if (ft) flags |= 0x02;
            if (resumed) flags |= 0x04;
            if (cpref != null) flags |= 0x08;
            if (cparms != null) flags |= 0x10;
            if (extended) flags |= 0x20;
            dos.writeShort(flags);
            if (cpref != null)
                dos.writeUTF(cpref);
            if (cparms != null)
            {
                // cparms writes to bos directly, past dos, so what dos wrote must be in bos first
                // to keep the field order.
                dos.flush();
                cparms.serialize(bos);
            }
            if (extended)
                new ExtendedClientData(jmsClientID, connectID, localClientHost).serialize(dos);
            dos.flush();
            return buildConnectMgram(bos.toByteArray());
        }
        catch (IOException e)
        {
            // Writing into a ByteArrayOutputStream is not expected to fail, so a failure is
            // treated as an assertion.
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    /** Builds the hello of a client that sends no flags. */
    public static IMgram buildClientHello(byte sessionVer)
    {
        // Two bytes only: the flags short of the long form is left out entirely.
        return buildConnectMgram(new byte[] { 1, sessionVer });
    }

    public void setAuthenticationSPIEnabled(boolean enabled)
    {
        m_authenticationSPIEnabled = enabled;
    }

    /** Starts the handshake: sends the client id (uid and appid). */
    public void connectClient(boolean client, boolean active)
    {
        m_client = client;
        m_active = active;
        m_sender = m_clientConnection.getSender();
        Principal p = m_clientConnection.getPrincipal();
        // A connection without a principal identifies with an empty uid.
        m_uid = (p == null) ? "" : p.getName();
        m_appid = m_clientConnection.getApplicationId();
        if (p instanceof Credentials)
        {
            String pw = ((Credentials) p).getPassword();
            // The DES password key is bytes 6 to 13 of the test pattern, so the pattern must be at
            // least 14 bytes long. Without Credentials m_pwKey stays null and a later challenge
            // fails.
            byte[] pattern = ProgressPasswordUser.computeTestPattern(pw);
            m_pwKey = new byte[8];
            System.arraycopy(pattern, 6, m_pwKey, 0, 8);
        }
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(3);
            dos.writeUTF(m_uid);
            dos.writeUTF(m_appid);
            dos.flush();
            // Set before sending, so the state is already WAIT_BROKER when the broker's answer is
            // handled.
            m_state = WAIT_BROKER;
            m_sender.send(buildConnectMgram(bos.toByteArray()));
        }
        catch (IOException e)
        {
            throw new progress.message.util.EAssertFailure(e);
        }
    }

    public void handleConnectMgram(IMgram m)
        throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram, EMgramFormatError, EInvalidCipherSuiteException
    {
        byte[] body = m.getRawBody();
        // Every subtype needs at least its first byte.
        if (m.getBodyLength() < 1)
            throw new EMgramFormatError(prAccessor.getString("STR009"));
        switch (body[0])
        {
            case 9: // load balancing answer
                // A body of just the subtype byte leaves no URL (null). The handshake state is not
                // changed here.
                m_newBrokerURL = null;
                if (m.getBodyLength() > 1)
                {
                    try
                    {
                        m_newBrokerURL = new DataInputStream(new ByteArrayInputStream(body, 1, m.getBodyLength() - 1)).readUTF();
                    }
                    catch (IOException e)
                    {
                        throw new EMgramFormatError(e.toString());
                    }
                }
                return;
            case 4: // security off
                // Security off: the handshake ends without a master secret, so
                // getClientSideCipherSuiteInfo returns null.
                m_state = DONE;
                return;
            case 5: // challenge
            {
                // Needs the password key from connectClient and a body of exactly one subtype byte
                // plus the challenge.
                if (m_pwKey == null || m.getBodyLength() - 1 != CHALLENGE_LENGTH)
                    throw new EInauthenticClient();
                m_challenge = new byte[CHALLENGE_LENGTH];
                DESDecrypt(body, 1, m_challenge, 0, CHALLENGE_LENGTH, m_pwKey);
                byte[] answer = new byte[CHALLENGE_LENGTH];
                // The answer is the bitwise complement of the decrypted challenge, sent back
                // encrypted as subtype 8.
                for (int i = 0; i < CHALLENGE_LENGTH; i++)
                    answer[i] = (byte) ~m_challenge[i];
                byte[] payload = new byte[CHALLENGE_LENGTH + 1];
                payload[0] = 8;
                DESEncrypt(answer, 0, payload, 1, CHALLENGE_LENGTH);
                m_sender.send(buildConnectMgram(payload));
                return;
            }
            case 6: // master secret, encrypted with the password key
            {
                int len = m.getBodyLength() - 1;
                // m_challenge is only set by the challenge step, so a master secret arriving
                // without that step is rejected.
                if (len != 48 + PADDED_HASH_LENGTH || m_challenge == null)
                    throw new EInauthenticBroker(prAccessor.getString("STR013"));
                m_responseData = new byte[len];
                DESDecrypt(body, 1, m_responseData, 0, len, m_pwKey);
                m_masterSecret = new byte[48];
                System.arraycopy(m_responseData, 0, m_masterSecret, 0, 48);
                // The 20 bytes after the 48-byte secret must equal getHash(20), or the broker is
                // not authentic.
                byte[] hash = getHash(20);
                for (int i = 0; i < hash.length; i++)
                    if (hash[i] != m_responseData[48 + i])
                        throw new EInauthenticBroker();
                m_keyBits = SessionConfig.getKeyBits();
                m_state = DONE;
                return;
            }
            case 10: // the broker asks for the password (authentication SPI)
                sendPassword();
                return;
            case 12: // master secret, encrypted with the transformed password
            {
                if (m_transformedPassword == null)
                    throw new EInauthenticBroker();
                // The key is the transformed password zero-padded to the length computePad asks
                // for.
                byte[] key = new byte[m_transformedPassword.length + computePad(m_transformedPassword.length)];
                System.arraycopy(m_transformedPassword, 0, key, 0, m_transformedPassword.length);
                int len = m.getBodyLength() - 1;
                // Unlike subtype 6, longer bodies are allowed: bytes after the padded hash are the
                // cipher suite info.
                if (len < 48 + PADDED_HASH_LENGTH)
                    throw new EInauthenticBroker(prAccessor.getString("STR013"));
                m_responseData = new byte[len];
                DESDecrypt(body, 1, m_responseData, 0, len, key);
                m_masterSecret = new byte[48];
                System.arraycopy(m_responseData, 0, m_masterSecret, 0, 48);
                byte[] hash = sha(m_masterSecret, key);
                // Only the first 20 bytes of the padded hash slot are compared.
                for (int i = 0; i < 20; i++)
                    if (hash[i] != m_responseData[48 + i])
                        throw new EInauthenticBroker();
                int rest = len - 48 - PADDED_HASH_LENGTH;
                if (rest > 0)
                {
                    m_cipherSuiteInfo = new byte[rest];
                    System.arraycopy(m_responseData, 48 + PADDED_HASH_LENGTH, m_cipherSuiteInfo, 0, rest);
                }
                m_keyBits = SessionConfig.getKeyBits();
                m_state = DONE;
                return;
            }
            default:
                throw new EUnexpectedMgram(m);
        }
    }

    private void sendPassword() throws EInauthenticClient
    {
        Principal p = m_clientConnection.getPrincipal();
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Without a password the broker is told why (subtype 13) before the client fails.
            if (!(p instanceof Credentials) || ((Credentials) p).getPassword() == null)
            {
                dos.writeByte(13);
                dos.writeUTF(prAccessor.getString("STR121"));
                dos.flush();
                m_sender.send(buildConnectMgram(bos.toByteArray()));
                throw new EInauthenticClient();
            }
            String pw = ((Credentials) p).getPassword();
            byte[] pwBytes = pw.getBytes(StandardCharsets.UTF_8);
            byte[] hash = ProgressPasswordUser.computeTestPattern(pw);
            // 20 bytes of test pattern, then the password in UTF-8. Example: "abc" gives 23 bytes,
            // a 28-byte body with the subtype and the int length.
            m_transformedPassword = new byte[20 + pwBytes.length];
            System.arraycopy(hash, 0, m_transformedPassword, 0, 20);
            System.arraycopy(pwBytes, 0, m_transformedPassword, 20, pwBytes.length);
            dos.writeByte(11);
            dos.writeInt(m_transformedPassword.length);
            dos.write(m_transformedPassword);
            dos.flush();
            m_sender.send(buildConnectMgram(bos.toByteArray()));
        }
        catch (IOException e)
        {
            throw new EInauthenticClient(e.toString());
        }
    }

    /**
     * @return the client side of the cipher suite the broker named (the
     *         built-in suite when the broker named none)
     */
    public IPluggableCipherSuite getClientSideCipherSuiteInfo() throws EInvalidCipherSuiteException
    {
        if (m_masterSecret == null)
            return null;
        try
        {
            // No extra bytes after the hash in subtype 12, or a subtype 6 handshake, means the
            // built-in suite.
            if (m_cipherSuiteInfo == null)
                return com.bradetec.security.pcs.SonicCipherSuite.getInstance();
            return AbstractCipherSuite.getCipherSuiteInstance(CipherSuiteInfo.readBytes(m_cipherSuiteInfo));
        }
        catch (IOException e)
        {
            throw new EInvalidCipherSuiteException(e.toString(), e);
        }
    }

    /** @return true if the mgram is the broker's connect success (subtype 7) */
    public static boolean isConnectSuccessMgram(IMgram m)
    {
        // An empty body is not a success and is not indexed.
        return m.getBodyLength() > 0 && m.getRawBody()[0] == 7;
    }

    /** Reads the broker's connect success. */
    public ConnectData decodeSuccessMgram(IMgram m, byte brokerSessionVer) throws EMgramFormatError
    {
        try
        {
            // The body starts after the subtype byte: key bits as an int, the connect data, then
            // optional broker parms.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getRawBody(), 1, m.getBodyLength() - 1));
            int keyBits = in.readInt();
            m_keyBits = keyBits;
            ConnectData cd = ConnectData.readFromStream(in, (short) -1);
            // The decoded context gets this connection's principal, replacing whatever it was read
            // with.
            cd.getSecurityContext().setPrincipal(m_clientConnection.getPrincipal());
            // Brokers below session version 27 send no parms, and a newer broker may also leave
            // them out.
            if (brokerSessionVer >= 27 && in.available() > 0)
                m_brokerConnectParms = BrokerConnectParms.unserialize((java.io.DataInput) in);
            return cd;
        }
        catch (IOException e)
        {
            throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), new Object[] { e.toString() }));
        }
    }

    public BrokerConnectParms getBrokerConnectParms()
    {
        return m_brokerConnectParms;
    }
}
