/*
 * Expands a secret and two nonces into one key block and slices it into a digest key, a session
 * key and an IV. init stores the two nonces joined as the seed and a copy of the secret, and
 * discards any earlier block. The first getter runs PRF, which XORs an MD5-based stream and a
 * SHA-based stream computed over two halves of the secret. Later getters reuse the cached block,
 * and the static getIV runs the whole sequence with fixed nonces.
 */
package progress.message.crypto;

import java.util.Random;

/**
 * Derives key material from a secret and two nonces.
 */
public class KeyGen 
{
    //////////////////////////////////////////////////////////////////////////////
    // Global stuff
    //////////////////////////////////////////////////////////////////////////////

    //
    // Key Sizes - all are in bytes
    //
    private int m_sessionKeySize = 0;
    /**
     * Sizes are set by init only when no transformation is given; otherwise they keep their
     * current values, which are zero on a new instance.
     */
    private int m_digestKeySize = 0;
    private int m_ivSize = 0;

    /**
     * Stays null until the first getter runs; its layout is the digest key, then the session key,
     * then the IV.
     */
    private byte[] m_keyBlock = null;
    private byte[] m_masterSecret = null;
    /**
     * Holds the active nonce followed by the passive nonce, and PRF prefixes it with the label.
     */
    private byte[] m_seed = null;

    //
    // SHA & MD5 objects required so we can implement the key generation
    // algorithm.
    //
    private SHA m_sha = new SHA();
    /**
     * One SHA object and one MD5 object are reused by every HMAC call on this instance.
     */
    private MD5 m_md5 = new MD5();

    // Fixed nonces used by getIV(byte[])
    private static byte[] s_activeNonce =
        new String("active nonce").getBytes();
    private static byte[] s_passiveNonce =
        new String("passive nonce").getBytes();

    /**
     * With an 8-byte key all three sizes become 8, so a 24-byte block is built and bytes 16 to 23
     * are returned.
     */
    public static byte[] getIV(byte[] keyMaterial) 
    {
        KeyGen kg = new KeyGen();
        kg.init(null, KeyGen.s_activeNonce, KeyGen.s_passiveNonce, keyMaterial);

        return kg.getIV();
    }

    public KeyGen() { }

    public void init(String transformation, byte[] activeNonce, byte[] passiveNonce, byte[] preMasterSecret) 
    {
        // Clearing the cached block makes the next getter rebuild it from the new inputs.
        m_keyBlock = null;

        //
        // key material sizes default to the secret length when no
        // transformation is given
        //
        if (transformation == null) 
        {
            m_sessionKeySize = preMasterSecret.length;
            m_digestKeySize = preMasterSecret.length;
            m_ivSize = preMasterSecret.length;
        }
        //
        // keyMaterialSize = (digest key size) + (session key size) +
        // (iv size)
        //
        //
        // seed is a concatenation between the two nonces (nonce1 and nonce2)
        //
        m_seed = new byte[activeNonce.length + passiveNonce.length];

        // The active nonce comes first; swapping the nonces changes the seed and therefore every
        // derived key.
        System.arraycopy(activeNonce, 0, m_seed, 0, activeNonce.length);
        System.arraycopy(passiveNonce, 0, m_seed, activeNonce.length, passiveNonce.length);

        //
        // copy the master secret
        //
        m_masterSecret = new byte [preMasterSecret.length];

        // Copying the secret means later changes to the caller's array do not alter the derived
        // keys.
        System.arraycopy(preMasterSecret, 0, m_masterSecret, 0, preMasterSecret.length);
    }

    public byte[] getDigestKey() 
    {
        generateKeyBlockCheckingNull();

        byte[] digestKey = new byte[m_digestKeySize];

        // The digest key is the first m_digestKeySize bytes of the block.
        System.arraycopy(m_keyBlock, 0, digestKey, 0, m_digestKeySize);

        return digestKey;
    }

    public byte[] getSessionKey() 
    {
        generateKeyBlockCheckingNull();

        byte[] sessionKey = new byte[m_sessionKeySize];

        // The session key starts right after the digest key.
        System.arraycopy(m_keyBlock, m_digestKeySize, sessionKey, 0, m_sessionKeySize);

        return sessionKey;
    }

    public byte[] getIV() 
    {
        generateKeyBlockCheckingNull();

        byte[] IV = new byte[m_ivSize];

        // The IV is the last slice, after both keys, so the block must be the sum of all three
        // sizes long.
        System.arraycopy(m_keyBlock, m_digestKeySize + m_sessionKeySize, IV, 0, m_ivSize);

        return IV;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private stuff
    //////////////////////////////////////////////////////////////////////////////

    private void generateKeyBlockCheckingNull() 
    {
        if (m_keyBlock == null)
        {
            generateKeyBlock();
        }
    }

    private void generateKeyBlock() 
    {
        // The requested length is the sum of the three sizes, so every slice taken by the getters
        // fits inside the block.
        m_keyBlock = PRF(m_masterSecret, "key expansion", m_seed, m_sessionKeySize + m_digestKeySize + m_ivSize);
    }

    /**
     * Selector values for HMAC and p_hash; in HMAC any value other than HASH_SHA selects MD5.
     */
    private static int HASH_SHA = 0;
    private static int HASH_MD5 = 1;

    private byte[] HMAC(byte[] secret, byte[] seed, int hash) 
    {
        MessageDigest md;
        if (hash == HASH_SHA)
        {
            md = m_sha;
        }
        else
        {
            md = m_md5;
        }

        // First pass hashes the secret followed by the seed.
        md.add(secret, 0, secret.length);
        md.add(seed, 0, seed.length);

        byte[] tmp = md.digest();

        // Second pass hashes the secret followed by the first digest, and that second digest is
        // the result.
        md.add(secret, 0, secret.length);
        md.add(tmp, 0, tmp.length);

        return md.digest();
    }

    private byte[] HMAC_SHA(byte[] secret, byte[] seed) 
    {
        return HMAC(secret, seed, HASH_SHA);
    }

    private byte[] HMAC_MD5(byte[] secret, byte[] seed) 
    {
        return HMAC(secret, seed, HASH_MD5);
    }

    private byte[] p_hash(byte[] secret, byte[] seed, int size, int hash) 
    {
        // hashLen is taken as 20 for SHA and 16 for MD5, sizing newSeed to hold one A value
        // followed by the seed.
        int hashLen = (hash == HASH_SHA ? 20 : 16);
        byte[] bytesNeeded = new byte[size];
        byte[] newSeed = new byte[hashLen + seed.length];
        byte[] A = seed;
        byte[] next;
        int count = 0;

        // Each pass advances A by hashing the previous A, then emits the hash of A joined with the
        // seed; for size 24 with SHA this takes two passes, copying 20 bytes and then 4.
        while (count < size) 
        {
            // Compute A(i)
            A = hash == HASH_SHA ? HMAC_SHA(secret, A) : HMAC_MD5(secret, A);
            // concatenate A(i) and seed and compute next block
            System.arraycopy(A, 0, newSeed, 0, A.length);
            System.arraycopy(seed, 0, newSeed, A.length, seed.length);
            next = (hash == HASH_SHA ? HMAC_SHA(secret, newSeed) : HMAC_MD5(secret, newSeed));
            // The last block is cut to the bytes still needed, so the result is exactly size bytes
            // long.
            System.arraycopy(next, 0, bytesNeeded, count, Math.min(next.length, size - count));
            // count may pass size on the final pass, for example reaching 40 for size 24, which
            // simply ends the loop.
            count += next.length;
        }

        return bytesNeeded;
    }

    private byte[] p_SHA(byte[] secret, byte[] seed, int size)
    {
        return p_hash(secret, seed, size, HASH_SHA);
    }

    private byte[] p_MD5(byte[] secret, byte[] seed, int size)
    {
        return p_hash(secret, seed, size, HASH_MD5);
    }

    public byte[] PRF(byte[] secret, String label, byte[] seed, int size) 
    {
        // For an 8-byte secret each half is 4 bytes (0 to 3 and 4 to 7); for 7 bytes both halves
        // are 4 bytes and share byte 3.
        int odd = secret.length % 2;
        int len = secret.length / 2 + odd;

        // Split the secret into two halves
        byte[] s1 = new byte[len];
        byte[] s2 = new byte[len];

        System.arraycopy(secret, 0, s1, 0, s1.length);

        // the middle byte is shared by s1 and s2 if there is an odd number of
        // bytes in the secret
        if (odd == 0)
            System.arraycopy(secret, len, s2, 0, s2.length);
        else
            System.arraycopy(secret, len - 1, s2, 0, s2.length);

        // Concatenate the label and seed to create a new seed
        byte[] label_bytes = label.getBytes();
        // The label bytes come before the seed, so the label separates this use of the secret from
        // any other.
        byte[] newSeed = new byte[label_bytes.length + seed.length];
        System.arraycopy(label_bytes, 0, newSeed, 0, label_bytes.length);
        System.arraycopy(seed, 0, newSeed, label_bytes.length, seed.length);

        // Compute P_SHA and P_MD5 for the two secrets and the new seed
        byte[] b1 = p_MD5(s1, newSeed, size);
        // Both streams are exactly size bytes long, so the XOR below covers every output byte.
        byte[] b2 = p_SHA(s2, newSeed, size);

        // Compute the XOR of the output of the two hash functions computed above
        byte[] result = new byte[size];
        // Each result byte is the MD5 stream byte XORed with the SHA stream byte at the same
        // position.
        for (int i = 0; i < size; i++)
            result[i] = (byte)(b1[i] ^ b2[i]);

        return result;
    }


    /**
     * Derives IVs for one million random 8-byte keys, stops at the first IV equal to its key, and
     * otherwise prints the elapsed milliseconds.
     */
    public static void main(String[] argv) 
    {
        Random random = new Random();
        byte[] key = new byte[8];

        long startTime = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) 
        {
            random.nextBytes(key);
            byte[] iv = getIV(key);

            try 
            {
                boolean same = true;
                for (int j = 0; j < key.length; j++) 
                {
                    // Only the first key.length bytes are compared, since the IV size equals the
                    // key length when no transformation is given.
                    if (key[j] != iv[j])
                    {
                        same = false;
                        break;
                    }
                }
                if (same)
                {
                    System.out.println("FAILED on "+ i + "th iteration");

                    return;
                }
            }
            catch (IndexOutOfBoundsException e) 
            {
                e.printStackTrace();
                System.out.println("FAILED on " + i + "th iteration");
                return;
            }
        }

        System.out.println("SUCCEEDED, elapse time for 1000,000 iterations = "
            + (System.currentTimeMillis() - startTime));
    }
}
