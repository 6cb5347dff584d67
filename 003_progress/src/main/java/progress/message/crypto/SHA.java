package progress.message.crypto;

import progress.message.zclient.ISHA;

/**
 * The SHA-1 message digest (20 bytes).
 */
public final class SHA extends MessageDigest implements ISHA
{
    public SHA()
    {
        // This is the JCA name for SHA-1; if no provider has it, the constructor throws
        // EAssertFailure.
        super("SHA-1");
    }
}
