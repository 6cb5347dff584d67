package progress.message.msg;

import progress.message.zclient.IMessageProtection;

/**
 * The inside of an mgram, as a converter between format versions needs it: the raw static
 * header, the dynamic header and the payload objects.
 */
public interface IMgramConverterHandle
{
    /**
     * The dynamic header fields a converter copies from one format to the other.
     */
    public interface IDynamicHeader
    {
        int getMessageLength();

        int getMessagePad();

        byte getSecurity();

        byte[] getMessageKey();

        byte[] getDigest();
    }

    /**
     * The payload of an mgram, seen from a converter (it only passes it on).
     */
    public interface IPayload
    {
    }

    /**
     * Sets the pad again for the output size the given protection produces.
     */
    void recalculatePad(IMessageProtection mp);

    byte[] getInternalStaticHeader();

    IDynamicHeader getInternalDynamicHeader();

    IPayload getInternalPayload();
}
