package progress.message.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the streams that compress a connection's traffic. Both ends of a connection must use
 * factories with the same compression id.
 */
public interface ICompressionFactory
{
    /** the id both ends compare before compressing */
    byte getCompressionID();

    /**
     * A stream that compresses what is written to it onto out; every flush sends all that
     * was written so far. The listener, if any, is told the compressed bytes written.
     */
    OutputStream getDeflaterOutputStream(OutputStream out, IMetricsListener listener);

    /**
     * A stream that uncompresses what is read from in. The listener, if any, is told the
     * compressed bytes read.
     */
    InputStream getInflaterInputStream(InputStream in, IMetricsListener listener);
}
