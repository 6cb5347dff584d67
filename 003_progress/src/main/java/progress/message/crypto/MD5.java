package progress.message.crypto;

/**
 * The MD5 message digest (16 bytes).
 */
public final class MD5 extends MessageDigest
{
    public MD5()
    {
        // This is the JCA algorithm name; if no provider has it, the constructor throws
        // EAssertFailure.
        super("MD5");
    }
}
