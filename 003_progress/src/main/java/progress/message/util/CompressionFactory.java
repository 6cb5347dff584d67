package progress.message.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The default compression factory (ZLIB deflate, java.util.zip), and the place factories are
 * found by class name.
 */
public class CompressionFactory implements ICompressionFactory
{
    /** the compression id of this factory */
    public static final byte COMPRESSION_ID = 1;

    /**
     * Keyed by the trimmed class name; failures are not kept, so a name that failed is tried again
     * on the next call.
     */
    private static final Hashtable<String, ICompressionFactory> s_instances = new Hashtable<String, ICompressionFactory>();

    public CompressionFactory()
    {
    }

    /**
     * The factory of the named class (one instance per class name).
     *
     * @return the factory, or null if the class cannot be loaded, made, or is no ICompressionFactory
     */
    public static ICompressionFactory getInstance(String className)
    {
        if (className == null)
            return null;
        className = className.trim();
        ICompressionFactory f = s_instances.get(className);
        if (f != null)
            return f;
        try
        {
            // Needs an accessible no-argument constructor; anything thrown while loading or making
            // the class yields null.
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(o instanceof ICompressionFactory))
                return null;
            f = (ICompressionFactory) o;
        }
        catch (Exception e)
        {
            return null;
        }
        s_instances.put(className, f);
        return f;
    }

    public byte getCompressionID()
    {
        return COMPRESSION_ID;
    }

    public OutputStream getDeflaterOutputStream(OutputStream out, final IMetricsListener listener)
    {
        // The counting stream sits under the deflater, so the listener counts compressed bytes.
        OutputStream counted = (listener == null) ? out : new FilterOutputStream(out)
        {
            public void write(int b) throws IOException
            {
                out.write(b);
                listener.updateBytesDelvdStats(1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                // out.write is called directly because the inherited block write goes byte by byte
                // through write(int), which would count each byte twice.
                out.write(b, off, len);
                listener.updateBytesDelvdStats(len);
            }
        };
        // With sync flush, flush() pushes out all pending compressed data, so the reader gets a
        // whole message without the stream being closed.
        return new DeflaterOutputStream(counted, true);
    }

    public InputStream getInflaterInputStream(InputStream in, final IMetricsListener listener)
    {
        InputStream counted = (listener == null) ? in : new FilterInputStream(in)
        {
            public int read() throws IOException
            {
                int b = in.read();
                // -1 (end of stream) is not counted.
                if (b >= 0)
                    listener.updateBytesRcvdStats(1);
                return b;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                int n = in.read(b, off, len);
                // A read of 0 bytes or end of stream (-1) adds nothing.
                if (n > 0)
                    listener.updateBytesRcvdStats(n);
                return n;
            }
        };
        return new InflaterInputStream(counted);
    }
}
