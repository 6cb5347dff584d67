/*
 * Encrypts with DES, hashes with MD5 and builds a keyed two-pass MD5 MAC over single buffers or
 * over lists of buffer slices, and derives session and digest keys from a master secret.
 * Session-key ciphers are created once by init and reused, while master-key calls build a fresh
 * DES each time. List-based encryption drains a CryptoInfoLinkedList through a lazily created
 * MultipleByteArrayEncrypter that treats scattered slices as one stream and encrypts them in
 * place. The MD5 instance and a 16-byte scratch buffer are shared by digest, mac and verifyMac, so
 * those methods are synchronized.
 */
package progress.message.crypto;

import com.bradetec.util.debug.Debug;

import java.text.MessageFormat;
import java.util.Stack;

import javax.crypto.Cipher;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

public final class MessageProtection implements IMessageProtection {
    private static boolean DEBUG_ALL = false;
    private static boolean DEBUG_MAC = DEBUG_ALL || false;
    private static boolean DEBUG_MKEY_ENCRYPTION = DEBUG_ALL || false;
    private static boolean DEBUG_SKEY_ENCRYPTION = DEBUG_ALL || false;
    /**
     * Every use is inside a synchronized method, so feeds from concurrent calls never interleave
     * into one hash.
     */
    private final MessageDigest m_digest = new MD5();
    /**
     * Holds the inner hash while a MAC is built, and the freshly computed MAC while verifyMac
     * compares.
     */
    private final byte[] m_tempMacBuffer = new byte[MessageProtection.HASH_LENGTH];
    /**
     * Set only by init, so encryptWithSessionKey and decryptWithSessionKey need the matching init
     * call first or they hit a null cipher.
     */
    private DES m_encrypt = null;
    private DES m_decrypt = null;
    /**
     * Created on the first list-based call and reused afterwards; its init resets all per-call
     * state.
     */
    private MultipleByteArrayEncrypter m_mbae = null;
    public static final int HASH_LENGTH = 16;
    public static final int SECRET_KEY_LENGTH = 8;
    /**
     * Each pad is 48 bytes of one constant value (54 for pad 1, 92 for pad 2), fed into the inner
     * and outer hashes of the MAC.
     */
    private static final byte[] s_pad_1;
    private static final byte[] s_pad_2;
    public static final int BLOCK_SIZE = 8;

    public final boolean isSonicCipherSuite() {
        return true;
    }

    /**
     * Any mode other than ENCRYPT_MODE or DECRYPT_MODE throws EAssertFailure with the mode in the
     * message; calling again replaces the cipher for that direction.
     */
    public final void init(int operation, byte[] sessionKey) {
        if(operation == Cipher.ENCRYPT_MODE) {
            this.m_encrypt = new DES();
            this.m_encrypt.init(Cipher.ENCRYPT_MODE, sessionKey);
        } else if(operation == Cipher.DECRYPT_MODE) {
            this.m_decrypt = new DES();
            this.m_decrypt.init(Cipher.DECRYPT_MODE, sessionKey);
        } else {
            String messageFormat = prAccessor.getString("STR034");
            Object[] messageArguments = new Object[]{Integer.toString(operation)};
            throw new EAssertFailure(MessageFormat.format(messageFormat, messageArguments));
        }
    }

    public final int getSecretKeyLength() {
        return MessageProtection.SECRET_KEY_LENGTH;
    }

    /**
     * bits 0 yields 8 zero bytes, 56 copies the first 8 master-secret bytes, 40 copies them and
     * then masks, and any other value throws.
     */
    public final byte[] generateSessionKey(byte[] masterSecret, int bits) {
        byte[] sessionKey = new byte[MessageProtection.SECRET_KEY_LENGTH];
        switch(bits) {
            case 0:
                break;
            case 40:
            case 56:
                // masterSecret must hold at least 8 bytes here.
                System.arraycopy(masterSecret, 0, sessionKey, 0, MessageProtection.SECRET_KEY_LENGTH);
                if(bits == 56) {
                    break;
                }

                // 40-bit keys: mask every second byte to reduce the effective key strength
                for(int i = 0; i < MessageProtection.SECRET_KEY_LENGTH; i += 2) {
                    // For example, 0xFF at index 0 becomes 0x0E, while the odd indexes keep their
                    // copied values.
                    sessionKey[i] &= 0xE;
                }
                break;
            default:
                throw new EAssertFailure(prAccessor.getString("STR036"));
        }

        return sessionKey;
    }

    public final byte[] generateDigestKey(byte[] masterSecret) {
        byte[] digestKey = new byte[MessageProtection.SECRET_KEY_LENGTH];
        // Takes bytes 8 to 15, the slice right after the bytes used for the session key, so
        // masterSecret needs at least 16 bytes.
        System.arraycopy(masterSecret, MessageProtection.SECRET_KEY_LENGTH, digestKey, 0, MessageProtection.SECRET_KEY_LENGTH);
        return digestKey;
    }

    /**
     * A new DES per call means nothing is shared, which is why this method needs no
     * synchronization.
     */
    public final int encrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException {
        DES des = new DES();
        des.init(Cipher.ENCRYPT_MODE, key);
        return debugMKeyEncryptionInputOutput(des, input, inputLen, inputOffset, output, outputOffset);
    }

    public final byte[] encrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList) throws ESecurityGeneralException {
        debugMKeyEncryptionCryptoListSize(encInfoLinkedList);
        return this.multiByteArrayEncryptHelper(key, encInfoLinkedList, true);
    }

    /**
     * Synchronized because m_mbae keeps its partial-block state across the update calls of one
     * run.
     */
    private synchronized byte[] multiByteArrayEncryptHelper(byte[] key, CryptoInfoLinkedList encInfoLinkedList, boolean encrypt) {
        if(this.m_mbae == null) {
            this.m_mbae = new MultipleByteArrayEncrypter();
        }

        this.m_mbae.init(key, encrypt);
        int lastPad = 0;

        CryptoInfo info;
        // Consumes the list: each CryptoInfo is removed as it is processed, so the caller's list
        // ends empty.
        while((info = encInfoLinkedList.removeFirst()) != null) {
            this.m_mbae.update(info);
            // Only the pad of the last element matters; it tells finish how many bytes are missing
            // from the final block.
            lastPad = info.getPad();
        }

        // A pad of -1 on the last element is handled the same as no padding.
        if(lastPad == -1) {
            lastPad = 0;
        }

        // Returns the encrypted pad bytes, or null when the last block needed no pad.
        return this.m_mbae.finish(lastPad);
    }

    public synchronized int encryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        this.m_encrypt.doFinal(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    public int decrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException {
        DES des = new DES();
        des.init(Cipher.DECRYPT_MODE, key);
        return debugMKeyEncryptionInputOutput(des, input, inputLen, inputOffset, output, outputOffset);
    }

    /**
     * The return value is inputLen, the count handed to doFinal, not a count reported by the
     * cipher.
     */
    private static int debugMKeyEncryptionInputOutput(DES des, byte[] input, int inputLen, int inputOffset, byte[] output, int outputOffset) {
        des.doFinal(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    /**
     * Runs the same in-place pipeline in decrypt mode and ignores the returned pad bytes.
     */
    public final void decrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList) throws ESecurityGeneralException {
        debugMKeyEncryptionCryptoListSize(encInfoLinkedList);
        this.multiByteArrayEncryptHelper(key, encInfoLinkedList, false);
    }

    private static void debugMKeyEncryptionCryptoListSize(CryptoInfoLinkedList encInfoLinkedList) {
    }

    public final synchronized int decryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException {
        this.m_decrypt.doFinal(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    /**
     * Adds the padding DES.computePad reports for inputSize.
     */
    public final int getOutputSize(int inputSize) {
        int padding = DES.computePad(inputSize);
        return inputSize + padding;
    }

    /**
     * Always returns HASH_LENGTH (16), whatever outputLen was passed.
     */
    public synchronized int digest(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputLen) throws ESecurityGeneralException {
        this.m_digest.add(input, inputOffset, inputLen);
        this.m_digest.digest(output, outputOffset, outputLen);
        return MessageProtection.HASH_LENGTH;
    }

    /**
     * The inner pass hashes key, pad 1 and message; configMDigestBufferDetails then finishes the
     * outer pass into macBuffer.
     */
    public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength, byte[] messageBuffer, int messageOffset, int messageLength, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException {
        this.m_digest.add(keyBuffer, keyOffset, keyLength);
        this.m_digest.add(s_pad_1, 0, s_pad_1.length);
        this.m_digest.add(messageBuffer, messageOffset, messageLength);
        this.configMDigestBufferDetails(keyBuffer, keyLength, keyOffset, macBuffer, macLength, macOffset);
        return MessageProtection.HASH_LENGTH;
    }

    public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength, CryptoInfoLinkedList macLinkedList, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException {
        this.m_digest.add(keyBuffer, keyOffset, keyLength);
        this.m_digest.add(s_pad_1, 0, s_pad_1.length);

        CryptoInfo info;
        // Drains the list, hashing each slice in order as if the slices were one contiguous
        // message.
        while((info = macLinkedList.removeFirst()) != null) {
            this.m_digest.add(info.getBuffer(), info.getOffset(), info.getMessageLength());
        }

        this.configMDigestBufferDetails(keyBuffer, keyLength, keyOffset, macBuffer, macLength, macOffset);
        return MessageProtection.HASH_LENGTH;
    }

    private void debugTempMacBufferAndKey(byte[] keyBuffer, int keyLength, int keyOffset) {
        Debug.trace(Thread.currentThread() + ": m_tempMacBuffer=" + Hex.toString(this.m_tempMacBuffer, 0, MessageProtection.HASH_LENGTH));
        Debug.trace(Thread.currentThread() + ": key=" + Hex.toString(keyBuffer, keyOffset, keyLength));
    }

    // Outer hash of the MAC: hash(key + pad_2 + hash(key + pad_1 + message))
    private void configMDigestBufferDetails(byte[] keyBuffer, int keyLength, int keyOffset, byte[] macBuffer, int macLength, int macOffset) {
        // The inner result must land in m_tempMacBuffer before the key is fed again, because the
        // outer pass reads it back as its last input.
        this.m_digest.digest(this.m_tempMacBuffer, 0, MessageProtection.HASH_LENGTH);
        this.m_digest.add(keyBuffer, keyOffset, keyLength);
        this.m_digest.add(s_pad_2, 0, s_pad_2.length);
        this.m_digest.add(this.m_tempMacBuffer, 0, MessageProtection.HASH_LENGTH);
        this.m_digest.digest(macBuffer, macOffset, macLength);
    }

    public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength, byte[] messageBuffer, int messageOffset, int messageLength, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException {
        boolean retval = true;
        // Passing m_tempMacBuffer as the output works because the inner hash is fed to the digest
        // before the outer result overwrites it.
        this.mac(keyBuffer, keyOffset, keyLength, messageBuffer, messageOffset, messageLength, this.m_tempMacBuffer, 0, MessageProtection.HASH_LENGTH);
        return this.debugMacBufferDetails(macBuffer, macLength, macOffset, retval);
    }

    public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength, CryptoInfoLinkedList stack, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException {
        this.mac(keyBuffer, keyOffset, keyLength, stack, this.m_tempMacBuffer, 0, MessageProtection.HASH_LENGTH);
        boolean retval = true;
        return this.debugMacBufferDetails(macBuffer, macLength, macOffset, retval);
    }

    /**
     * Compares exactly HASH_LENGTH bytes starting at macOffset and stops at the first mismatch;
     * macBuffer needs at least macOffset + 16 bytes.
     */
    private boolean debugMacBufferDetails(byte[] macBuffer, int macLength, int macOffset, boolean retvalParam) {
        boolean retval = retvalParam;

        for(int i = 0; i < MessageProtection.HASH_LENGTH; ++i) {
            if(macBuffer[macOffset + i] != this.m_tempMacBuffer[i]) {
                retval = false;
                break;
            }
        }

        return retval;
    }

    public final int getHashSize() {
        return MessageProtection.HASH_LENGTH;
    }

    static {
        // Runs once at class load, before any mac call can read the pads.
        byte padsize = 48;
        s_pad_1 = new byte[padsize];
        s_pad_2 = new byte[padsize];

        for(int i = 0; i < padsize; ++i) {
            s_pad_1[i] = 54;
            s_pad_2[i] = 92;
        }

    }

    /**
     * Encrypts a sequence of buffers in place, carrying partial blocks over
     * from one buffer into the next.
     */
    final class MultipleByteArrayEncrypter {
        /**
         * The output size for one input byte, i.e. one padded block, used as the carry-over block
         * size.
         */
        private int m_remainderBufferSize = MessageProtection.this.getOutputSize(1);
        private byte[] m_remainderBuffer;
        private byte[] m_clearBuffer;
        private byte[] m_padBuffer;
        private int m_remainderOffset;
        private DES m_des;
        /**
         * Records each slice that placed bytes in the current carry-over block, so checkFinish can
         * copy the encrypted bytes back.
         */
        private Stack m_lastBuffers;

        MultipleByteArrayEncrypter() {
            this.m_remainderBuffer = new byte[this.m_remainderBufferSize];
            this.m_clearBuffer = new byte[this.m_remainderBufferSize];
            this.m_padBuffer = null;
            this.m_remainderOffset = 0;
            this.m_lastBuffers = new Stack();
        }

        /**
         * Discards any leftover partial block and pad so each run starts with an empty block.
         */
        public void init(byte[] key, boolean encrypt) {
            this.m_padBuffer = null;
            this.m_remainderOffset = 0;
            this.m_des = new DES();
            if(encrypt) {
                this.m_des.init(Cipher.ENCRYPT_MODE, key);
            } else {
                this.m_des.init(Cipher.DECRYPT_MODE, key);
            }

        }

        /**
         * handleRemainder runs first, so a pending partial block is completed from the start of
         * this slice before whole blocks are encrypted.
         */
        public void update(CryptoInfo info) {
            this.handleRemainder(info);
            byte[] buffer = info.getBuffer();
            int offset = info.getOffset();
            int length = info.getMessageLength();
            int remainder = length;
            if(length >= this.m_remainderBufferSize) {
                remainder = length % this.m_remainderBufferSize;
                if(length >= this.m_remainderBufferSize) {
                    int inputLen = length - remainder;
                    // For example, with a block size of 8, a 20-byte slice has its first 16 bytes
                    // encrypted in place and leaves 4 trailing bytes.
                    this.m_des.doFinal(buffer, offset, inputLen, buffer, offset);
                }
            }

            if(remainder > 0) {
                // This is the source position of the trailing bytes, offset + length - remainder.
                int inputLen = length - remainder + offset;
                // Copying to index 0 holds: handleRemainder either used up the whole slice,
                // leaving remainder 0, or filled the block, and checkFinish reset the offset to 0.
                System.arraycopy(buffer, inputLen, this.m_remainderBuffer, 0, remainder);
                this.m_remainderOffset += remainder;
                info.setEncryptionLength(remainder);
                info.setEncryptEnd(true);
                this.m_lastBuffers.push(info);
            }
        }

        /**
         * Copies at most the bytes still missing from the carry-over block and advances the
         * slice's offset and length past them, so update sees only the rest.
         */
        private void handleRemainder(CryptoInfo info) {
            if(this.m_remainderOffset > 0) {
                int bytesNeeded = this.m_remainderBufferSize - this.m_remainderOffset;
                int messageLength = info.getMessageLength();
                int bytesToCopy = messageLength < bytesNeeded ? messageLength : bytesNeeded;
                byte[] buffer = info.getBuffer();
                System.arraycopy(buffer, info.getOffset(), this.m_remainderBuffer, this.m_remainderOffset, bytesToCopy);
                info.setEncryptionLength(bytesToCopy);
                // false marks bytes taken from the head of a slice; update's true marks bytes
                // taken from its tail.
                info.setEncryptEnd(false);
                this.m_lastBuffers.push(info);
                this.m_remainderOffset += bytesToCopy;
                info.setOffset(info.getOffset() + bytesToCopy);
                info.setMessageLength(info.getMessageLength() - bytesToCopy);
                this.checkFinish(0);
            }

        }

        // Once the remainder block is full, encrypt it and write the pieces back to their source buffers
        private boolean checkFinish(int pad) {
            // Example with block 8 and pad 3: slice A gave 2 tail bytes, then B gave 3 head bytes.
            // Pop B gives srcPos 8-3-3=2, copying bytes 2..4 back before B's offset, and pop A
            // gives srcPos 5-2-3=0, copying bytes 0..1 to A's end.
            if(this.m_remainderOffset + pad == this.m_remainderBufferSize) {
                this.m_des.doFinal(this.m_remainderBuffer, 0, this.m_remainderBufferSize, this.m_remainderBuffer, 0);
                int remainderBufferCounter = this.m_remainderBufferSize;

                while(!this.m_lastBuffers.empty()) {
                    // Popping is last in, first out, so the block is walked from its end backwards
                    // while remainderBufferCounter shrinks.
                    CryptoInfo lastInfo = (CryptoInfo)this.m_lastBuffers.pop();
                    byte[] lastInfoBuffer = lastInfo.getBuffer();
                    int lastInfoLength = lastInfo.getMessageLength();
                    int offset = lastInfo.getOffset();
                    boolean isEncryptedEnd = lastInfo.isEncryptEnd();
                    int encryptedLength = lastInfo.getEncryptionLength();
                    if(isEncryptedEnd) {
                        int lastInfoBufferLength = lastInfoLength;
                        int srcPos = remainderBufferCounter - encryptedLength - pad;
                        int destPos = offset + lastInfoBufferLength - encryptedLength;
                        System.arraycopy(this.m_remainderBuffer, srcPos, lastInfoBuffer, destPos, encryptedLength);
                    } else {
                        int srcPos = remainderBufferCounter - encryptedLength - pad;
                        System.arraycopy(this.m_remainderBuffer, srcPos, lastInfoBuffer, offset - encryptedLength, encryptedLength);
                    }

                    remainderBufferCounter -= encryptedLength;
                }

                if(pad > 0) {
                    this.m_padBuffer = new byte[pad];
                    // The last pad bytes of the encrypted block belong to no slice, so they are
                    // handed back through finish.
                    System.arraycopy(this.m_remainderBuffer, this.m_remainderBufferSize - pad, this.m_padBuffer, 0, pad);
                } else {
                    this.m_padBuffer = null;
                }

                this.m_remainderOffset = 0;
                // Zeroing the block means that on the next run the pad positions are encrypted as
                // zeros.
                System.arraycopy(this.m_clearBuffer, 0, this.m_remainderBuffer, 0, this.m_remainderBufferSize);
                return true;
            } else {
                return false;
            }
        }

        /**
         * The caller's pad must fill exactly the bytes still pending; otherwise the assertion
         * reports how many are missing.
         */
        public final byte[] finish(int pad) {
            this.checkFinish(pad);
            if(this.m_remainderOffset > 0) {
                throw new EAssertFailure("remBytes = " + (this.m_remainderBufferSize - this.m_remainderOffset));
            } else {
                return this.m_padBuffer;
            }
        }
    }
}
