package progress.message.zclient;

import java.io.InputStream;

public interface ISecureInputStream
{
    /**
     * Set up like ISecureOutputStream: a raw stream, a protection and a byte array.
     */
    void initSecureInputStream(InputStream arg0, IMessageProtection arg1, byte[] arg2);

    void setMessageKey(byte[] arg0);

    void bytesExpected(int arg0);

    InputStream getInputStream();

    void useSessionKey();
}
