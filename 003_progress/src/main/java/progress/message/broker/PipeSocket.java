package progress.message.broker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.security.cert.X509Certificate;

/**
 * Implements a socket-like object that allows in memory connection of producers and consumers.
 *
 * Because of the limitation of PipedInputStream/PipedOutputStream(e.g. any given object can
 * send data to only one consumer object), consumer-producer pairs of such streams are set up.
 */
public class PipeSocket implements ISocket
{
   
    /**
     * Standard piped streams should be read and written from different threads. Using one thread
     * for both ends can deadlock once the pipe buffer fills.
     */
    private PipedInputStream m_is;
    private PipedOutputStream m_os;

    private BufferedOutputStream m_ob;
    
    /**
     * Streams start unconnected. This socket only works after it is passed to
     * PipeSocket(PipeSocket), which attaches the peer's streams.
     */
    public PipeSocket()
    {
        m_is = new PipedInputStream();
        m_os = new PipedOutputStream();
        // Writes are buffered, so the peer sees data only after a flush or when the buffer fills.
        m_ob = new BufferedOutputStream(m_os);
    }
    
    /**
     * Creates a pair of <code>PipeSocket</code>s cross connected to each other.
     * 
     * @param to The socket with which we wish to make a connection.
     */
    public PipeSocket(PipeSocket to)
        throws IOException
    {
        // Cross connection: this input reads what the peer writes, and this output feeds the
        // peer's input. A piped stream can be connected only once; connecting it again throws
        // IOException.
        m_is = new PipedInputStream(to.m_os);
        m_os = new PipedOutputStream(to.m_is);
        
        m_ob = new BufferedOutputStream(m_os);
    }
    
    /*----------------------------------------------------------------------*
    |                             ISocket methods                           |
    *-----------------------------------------------------------------------*/
    
    public void close()
        throws IOException
    {
        m_is.close();
        m_os.close();
    }

    public OutputStream getOutputStream(int compressionMinPayLoadSize,
                                        int encryptionHigh,
                                        int encryptionLow)
        throws IOException
    {
        // The compression and encryption settings are ignored. The same buffered stream is
        // returned every time.
        return m_ob;
    }

    public InputStream getInputStream(int decompressionInPlaceHigh,
                                      int decryptionInPlaceHigh,
                                      int decryptionInPlaceLow)
        throws IOException
    {
        // The decompression and decryption settings are ignored.
        return m_is;
    }
    
    public InputStream getInputStream()
        throws IOException
    {
        return m_is;
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return m_ob;
    }

    /**
     * 0 means no keep-alive timeout applies to an in-memory pipe.
     */
    public final long getKeepAliveTimeout()
    {
        return 0;
    }

    public void startProgressHandshake()
    {
        /* no op */
    }

    public void startProgressRenegotiate()
    {
        /* no op */
    }

    /**
     * Methods to get certificate information. An in-memory pipe has no
     * certificates, so these return null.
     */
    public X509Certificate getCertificate()
    {
        return null;
    }

    public X509Certificate getPeerCertificate()
    {
        return null;
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return null;
    }

    public String getAcceptorName()
    {
        return null;
    }
    
    public String getRemoteAddress()
    {
        return null;
    }

    public String getLocalAddress()
    {
        return null;
    }

    public ProgressInetAddress getInetAddress()
    {
        try  {
            // Reports the local loopback address. Returns null when it cannot be determined.
            ProgressInetAddress pinet = ProgressInetAddress.getLocalLoopbackAddress();
            if (pinet == null)
                return null;
            else
                return pinet;
        }
        catch (IOException e) {
            return null;
        }
    }

    public int getPort()
    {
        // An in-memory pipe has no port, so 0 is returned.
        return 0;
    }

    public ProgressInetAddress getLocalInetAddress()
    {
        return getInetAddress();
    }

    public int getLocalPort()
    {
        return 0;
    }

    public void startTransportHandshake() throws IOException {
        /** no op */
    }

    /**
     * dummy setSoTimeout
     */
    public void setSoTimeout(int t) throws IOException {
        /** no op */
    }

}
