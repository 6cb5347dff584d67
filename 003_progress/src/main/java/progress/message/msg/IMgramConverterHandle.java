package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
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
        /**
         * The length of the payload that follows the dynamic header.
         */
        int getMessageLength();

        /**
         * recalculatePad sets the pad for the output size of the protection, so set the protection
         * first.
         */
        int getMessagePad();

        byte getSecurity();

        /**
         * The stored key and digest; writeToStream writes a non-null replacement in their place.
         */
        byte[] getMessageKey();

        byte[] getDigest();

        /**
         * Writes the header with the given protection; a non-null messageKey or digest is
         * written in place of the stored one.
         */
        void writeToStream(OutputStream os, IMessageProtection mp, byte[] messageKey,
                           byte[] digest, MgramDeliveryContext ctx) throws IOException;
    }

    /**
     * The payload of an mgram, seen from a converter (it only writes it out).
     */
    public interface IPayload
    {
        void writeToStream(OutputStream os) throws IOException;
    }

    /**
     * Sets the pad again for the output size the given protection produces.
     */
    void recalculatePad(IMessageProtection mp);

    /**
     * A digest over the payload, computed with the given key and protection.
     */
    byte[] calculateMac(byte[] key, IMessageProtection mp) throws ESecurityGeneralException;

    /**
     * The static header as raw bytes, not parsed into fields.
     */
    byte[] getInternalStaticHeader();

    IDynamicHeader getInternalDynamicHeader();

    /**
     * A converter only writes the payload out, so the handle exposes only writeToStream.
     */
    IPayload getInternalPayload();
}
