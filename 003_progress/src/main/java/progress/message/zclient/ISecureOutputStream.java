package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

public interface ISecureOutputStream
{
    void initSecureOutputStream(OutputStream os, IMessageProtection mp, byte[] buffer);

    OutputStream getOutputStream();

    void useSessionKey();

    IMessageProtection getMessageProtection();

    /**
     * Ends the output written through the stream given at setup, and may throw IOException.
     */
    void doFinal() throws IOException;
}
