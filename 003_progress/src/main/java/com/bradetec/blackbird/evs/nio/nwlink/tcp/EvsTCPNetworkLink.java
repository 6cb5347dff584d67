/*
 * Wraps one NIO TCP channel as a network link: type 0 builds a server socket channel bound to the
 * configured local address, and type 1 builds a connected client socket channel with the
 * configured socket options and buffer sizes. connect, accept, read and write never wait on the
 * caller's behalf; each records whether it would block by setting or clearing a bit in
 * result.blockingOps and pointing result.channel at its channel. A repeat call while that bit is
 * set for the same channel returns at once without touching the socket. Outgoing data is queued
 * through addWrite in a FIFO WriteQueue, and write drains it and notifies each buffer's listener
 * once that buffer is fully sent. Send and receive buffer sizes are adjusted from queued byte
 * counts and read sizes through two BufferSizeManagers, until the socket refuses or alters a
 * requested size.
 */
package com.bradetec.blackbird.evs.nio.nwlink.tcp;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

/**
 * TCP/IP network link
 */
public final class EvsTCPNetworkLink extends EvsNetworkLink
{
    /**
     * Set only for type 0 links, while sc stays null; for type 1 it is the reverse, which is why
     * most accessors test both for null.
     */
    private final ServerSocketChannel ssc;
    private final SocketChannel sc;
    
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_UNEXPECTED = false;
    private static final boolean DEBUG_PERFORMANCE = false;
    private static final boolean DEBUG_LIFECYCLE = false;

    /**
     * Always false, so write() takes the one-buffer-at-a-time branch and the gathering branch is
     * never run.
     */
    private static final boolean GATHERING_WRITE_ENABLED;
    
    /**
     * When set, writes are split so that each write stays below the
     * socket send buffer size.
     */
    private static boolean PREVENT_WRITE_BUFFER_OVERFLOW = false;
    /**
     * Resizing flags start true and are cleared for good once a resize is not wanted or the socket
     * rejects or alters a size; the two sizes cache what the socket last reported, and stay 0
     * until the constructor reads them.
     */
    private boolean m_enableRcvBufferResize = true;
    private int m_rcvBufferSize = 0;
    private boolean m_enableSendBufferResize = true; 
    private int m_sendBufferSize = 0;

    /**
     * Sets PREVENT_WRITE_BUFFER_OVERFLOW only when the OS name contains "windows" in any case, for
     * example "Windows 10".
     */
    static
    {
        System.getProperty("java.version");
        GATHERING_WRITE_ENABLED = false;
        
        String os = System.getProperty("os.name");
        if (os.toLowerCase().indexOf("windows") >= 0)
        {
            // On Windows, keep each write below the socket send buffer size.
            PREVENT_WRITE_BUFFER_OVERFLOW = true;
        }
        else
        {
            PREVENT_WRITE_BUFFER_OVERFLOW = false;
        }
    }

    /**
     * Null for server links, so addWrite and write work only on client links.
     */
    private final WriteQueue    m_writeQueue;
    /**
     * These initializers run right after super(config) returns and before the constructor body, so
     * the sizes are read from the config the superclass holds; the managers hand back the next
     * size to apply after each updateDataSize call.
     */
    private final BufferSizeManager m_sendBufMan =
        new BufferSizeManager(4 * 1024, 0.0001f, m_config.getSocketMaxSendBufferSize(), m_config.getSocketMinSendBufferSize(), m_config.getSocketInitialSendBufferSize(), 1);
    private final BufferSizeManager m_rcvBufMan =
        new BufferSizeManager(8 * 1024, 0.00001f, m_config.getSocketMaxRcvBufferSize(), m_config.getSocketMinRcvBufferSize(), m_config.getSocketInitialRcvBufferSize(), 2);

    /**
     * Every IOException from channel setup is rethrown as EEvsIOException with a localized message
     * from prAccessor, so a failed step leaves no half-built link to the caller.
     */
    private EvsTCPNetworkLink(int type, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        super(config);
 
        // Type 0 is a listening server; a channel passed in is used as is, without rebinding.
        if  ( type == 0 )
        {
            m_writeQueue = null;
            
            /*
             * initialize a server channel, if needed
             */
            if  ( channel == null )
            {
                try
                {
                    // Address reuse is set before bind, because the option has no effect on a
                    // socket that is already bound.
                    this.ssc = ServerSocketChannel.open();
                    // Set Reuse address
                    this.ssc.socket().setReuseAddress(true);
                }
                catch   ( IOException e )
                {
                    throw new EEvsIOException(prAccessor.getString("server channel create"), e);
                }
                
                try
                {
                    // Bind locally to the given port, with the network layer's
                    // server backlog
                    this.ssc.socket().bind(new InetSocketAddress(this.m_config.getLocalInterfaceAddress(), this.m_config.getLocalPort()), this.m_config.getTCPServerBackLog());
                }
                catch   ( IOException e )
                {
                    throw new EEvsIOException(prAccessor.getString("server channel bind"), e);
                }
            }
            else
            {
                // A passed channel of the wrong class fails here with ClassCastException rather
                // than EEvsIOException.
                this.ssc = (ServerSocketChannel) channel;
            }
        
            try
            {
                // Use the requested connection blocking ops
                this.ssc.configureBlocking(this.m_config.getBlockingIO());
            }
            catch   ( IOException e )
            {
                throw new EEvsIOException(prAccessor.getString("server channel blocking mode change"), e);
            }

            // A maximum of 0 or less keeps the OS default; a value set on the server socket is the
            // default proposed for the sockets it accepts.
            try
            {
                // apply the max allowable socket receive buffer size
                if(m_config.getSocketMaxRcvBufferSize() > 0) ssc.socket().setReceiveBufferSize(m_config.getSocketMaxRcvBufferSize());
            }
            catch   ( IOException e )
            {
                throw new EEvsIOException(prAccessor.getString("server channel socket properties set"), e);
            }
            
            this.sc = null;
        }
        else if ( type == 1 )
        {
            /*
             * initialize a client channel, if needed
             */
            if  ( channel == null )
            {
                // SocketChannel.open with an address connects before it returns, so a link created
                // this way is already connected and connect() takes its early-return path.
                try 
                {
                    // Create and begin connecting by "opening" to the
                    // remote address
                    this.sc = SocketChannel.open(new InetSocketAddress(this.m_config.getRemoteInterfaceAddress(), this.m_config.getRemotePort()));
                }
                catch   ( IOException e )
                {
                    throw new EEvsIOException(prAccessor.getString("client channel create"), e);
                }
            }
            else
            {
                this.sc = (SocketChannel) channel;
            }
        
            try
            {
                // Use the requested connection blocking ops
                this.sc.configureBlocking(this.m_config.getBlockingIO());
            }
            catch   ( IOException e )
            {
                throw new EEvsIOException(prAccessor.getString("channel blocking mode change"), e);
            }
            
            try
            {
                // Set keep alive
                this.sc.socket().setKeepAlive(this.m_config.getTCPKeelAlive());
                this.sc.socket().setTcpNoDelay(this.m_config.getTCPNoDelay());
                this.sc.socket().setSoTimeout(this.m_config.getSocketSoTimeout());
            }
            catch   ( IOException e )
            {
                throw new EEvsIOException(prAccessor.getString("channel socket properties set"), e);
            }
            
            // setting the initial socket send/receive buffer sizes;
            // dynamic resizing is only used when a min/max range is configured
            if(m_config.getSocketMaxSendBufferSize() > 0)
            {
                // Dynamic sizing needs non-blocking IO and a real range: with max 65536 and min
                // 8192 the manager's starting size is applied, but with min equal to max the fixed
                // max is used. m_sendBufferSize is still 0 here, so any nonzero size is applied.
                if(!m_config.getBlockingIO() && m_config.getSocketMinSendBufferSize() < m_config.getSocketMaxSendBufferSize())
                {
                    setSendBufferSize(m_sendBufMan.getBufferSize());
                }
                else
                {
                    // The size is set while resizing is still enabled and only then disabled;
                    // reversing these two lines would skip the set entirely.
                    setSendBufferSize(m_config.getSocketMaxSendBufferSize());
                    m_enableSendBufferResize = false;
                }
            }
            else
            {
                m_enableSendBufferResize = false;
            }
            
            if(m_config.getSocketMaxRcvBufferSize() > 0)
            {
                // Unlike the send side, receive resizing does not depend on the blocking mode.
                if(m_config.getSocketMinRcvBufferSize() < m_config.getSocketMaxRcvBufferSize())
                {
                    setRcvBufferSize(m_rcvBufMan.getBufferSize());
                }
                else
                {
                    setRcvBufferSize(m_config.getSocketMaxRcvBufferSize());
                    m_enableRcvBufferResize = false;
                }
            }
            else
            {
                m_enableRcvBufferResize = false;
            }

            try
            {
                // The size the socket reports is cached because the OS may round the requested
                // value; if the query fails, the configured maximum is assumed.
                m_sendBufferSize = sc.socket().getSendBufferSize();
            }    catch(SocketException se) { m_sendBufferSize = m_config.getSocketMaxSendBufferSize(); }      

            try
            {
                m_rcvBufferSize = sc.socket().getReceiveBufferSize();
            }
            catch(SocketException se) { m_rcvBufferSize = m_config.getSocketMaxRcvBufferSize(); }

            m_writeQueue = new WriteQueue();            
                    
            this.ssc = null;
        }
        else
        {
            throw new IllegalArgumentException(prAccessor.getString("Invalid link type"));
        }
    }

    public final boolean isBlocking()
    {
        // Reports the configured mode, not the channel's current one, which connect may switch for
        // a moment in test mode 2.
        return this.m_config.getBlockingIO();
    }
    
    public void setSOTimeout(int millis) throws EEvsIOException
    {            
        // A no-op on server links, which have no client socket.
        if(sc != null) 
        {
            try
            {
                sc.socket().setSoTimeout(millis);
            }
            catch(SocketException e)
            {
                throw new EEvsIOException(e.getMessage(),e);
            }                
        }  
    }
    
    public int getSOTimeout() throws EEvsIOException
    {        
        if(sc != null) 
        {
            try
            {
                return sc.socket().getSoTimeout();
            }
            catch(SocketException e)
            {
                throw new EEvsIOException(e.getMessage(),e);
            }                
        }
        // -1 marks a server link, which has no client socket to query.
        return -1;
    }
   
    /**
     * Create a new network link instance.
     * 
     * @param   type
     *          0 to create a new server,
     *          1 to create a new client
     * @param   channel
     *          An existing open NIO channel, or null.
     * @param   config
     *          a network link config
     * @return  network link handle
     * @throws  EEvsIOException
     * @throws  IllegalArgumentException
     */
    public static IEvsNetworkLink create(int type, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {   
        return new EvsTCPNetworkLink(type, channel, config);
    }
    
    public final SelectableChannel getChannel()
    {
        // Null for server links; use getServerChannel for those.
        return this.sc;
    }
    
    public final SelectableChannel getServerChannel()
    {
        return this.ssc;
    }
       
    /**
     * Skips the call when resizing is off or the size is unchanged. The read-back guards against
     * silent adjustment: asking for 65536 and getting 131072 caches 131072 and turns resizing off,
     * so later calls do nothing.
     */
    private final void setSendBufferSize(int size)
    {
        if (m_enableSendBufferResize && size != m_sendBufferSize )
        {
            // resize buffer
            try
            {
                sc.socket().setSendBufferSize(size);
                m_sendBufferSize = sc.socket().getSendBufferSize();
                
                if(m_sendBufferSize != size) m_enableSendBufferResize = false;
            }
            catch(SocketException ex)
            {   
                m_enableSendBufferResize = false;
            }
        }
    }
    
    /**
     * Same rules as setSendBufferSize, applied to the receive buffer and its flag.
     */
    private final void setRcvBufferSize(int size)
    {
        if (m_enableRcvBufferResize && size != m_rcvBufferSize )
        {
            // resize buffer
            try
            {
                sc.socket().setReceiveBufferSize(size);
                m_rcvBufferSize = sc.socket().getReceiveBufferSize();
                
                if(m_rcvBufferSize != size) m_enableRcvBufferResize = false;
            }
            catch(SocketException ex)
            {
                m_enableRcvBufferResize = false;
            }
        }
        
    }

    /**
     * Returns true once connected and false while the connection is pending, setting bit 8 in that
     * case. While bit 8 is set and result.channel is this channel, the method returns false
     * without touching the socket, so the caller must clear the bit or change the channel before
     * it can finish the connection.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        /*
         * Already connecting? if so, don't yet
         */
        if  ( ((result.blockingOps & 8) > 0 ) && ( result.channel == this.sc ) )
        {
            return false;
        }
        
        /*
         * Already connected? if so, don't again
         */
        if ( this.sc.isConnected() )
        {
            result.blockingOps &= ~8;
            result.channel = this.sc;
            return true;
        }
        else
        {
            /*
             * Start the connection, or finish a pending one.
             */
            try 
            {
                boolean retval;

                // Test mode 2 picks blocking mode for about half of fresh attempts, so the
                // blocking connect path gets exercised too.
                if ( this.testMode == 2 )
                {
                    if ( !this.sc.isConnectionPending() )
                    {
                        if ( new Random(System.currentTimeMillis()).nextInt(100) < 50 )
                        {
                            this.sc.configureBlocking(true);
                        }
                    }
                }
                // On a non-blocking channel connect() usually returns false at first, and later
                // calls go through finishConnect() until the handshake completes.
                if ( !this.sc.isConnectionPending() )
                {
                    retval = this.sc.connect(new InetSocketAddress(this.m_config.getRemoteInterfaceAddress(), this.m_config.getRemotePort()));
                }
                else
                {
                    retval = this.sc.finishConnect();
                }
                // Puts the channel back into non-blocking mode when the configuration asks for it,
                // undoing the test-mode switch.
                if ( this.testMode == 2 )
                {
                    if ( this.sc.isBlocking() && !this.m_config.getBlockingIO() )
                    {
                        this.sc.configureBlocking(false);
                    }
                }
                if  ( !retval )
                {
                    result.blockingOps |= 8;
                    result.channel = this.sc;
                    return false;
                }
                else
                {
                    result.channel = this.sc;
                    result.blockingOps &= ~8;
                    return true;
                }
            }
            catch   ( IOException e )
            {
                // The message ends with the remote address from the config, so a failed connect
                // names its target.
                throw new EEvsIOException(prAccessor.getString("connect") + this.m_config.getRemoteInterfaceAddress(), e);
            }
        }
    }
    
    public int getRemotePort()
    {
        // Server links have no peer, so they return -1 here and null from getRemoteInetAddress.
        if  ( this.sc != null )
        {
            return this.sc.socket().getPort();
        }
        else
        {
            return -1;
        }
    }
    
    public InetAddress getRemoteInetAddress()
    {
        if  ( this.sc != null )
        {
            return this.sc.socket().getInetAddress();
        }
        else
        {
            return null;
        }
    }
    
    public int getLocalPort()
    {
        if  ( this.sc != null )
        {
            return this.sc.socket().getLocalPort();
        }
        else if ( this.ssc != null)
        {
            return this.ssc.socket().getLocalPort();
        }
        else
        {
            return -1;
        }
    }
    
    public InetAddress getLocalInetAddress()
    {
        if  ( this.sc != null )
        {
            return this.sc.socket().getLocalAddress();
        }
        else if ( this.ssc != null)
        {
            return this.ssc.socket().getInetAddress();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null and sets bit 0x10 when nothing is waiting, which a non-blocking accept reports
     * with null. An accepted socket becomes a new type 1 link with this config, so it gets the
     * same socket options and buffer sizing as an outgoing client link.
     */
    public final IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        /*
         * Accept a new connection
         */
        try
        {
            SocketChannel channel;
            if  ((channel = this.ssc.accept()) != null )
            {
                result.blockingOps &= ~0x10;
                result.channel = this.ssc;
                return new EvsTCPNetworkLink(1, channel, this.m_config);
            }
            else
            {
                result.blockingOps |= 0x10;
                result.channel = this.ssc;
                return null;
            }
        }
        catch   ( IOException e )
        {
            throw new EEvsIOException(prAccessor.getString("accept"), e);
        }
    }

    /**
     * Read from the socket into the buffer.
     */
    public final int read(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
    {
        /*
         * Already reading data? If so, don't read again.
         */
        if  ( ((result.blockingOps & 1) > 0 ) && ( result.channel == this.sc ) )
        {
            // Returns 0 without reading while bit 1 is set for this channel; the caller clears the
            // bit once the channel is readable again.
            return 0;
        }
        
        /*
         * Read the data.
         */
        int available = buffer.remaining();
        
        try
        {
            // A result of 0 sets bit 1, and anything else, including -1 at end of stream, clears
            // it. Either way the count is returned unchanged.
            int read = this.sc.read(buffer);
            if  ( read == 0 )
            {
                result.blockingOps |= 1;
                result.channel = this.sc;
            }
            else
            {
                result.blockingOps &= ~1;
                result.channel = this.sc;
            }
            // The receive estimate is fed only when the caller's buffer had room for at least the
            // current managed size, so a read capped by a small buffer is not counted.
            if(m_enableRcvBufferResize && available >= m_rcvBufMan.getBufferSize())
            {
                m_rcvBufMan.updateDataSize(read);
                setRcvBufferSize(m_rcvBufMan.getBufferSize());
            }  
            return read;
        }
        catch   ( IOException e )
        {
            throw new EEvsIOException(prAccessor.getString("read"), e);
        }
    }

    /**
     * Queues a buffer to be written, with an optional completion listener.
     */
    public final void addWrite(ByteBuffer buffer, IEvsAsyncWriteListener listener)
        throws EEvsIOException
    {
        if (buffer == null) throw new NullPointerException("null write buffer");
        
        // Only valid on client links; server links have no queue.
        m_writeQueue.addWrite(buffer, listener);
    }
    
    /**
     * Writes the queued buffers to the channel.
     * The write queue is not thread safe.
     */
    public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        /*
         * Already writing data? If so, don't write again.
         */
        if  ( ((result.blockingOps & 4) > 0 ) && ( result.channel == this.sc ) )
        {
            // While bit 4 is set for this channel nothing is written, and the result just says
            // whether the queue is already empty.
            return this.m_writeQueue.m_bufferCount == 0;
        }

        /*
         * Write the data. If all of it was written, this method
         * returns true. Otherwise, it returns false indicating
         * that there is still more data to write.
         */
        int written = 0;
                
        // An empty queue counts as fully written.
        if(this.m_writeQueue.m_bufferCount == 0)
        {
            result.blockingOps &= ~4;
            result.channel = this.sc;
            return true;
        }

        // send buffer resize mechanism
        if (m_enableSendBufferResize) {
           
            // Feeds the unwritten queued bytes to the send manager: buffers of 1000 and 500 with
            // 300 already sent from the head give 1200, or 1201 when each write must stay below
            // the buffer size.
            int targetSize = this.m_writeQueue.getMemorySize();
            
            if(PREVENT_WRITE_BUFFER_OVERFLOW) targetSize += 1;
            
            this.m_sendBufMan.updateDataSize(targetSize);
            setSendBufferSize(this.m_sendBufMan.getBufferSize());
        }

        if(GATHERING_WRITE_ENABLED && (this.m_writeQueue.m_bufferCount > 1))
        {
            //Attempt gathering I/O
            if(PREVENT_WRITE_BUFFER_OVERFLOW && (this.m_writeQueue.getMemorySize() >= this.m_sendBufferSize))
            {
                //Allow the last buffer to be limited, all others should fit into buffer.
                outside:
                while(this.m_writeQueue.m_bufferCount > 0)
                {
                    // Each pass fills at most sendBufferSize - 1 bytes. With a send size of 8192
                    // and two 5000-byte buffers, 8191 remain after none, the first buffer leaves
                    // 3191, and the second is limited to 3191 bytes. When no buffer needs
                    // limiting, bufferLimit ends at the last index and restoring its limit changes
                    // nothing.
                    ByteBuffer[] bufs = this.m_writeQueue.getBufferArray();
    
                    int bufferLimit = 0;
                    int remaining = this.m_sendBufferSize - 1;
                    int lastLimit =0;
                    for(int i = 0; i < bufs.length; i++)
                    {
                        bufferLimit = i;
                        ByteBuffer b = bufs[bufferLimit];
                        lastLimit = b.limit();
                        
                        if(b.remaining() > remaining) // limit and run
                        {
                            b.limit(b.position() + remaining);
                            break;
                        }
    
                        remaining -= b.remaining();
                    }
                    
                    try
                    {
                        written += this.sc.write(bufs, 0, bufferLimit+1);
                        // A limited buffer still holding bytes means the socket took less than
                        // offered, so the pass stops and the rest waits for the next call.
                        if(bufs[bufferLimit].hasRemaining()) //partial write, must have filled up non-blocking socket
                        {
                            this.m_writeQueue.removeCompletedOps();
                            break outside;
                        }
                    }
                    catch   ( IOException e )
                    {
                        throw new EEvsIOException(prAccessor.getString("write"), e);
                    }
                    finally
                    {
                        //restore buffer limit
                        bufs[bufferLimit].limit(lastLimit);
                    }
                    this.m_writeQueue.removeCompletedOps();
                }
            }
            else
            {
                try
                {
                    // Without the size cap every queued buffer is offered in one gathering write,
                    // and the fully sent ones are then removed from the head.
                    written += this.sc.write(this.m_writeQueue.getBufferArray());
                }
                catch   ( IOException e )
                {
                    throw new EEvsIOException(prAccessor.getString("write"), e);
                }
                
                this.m_writeQueue.removeCompletedOps();
            }
        }
        else
        {
            // Writes the head buffer, and moves to the next buffer only after the head is fully
            // sent, so bytes keep their queue order.
            outside:
            // see if we need to fragment the sends to prevent overflows, write all frags or until we block
            while(this.m_writeQueue.m_bufferCount > 0)
            {
                ByteBuffer b = this.m_writeQueue.m_head.buffer;
                
                // A large head buffer is sent in chunks of sendBufferSize - 1: with a send size of
                // 8192, 20000 bytes go out as 8191, 8191 and 3618. The finally block restores the
                // limit after each chunk, so a break leaves the buffer intact with its position
                // advanced for the next call.
                if(PREVENT_WRITE_BUFFER_OVERFLOW && (b.remaining() >= this.m_sendBufferSize))
                {
                    int origLimit = b.limit();
                    
                    while(b.hasRemaining())
                    {
                        // keep each write one byte below the send buffer size
                        b.limit(Math.min(origLimit, b.position()+(this.m_sendBufferSize-1)));

                        try 
                        {
                            written += this.sc.write(b);
                            if(b.remaining() > 0) // blocked sending less than buffer unit size
                                break outside;
                        }
                        catch   ( IOException e )
                        {
                            throw new EEvsIOException(prAccessor.getString("write"), e);
                        }
                        finally
                        {
                            b.limit(origLimit);
                        }
                    }
                }
                else
                {
                    try 
                    {
                        written += this.sc.write(b);
                    }
                    catch   ( IOException e )
                    {
                        throw new EEvsIOException(prAccessor.getString("write"), e);
                    }
                }
                
                // A partial write means the socket is full. Otherwise removeCompletedOps pops the
                // finished head and calls its listener before the loop moves on.
                if(b.remaining() > 0) break outside;  // no more room to write!
                this.m_writeQueue.removeCompletedOps();
            }
        }

        // do we have any buffer left?
        if  ( this.m_writeQueue.m_bufferCount == 0 )
        {
            // Empty queue: bit 4 is cleared and true is returned. Otherwise bit 4 is set and false
            // is returned, so the caller retries when the channel is writable.
            result.blockingOps &= ~4;
            result.channel = this.sc;
            return true;
        }
        else
        {
            result.blockingOps |= 4;
            result.channel = this.sc;
            return false;
        }
    }
    
    public long getKeepAlive() {
        return 0;
    }

    /**
     * try to close the socket cleanly
     */
    public final boolean close(EvsNetworkLinkResult result, boolean forceClose) throws EEvsIOException
    {
        // Closes the listening socket first. A connected client gets the configured linger, then
        // output and input shutdown, each failure ignored so the close still happens. A channel
        // that is already closed is ignored, and the method always returns true.
        try
        {
            if(this.ssc != null) this.ssc.socket().close();

            if(this.sc != null)
            {
                // best effort method to protect data
                if(sc.isConnected())
                {
                    try {
                        // With linger on, closing waits up to the configured time in seconds for
                        // unsent data; with it off, close returns at once.
                        if(m_config.getTCPLinger())
                        {
                            sc.socket().setSoLinger(true, m_config.getTCPLingerTime());
                        }
                        else
                        {
                            sc.socket().setSoLinger(false, 0);
                        }
                    }
                    catch(SocketException e)
                    {
                    }
                    
                    try
                    {
                        // Shutting down output first sends end-of-stream after any queued bytes,
                        // before input is shut down.
                        sc.socket().shutdownOutput();
                    }
                    catch(IOException e)
                    {
                    }
                    
                    try
                    {
                        sc.socket().shutdownInput();
                    }
                    catch(IOException e)
                    {
                    }                         
                }  
                
                sc.socket().close();
            } 
        }
        catch   ( ClosedChannelException e )
        {
            //channel was already closed;
        }
        catch   ( IOException ioe )
        {
            throw new EEvsIOException(prAccessor.getString("close"), ioe);
        }
        return true;
    }
                
    public final int getRequestedHeaderReserve()
    {
        return 0;
    }

    public final int getRequestedTrailerReserve()
    {
        return 0;
    }  



    //Inner classes for queued writes
    
    public final class WriteOperation
    {
        /**
         * next links the queue. size is fixed at the remaining byte count when queued, and the
         * memory accounting depends on it, so buffer positions must not be moved before queuing.
         */
        public WriteOperation next = null;
        public final ByteBuffer buffer;
        public final IEvsAsyncWriteListener listener;
        public final int size;
        
        public WriteOperation(final ByteBuffer b, final IEvsAsyncWriteListener listener)
        {
            this.buffer = b;
            
            this.listener = listener;
            this.size = b.remaining();
        }
    }
    
    /**
     * Singly linked FIFO from m_head to m_tail. m_bufferCount and m_memorySize track the number of
     * entries and the sum of their original sizes, and the class has no locking.
     */
    public final class WriteQueue
    {
        /**
         * Both are null exactly when the queue is empty, which addWrite and removeFirst depend on.
         */
        WriteOperation m_tail, m_head;
        int m_bufferCount = 0;
        int m_memorySize = 0;
        
        /**
         * Counts unwritten bytes. Only the head can be partly sent, so only its consumed bytes are
         * subtracted, for example 1500 - (1000 - 700) = 1200.
         */
        public final int getMemorySize()
        {
            if(m_bufferCount == 0) return 0;
            return m_memorySize - (m_head.size - m_head.buffer.remaining());
        }
        
        /**
         * Appends at the tail, so buffers are written in the order they were added.
         */
        public final void addWrite(ByteBuffer buffer, IEvsAsyncWriteListener listener)
        {
            WriteOperation op = new WriteOperation(buffer, listener);
            
            //enqueue with listener
            if(m_tail == null)
            {
                m_head = m_tail = op;
            }
            else
            {
                m_tail.next = op;
                m_tail = op;
            }
            ++m_bufferCount;
            this.m_memorySize += op.size;
        } 
        
        /**
         * Stops at the first buffer with bytes left, so a finished buffer behind an unfinished one
         * waits. Each listener runs after its entry is removed, in queue order.
         */
        public final void removeCompletedOps()
        {
            while(m_head != null && !m_head.buffer.hasRemaining())
            {
                WriteOperation op = removeFirst();
                
                if(op.listener != null) op.listener.onAsyncWriteComplete(op.buffer);
            }  
        }

        /**
         * Subtracts the original size, not the remaining bytes, matching what addWrite added.
         * Returns null on an empty queue.
         */
        public final WriteOperation removeFirst()
        {
            if(m_head != null)
            {                
                WriteOperation ret = m_head;

                --m_bufferCount;
                this.m_memorySize -= ret.size;
                if(m_head.next != null)
                {
                    m_head = m_head.next;
                }
                else
                {
                    m_tail = null;
                    m_head = null;
                }
                return ret;
            }
            return null;
        }

        /**
         * The array holds the queued ByteBuffer objects themselves, so a gathering write through
         * it advances the queued buffers' positions.
         */
        public final ByteBuffer[] getBufferArray()
        {
            ByteBuffer[] array = new ByteBuffer[m_bufferCount];

            WriteOperation op = m_head;
            for(int i = 0; i < m_bufferCount; ++i)
            {
                array[i] = op.buffer;
                op = op.next;
            }

            return array;
        }

        /**
         * Drops every entry without calling listeners.
         */
        public final void clear()
        {
            while(m_head != null) { removeFirst();}
        }
        
        public final String toString()
        {
            // The memory figure is the original total, not the unwritten bytes from getMemorySize.
            return "WS- Pending Buffers: " + m_bufferCount + ", Memory: " + m_memorySize;
        }
    }

    private static final void debug(final String msg, final Throwable t)
    {
        // Prints to standard output, with the stack trace when an exception is given.
        if(t != null)
        {
            System.out.println("EvsTCPNetworkLink: " + msg + " Related Exception: " + t.getMessage());
            t.printStackTrace();
        }
        else
        {
            System.out.println("EvsTCPNetworkLink: " + msg);
        }
    }
    private static final void debug(final String msg)
    {
        debug(msg,null);
    }
}
