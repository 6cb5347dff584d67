package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.ClientSecurityContext;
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
     * Reads the next mgram from a stream whose first byte (the version) was already read by the
     * caller; a version of -1 (0xFF) means the version byte is still on the stream.
     */
    IMgram createMgram(byte version, InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError;

    /**
     * Writes the mgram to the stream in this converter's format.
     */
    void deliver(IMgram m, OutputStream os) throws IOException;

    /**
     * Writes the mgram on the given channel (-1: the mgram's own); the context, which may be
     * null, describes the receiver.
     */
    void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx) throws IOException;

    /**
     * Writes the mgram with the protection its security attributes ask for.
     */
    void secureDeliver(IMgram m, int channel, ClientSecurityContext csc, OutputStream os,
                       MgramDeliveryContext ctx) throws IOException;

    /**
     * Reads an mgram in the storage (log) form.
     */
    IMgram unserialize(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError;

    /**
     * Writes the mgram in the storage (log) form.
     */
    void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException;

    /**
     * The format version this converter reads and writes.
     */
    byte getVersion();
}
