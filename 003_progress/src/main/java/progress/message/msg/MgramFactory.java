package progress.message.msg;

import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.v25.MgramConverter24;
import progress.message.util.EAssertFailure;

/**
 * Where mgrams come from. getMgramFactory() gives the creator of the current format
 * (version 26), which builds every kind of mgram; getMgramConverter gives a new converter
 * for a connection that speaks the given version.
 */
public final class MgramFactory
{
    /** the format version mgrams are built in */
    public static final byte CURRENT_VERSION = 26;

    /**
     * One creator is shared by all callers; getMgramConverter makes a new converter on every call
     * instead.
     */
    private static final progress.message.msg.v26.MgramCreator s_factory =
        new progress.message.msg.v26.MgramCreator();

    private MgramFactory()
    {
    }

    /**
     * The creator of current-format mgrams.
     */
    public static progress.message.msg.v26.MgramCreator getMgramFactory()
    {
        return s_factory;
    }

    /**
     * A new converter for a connection of the given version (24, 25 or 26).
     *
     * @exception EUnsupportedMgramException if no converter reads that version
     */
    public static IMgramConverter getMgramConverter(byte version)
        throws EUnsupportedMgramException
    {
        switch (version)
        {
            // The cases use each version's own CURR_VERSION, so they are 26 and 25.
            case progress.message.msg.v26.Mgram.CURR_VERSION:
                return new progress.message.msg.v26.MgramCreator();
            case progress.message.msg.v25.Mgram.CURR_VERSION:
                return new progress.message.msg.v25.MgramCreator();
            case 24:
                // Building the version 24 converter may fail. The failure is reported as an
                // unsupported version, with the cause's text.
                try
                {
                    return new MgramConverter24();
                }
                catch (Exception e)
                {
                    throw new EUnsupportedMgramException("Mgram version 24: " + e);
                }
            default:
                throw new EUnsupportedMgramException("Unsupported mgram version " + version);
        }
    }

    /**
     * A new converter for a version that is known to be supported (callers pass 26).
     */
    public static IMgramConverter getMgramConverter(int version)
    {
        try
        {
            // The cast keeps only the low byte; for example, 282 becomes 26.
            return getMgramConverter((byte) version);
        }
        catch (EUnsupportedMgramException e)
        {
            // An unsupported version here is a caller error, so it becomes an unchecked assertion
            // failure.
            throw new EAssertFailure(e.getMessage(), e);
        }
    }
}
