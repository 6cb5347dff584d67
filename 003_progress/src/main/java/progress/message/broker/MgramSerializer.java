package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Writes mgrams to the broker's log, saver and store streams and reads them
 * back, in the current mgram format (the broker's own layout, with the
 * broker-side state and any contained mgrams).
 */
public final class MgramSerializer
{
    /**
     * A single instance shared by all callers.
     */
    private static final MgramSerializer s_serializer = new MgramSerializer();

    private final progress.message.msg.v26.MgramCreator m_creator;

    private MgramSerializer()
    {
        m_creator = MgramFactory.getMgramFactory();
    }

    public static MgramSerializer getMgramSerializer()
    {
        return s_serializer;
    }

    /**
     * @param tteTTLConvert true to write the expiration as a time to live
     *        (for streams read back at another time, such as the log)
     */
    public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert)
        throws IOException
    {
        // The same tteTTLConvert value has to be passed when the stream is read back.
        m_creator.serialize(os, m, tteTTLConvert);
    }

    public IMgram unserialize(InputStream is, boolean tteTTLConvert)
        throws IOException, EMgramFormatError
    {
        // serialize writes the format version first; the reader of that version reads the rest
        byte version = StreamUtil.readByte(is);
        if (version == MgramFactory.CURRENT_VERSION)
            return m_creator.unserialize(is, tteTTLConvert);
        // Older format versions are read through the factory's converter for that version.
        return MgramFactory.getMgramConverter(version).unserialize(is, tteTTLConvert);
    }

    public IMgram unserialize(InputStream is)
        throws IOException, EMgramFormatError
    {
        // Reads with no expiration conversion.
        return unserialize(is, false);
    }

    /**
     * Reads back an mgram of a transaction's content (kept in the transaction
     * file, written with serialize(os, m, false)).
     */
    public IMgram unserializeTransacted(InputStream is)
        throws IOException, EMgramFormatError
    {
        // Always false, to match the way transaction content is written.
        return unserialize(is, false);
    }
}
