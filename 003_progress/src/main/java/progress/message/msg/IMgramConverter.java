package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Reads and writes mgrams in the wire format of one version. A connection gets its own
 * converter from MgramFactory and initializes it with its security objects (the keys are
 * the names in MgramConstants).
 */
public interface IMgramConverter
{
    /**
     * Takes the connection's security objects and options; keys are MgramConstants names.
     */
    void initializeConverter(Hashtable properties);

    /**
     * Reads the next mgram from the stream.
     */
    IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError;

    /**
     * Writes the mgram to the stream in this converter's format.
     */
    void deliver(IMgram m, OutputStream os) throws IOException;

    /**
     * The format version this converter reads and writes.
     */
    byte getVersion();
}
