package progress.message.zclient;

import java.nio.charset.StandardCharsets;

/**
 * Values of the security handshakes that both ends hold.
 */
public class SecurityConfig
{
    /**
     * Added to the nonce before hashing when a routing connection proves it
     * knows the routing node's password: the peer hashes the decrypted
     * nonce with these bytes, encrypts the hash with the password key and
     * sends it back; the other end compares it with its own hash.
     */
    public static final byte[] KNOWN_SECRET = "progress.message.routing.convert".getBytes(StandardCharsets.US_ASCII);
}
