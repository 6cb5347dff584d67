package progress.message.zclient;

import progress.message.resources.prMessageFormat;

/**
 * An mgram arrived with a version this side does not speak.
 */
public class EMgramVersionMismatch extends EMgramFormatError
{
    /** the version found in the mgram */
    private final int m_version;



    public EMgramVersionMismatch(int version)
    {
        this(version, null);
    }

    /**
     * @param version  the version found in the mgram
     */
    public EMgramVersionMismatch(int version, byte[] header)
    {
        // The error id is ERR_MG_VERS_MISMATCH rather than the format error default, and the
        // message text is built from the version found.
        super(IErrorCodes.ERR_MG_VERS_MISMATCH,
              prMessageFormat.format(prAccessor.getString("STR031"), String.valueOf(version)));
        m_version = version;
    }

    /** @return the version found in the mgram */
    public int getVersion()
    {
        return m_version;
    }
}
