package progress.message.crypto;

/**
 * Base of the block ciphers: each encrypts or decrypts one block of blockLength() bytes at a time.
 */
public abstract class BlockCipher
{
    /**
     * The offsets mark the start of one block of blockLength() bytes in each array.
     */
    protected abstract void blockEncrypt(byte[] in, int inOffset, byte[] out, int outOffset);

    protected abstract void blockDecrypt(byte[] in, int inOffset, byte[] out, int outOffset);

    public abstract int blockLength();

    public abstract int keyLength();
}
