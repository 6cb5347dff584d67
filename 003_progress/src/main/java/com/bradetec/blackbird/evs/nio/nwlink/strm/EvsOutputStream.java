package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

public class EvsOutputStream extends OutputStream implements IEvsAsyncWriteListener {
    private         static final boolean DEBUG 					  = false;	
    private         static final boolean DEBUG_PERFORMANCE    = false;  
    private			static final boolean DEBUG_BYTES 		  = false;  
    private			static final boolean DEBUG_UNEXPECTED     = false;
									
    private final IEvsNetworkLink m_link;
    private final SelectableNetworkLinkResult m_netResult; 
    private final boolean m_isBlocking;
    private final Selector m_selector;
    private final boolean USE_SIMPLE_BUFFER;
    
    // Simple implementation that uses only one buffer
    private final BufferSizeManager m_bufMan;
    private final int m_maxBufferSize;
    private final boolean m_buffered;
    private ByteBuffer  m_outputBuffer  = null;
    private int m_outDataPos = 0;
    private int m_writesOutstanding = 0;

    // Heap-based implementation that carves write buffers out of one direct buffer
    private final BufferHeap m_bufferHeap;
    
    /**
     * Create an output stream for a link
     * @param link
     * @param maxBufferSize if > 0 desired max buffer size for this stream, otherwise stream will be unbuffered
     * @param minBufferSize desired min buffer size for this stream
     * @param initialBufferSize desired initial buffer size for this stream
     * @throws SocketException
     * @throws IOException
     */
    public EvsOutputStream(IEvsNetworkLink link, int maxBufferSize, int minBufferSize, int initialBufferSize) throws SocketException, IOException	
    {
    	this(null, null, link, maxBufferSize, minBufferSize, initialBufferSize);
    }
    
    /*
     * private constructor for sub streams
     */
    private EvsOutputStream(EvsOutputStream parent, Selector selector, IEvsNetworkLink link, int maxBufferSize, int minBufferSize, int initialBufferSize) throws SocketException, IOException	
    {
       	m_link = link;  
        if ( parent != null )
        	m_netResult = parent.m_netResult;
        else
        	m_netResult = new SelectableNetworkLinkResult();
        
        m_isBlocking = m_link.isBlocking();
        if ( selector == null )
        {
        	if ( !m_isBlocking )
        		m_selector = Selector.open();
        	else
        		m_selector = null;
        }
        else
        	m_selector = selector;
        
        // A maximum size of zero or less makes the stream unbuffered; every write then goes to the
        // link at once in the simple path.
        m_buffered = (maxBufferSize > 0);
        
        if (m_buffered) {
        	// The system property chooses the single-buffer path; otherwise a BufferHeap splits
        	// one direct buffer into several writes that can be in flight at once.
        	USE_SIMPLE_BUFFER = Boolean.valueOf(System.getProperty("USE_SIMPLE_OUTPUT_BUFFER", "false"));
        	m_maxBufferSize = maxBufferSize;
        	if (USE_SIMPLE_BUFFER) {
        		m_bufMan	= new BufferSizeManager(
        						4096,
        						1e-05F,
        						maxBufferSize,
        						minBufferSize,
        						initialBufferSize, 
        						1);
        		
        		m_outputBuffer = ByteBuffer.allocateDirect(maxBufferSize);
        		configBufferPositionAndLimit();
        		m_bufferHeap = null;
        	} else {
        		m_bufferHeap = new BufferHeap(maxBufferSize, minBufferSize, initialBufferSize, link.getNetworkLinkConfig().getSocketMaxSendBufferSize());  
        		m_bufMan = null;
        	}
        }
        else {
        	USE_SIMPLE_BUFFER	= true;
        	m_bufMan			= null;
        	m_maxBufferSize 	= 0;
        	m_bufferHeap 		= null;
        }
    }    
    
    /**
     * Create a buffered stream which shares the same selector as this one
     * @param maxBufferSize
     * @param minBufferSize
     * @param initialBufferSize
     * @return EvsOutputStream
     * @throws IOException
     */
    final public EvsOutputStream createBufferedStream(int maxBufferSize, int minBufferSize, int initialBufferSize) throws IOException
    {
    	// A stream that is already buffered is returned as it is; an unbuffered one creates a
    	// buffered child sharing its selector and network result.
    	if ( m_buffered )
    		return this;
    	return new EvsOutputStream(this, m_selector, m_link, maxBufferSize, minBufferSize, initialBufferSize);
    }
   
    /**
     * Close the stream -- sends what is still buffered, then closes the selector of a non-blocking stream.
     */
    @Override
    final public void close() throws IOException
    {
    	try {
    		flush();
    	} finally {
    		// The child streams share the selector, so closing any stream closes it for all of them.
    		if ( !m_isBlocking )
    			m_selector.close();
    	}
    }
    
    @Override
    final public void onAsyncWriteComplete(ByteBuffer buffer) 
    {
        if(buffer != null) {
            // A null buffer is ignored and does not lower the outstanding count.
            m_writesOutstanding--;
        }
    }
    
    @Override
    final public void flush() throws IOException 
    {
        if (USE_SIMPLE_BUFFER) {
	        if (!m_buffered) return;
	
	        // Only a position beyond the header reserve start means data was written; otherwise
	        // flush does nothing.
	        if(m_outputBuffer.position() <= m_outDataPos) {
	            return; // nothing to flush
	        }
	        
	        try {
	        	
	            m_outputBuffer.flip();
	            // After flip, position is set to m_outDataPos so the link sees the reserved header
	            // area in front of the data and can fill it.
	            m_outputBuffer.position(m_outDataPos);
	            
	            // The counter is raised once addWrite has queued the buffer, so linkFlush waits for
	            // it; onAsyncWriteComplete lowers it.
	            m_link.addWrite(m_outputBuffer, this);
	            
	            m_writesOutstanding++;
	            
	            linkFlush();
	
	        } catch (EEvsIOException eeioe) {
	    		Exception e = eeioe.getExtendedException();
	    		if ( e != null && e instanceof IOException )
	    			throw (IOException) e;
	    		else {
	    			IOException ioe = new IOException(eeioe.getMessage(), eeioe);
	    			throw ioe;
	    		}
	
	        } finally {
	        		        	
	            // The finally block resets the buffer even when the write fails, so later writes
	            // start again after the header reserve.
	            m_outputBuffer.clear();
	            configBufferPositionAndLimit();
	        }
        }
        else //USE_SIMPLE_BUFFER
        {
        	m_bufferHeap.flush();
        }
        
    }

    
    /**
     * write one byte of data.  If no buffering is enabled, this will send the byte immediately.
     * @param b
     * @throws IOException
     */
    @Override
    final public void write(int b) throws IOException {
    	
        if (USE_SIMPLE_BUFFER) {
	    	if (!m_buffered) {
	    		write(new byte[] { (byte) b });
	    		return;
	    	}
	        verifyAndFlush();
	        m_outputBuffer.put((byte) b);
        } else {
        	m_bufferHeap.write(b);
        }
    }
    
    /** 
     * Write a byte array to the connection -- if no buffering is enabled, this will send the array immediately
     * @param byteArray - array of bytes to write
     * 
     * @throws IOException
     */
    @Override
    final public void write(byte[] byteArray) throws IOException {

        write(byteArray, 0, byteArray.length);
    }
    

    /** 
     * Write a byte array to the connection -- if buffering is enabled this will directly send the array if it is not smaller than the buffer.
     * @param byteArray
     * @param startOffset - start offset in the array
     * @param length - length of array to copy
     * 
     * @throws IOException
     */
    @Override
    final public void write(byte[] byteArray, int startOffset, int length) throws IOException {

    	int offset = startOffset;
    	int count = length;

        if (USE_SIMPLE_BUFFER) {

    		// Arrays shorter than the buffer capacity are copied into the buffer, flushing
    		// whenever it fills. Larger ones, and every write when unbuffered, go straight to the
    		// link as a wrapped array.
    		if(m_buffered && count < m_outputBuffer.capacity()) {
    		    // easy case.. put in the buffer straight..
    		    while(count > 0) {
    		        verifyAndFlush();   // to ensure there is always space in the buffer for more output
    
    		        int amountToWrite; 
    		        
    		        if ( m_outputBuffer.remaining() < count )
    		        	amountToWrite = m_outputBuffer.remaining();
    		        else
    		        	amountToWrite = count;
    		        
    		        m_outputBuffer.put(byteArray, offset, amountToWrite); // this will always fit as verifyAndFlush will
    		        								// have written the buffer out to the selector
    		        
    		        offset += amountToWrite;
    		        count  -= amountToWrite;
    		    }
    		} else {
    
    		    // hard case.. buffer has data we must flush, then write byteArray
    		    boolean preBuffered = (m_buffered && m_outputBuffer.position() > m_outDataPos);
    
    		    try {
    
    		        if(preBuffered) {
    		            m_outputBuffer.flip();
    		            m_outputBuffer.position(m_outDataPos);
    
    		            m_link.addWrite(m_outputBuffer, this);
    		            
    		            m_writesOutstanding++;
    		        }
    
    		        // The wrapped array is not copied, so linkFlush has to drain every outstanding
    		        // write before the caller may reuse it.
    		        m_link.addWrite(ByteBuffer.wrap(byteArray, offset, count), this);
    		        m_writesOutstanding++;
    		        linkFlush();
    
    		    } catch (EEvsIOException eeioe) {
    				Exception e = eeioe.getExtendedException();
    				if ( e != null && e instanceof IOException )
    					throw (IOException) e;
    				else {
    					IOException ioe = new IOException(eeioe.getMessage(), eeioe);
    					throw ioe;
    				}
    
    		    } finally {
    		        if(preBuffered) {
    		            m_outputBuffer.clear();
    		            configBufferPositionAndLimit();
    		        }
    		    }
    		}
        }
        else 
        {
        	m_bufferHeap.write(byteArray, offset, count);
        }
    }

    private void verifyAndFlush() throws IOException 
    {
        if(!m_outputBuffer.hasRemaining()) {	// buffer full: need to flush
            flush();
        }
    }

    private void configBufferPositionAndLimit() {
        // Position starts after the header reserve and limit stops before the trailer reserve, so
        // the link can add its framing around the data in place.
        m_outputBuffer.position(m_link.getRequestedHeaderReserve());
        m_outDataPos = m_outputBuffer.position();
        m_outputBuffer.limit(m_outputBuffer.capacity() - m_link.getRequestedTrailerReserve());
    }

    private final void debug(String str) {
        System.out.println("EvsOutputStream" + hashCode() + ": " + str);
    }
    
    // drives the link until all outstanding writes have completed
    private final void linkFlush() throws EEvsIOException, IOException 
    {
    	m_netResult.blockingOps = 0;
    	m_link.write(m_netResult);

    	// This returns only once every queued write has completed. On a non-blocking link it waits
    	// on the shared selector between attempts.
    	while ( m_writesOutstanding> 0 )
    	{
	        if(!m_isBlocking && m_netResult.blockingOps != 0) 
	        {
	       		try 
	       		{
	       			m_netResult.select(m_selector, false);
					
	       		} catch (ClosedSelectorException cse) {
    				
					IOException ioe = new IOException(cse.getMessage(), cse);
					throw ioe;
	       		}
	        }
	        m_link.write(m_netResult);
    	}
    }
    
    final class HeapBuffer implements IEvsAsyncWriteListener 
    {	
    	HeapBuffer  next;
    	HeapBuffer  prev;
    	boolean free = true;
    	int heapPos;
    	int size;
    	int headerReserve;
    	int trailerReserve;
    	int limit;
    	ByteBuffer heapView;
    	private final Heap m_heap;
    	final boolean m_external; 
    	
    	public HeapBuffer(final Heap heap, final int heapPos, final int size)
    	{
    		m_external = false;
    		m_heap = heap;
    		this.heapPos = heapPos;    	    		
    		this.size = size;    		
    	}
    	
        //we don't need to check the size because we know that enough space is available from addWrite()
		@Override
		public final void onAsyncWriteComplete(ByteBuffer buffer) 
		{
			m_heap.returnBuffer(this);  			
		}
		
		@Override
		public String toString()
		{
			return "HeapBuffer{free= " + free + ",size=" + size + ",hdr=" + headerReserve + ",trlr=" + trailerReserve + ",start=" + heapPos + ",end=" + (heapPos + size) + "}";
		}
    }
    
    final class Heap
    {
    	private ByteBuffer m_buf;
    	private final int m_maxHeapSize;
    	private final int m_maxBufferSize;
    	private int m_takenBuffers = 0;
    	private final BufferSizeManager m_bufMan;
    	HeapBuffer m_head;
    	HeapBuffer m_current;
    	
    	int m_headerReserve = 0;
    	int m_trailerReserve = 0;
    	boolean m_checkResize = false; 
    	boolean m_resizing = false;
    	boolean m_prepared = false;

    	Heap(int maxHeapSize, int minHeapSize, int initialHeapSize, int maxBufferSize)
    	{
    		m_maxHeapSize = maxHeapSize;
    		m_maxBufferSize = Math.min(maxBufferSize, maxHeapSize);
    		
    		m_bufMan = new BufferSizeManager(
    					8192,
    					0.001f,
    					maxHeapSize,
    					maxHeapSize,
    					maxHeapSize,
    					2);
    		
    		allocateNewBuffer();	
    	}
    	
    	//must also handle resizing -- resizing requires making sure enough room exists for all free & taken buffers
    	private final void allocateNewBuffer() 
    	{
    		m_buf = null;
    		m_current = null;
    		m_head = null;
    		
    		m_buf = ByteBuffer.allocateDirect(m_bufMan.getBufferSize());
    		m_head = m_current = new HeapBuffer(this, 0, m_buf.capacity()); 		
    	}
    	
    	final void setHeaderReserve(int reserve)
    	{
    	    // Only a growing reserve is checked, so a shrinking or equal value is always accepted.
    	    // The header and trailer together must stay below the per-buffer maximum.
    	    if(reserve > m_headerReserve && (reserve + m_trailerReserve >= m_maxBufferSize))
    		throw new IllegalArgumentException("Header Reserve too large for heap buffer");
    		m_headerReserve = reserve;
    	}

    	final void setTrailerReserve(int reserve)
    	{
    	    if(reserve > m_trailerReserve && (reserve + m_headerReserve >= m_maxBufferSize))
    		throw new IllegalArgumentException("Trailer reserve too large for heap buffer");
    		m_trailerReserve = reserve;
    	}
    	
    	final int write(byte[] data, int offset, int count)
    	{
    		int available = spaceAvailable();
    		
    		if ( available < count)
    		{
    			m_buf.put(data, offset, available );
    			return available;
    		}
    		else
    		{
    			m_buf.put(data, offset, count);
    			return count;
    		}
    	}
    	
    	//inefficient but works
    	final int write(byte b)
    	{
    		if ( spaceAvailable() == 0 )
    			return 0;
    		
    		m_buf.put(b);
    		return 1;
    	}
    	
    	//combined method to prepare for writing, check resize, etc
    	//works only for one buffer at a time, not when rollovers exist
    	private final int spaceAvailable()
    	{
    		if ( !m_prepared)
    		{ 
        		//make sure we'll be able to fit the header/trailer reserve areas (prevent rollover)
        		if ( m_buf.capacity() - m_current.heapPos <= m_headerReserve + m_trailerReserve )
        		{
        			if ( m_current == m_head )
        				throw new IllegalArgumentException("Requested reserve size too large!");
        			
        			//current buffer is not big enough -- rollover to first buffer
        			m_current = m_head;
        		}
    			
        		//used only for counting stats as to resizing only when all buffers freed
       			if ( m_checkResize && m_current == m_head )       				
       			{       				
       				//use size of head buffer to get smallest buffer size in use
       				if ( m_head.free )
       					m_bufMan.updateDataSize(m_buf.capacity() - m_head.size);
       				else
       					m_bufMan.updateDataSize(m_buf.capacity());
       				
       				if ( m_bufMan.getBufferSize() != m_buf.capacity() )
       					m_resizing = true;
       					
       				m_checkResize = false;
       			}
       			
       			if ( m_resizing )
       			{
       				// A new direct buffer replaces the whole heap, so it can only be allocated
       				// when no taken slice still points into the old one; until then the caller
       				// sees no space.
       				if ( m_takenBuffers > 0 )
       					//resizing and stuff taken -- can't do anything right now
       					return 0;
       				
       				allocateNewBuffer();
       				m_resizing = false;
       			}
       			
       			// Zero space makes the BufferHeap callers push data to the link and drive it until
       			// a completed write frees this block.
       			if ( !m_current.free || m_current.size <= m_headerReserve + m_trailerReserve )
       				//current buffer not free, or size is too small for reserve areas
       				return 0;
       			
       			m_current.headerReserve = m_headerReserve;
       			m_current.trailerReserve = m_trailerReserve;
       			
       			// The limit stops at the smaller of this block's size and m_maxBufferSize, minus
       			// the trailer reserve, so one write never exceeds the socket send size nor spills
       			// into the next block. Example: heapPos 0, size 100000, max 65535, trailer 16
       			// gives a limit of 65519.
       			m_buf.limit(m_current.heapPos + Math.min(m_current.size, m_maxBufferSize) - m_trailerReserve );
       			m_buf.position(m_current.heapPos + m_headerReserve);
       			m_current.limit = Math.min( m_current.heapPos + m_maxBufferSize, m_buf.capacity()) - m_trailerReserve;
       			m_prepared = true;
       			// m_prepared stays true until takeBuffer, so writes in between keep adding to the
       			// same block without resetting position.
       			m_checkResize = true;
    		} 
   			// The limit is set again on every call, even once prepared, because takeBuffer and
   			// write move position and limit on the shared m_buf.
   			m_buf.limit(m_current.heapPos + Math.min(m_current.size, m_maxBufferSize) - m_trailerReserve );
   			return m_buf.remaining();
    	}
    	
    	final HeapBuffer takeBuffer()
    	{
    		if ( !hasData() )
    			return null;
    		
    		int newSize, leftover;
    		
    		// The slice ends after the trailer reserve, so the view covers header, data and
    		// trailer; its capacity becomes the block's new size and the rest of the block is
    		// handed on.
    		int limit = m_buf.position() + m_current.trailerReserve;
    		//set heap view to include valid data only
    		m_buf.position(m_current.heapPos);
    		m_buf.limit(limit);
    		m_current.heapView = m_buf.slice();
    		//reset buffer position and limit to exclude reserve areas
    		m_current.heapView.position(m_current.headerReserve);
    		m_current.heapView.limit(m_current.heapView.capacity() - m_current.trailerReserve);

    		//resize the heap buffer heapView size to be the same as the data written
    		newSize = m_current.heapView.capacity();
    		//remaining heap space to hand over to the next buffer
    		leftover = m_current.size - newSize;
    		m_current.size = newSize;
    		HeapBuffer ret = m_current;
    		ret.free = false;
    		
    		m_takenBuffers++;
    		m_prepared = false;

    		if (leftover > 0)
    		{
    			//get next or create a new one
    			if ( ret.next != null && ret.next.free )
    			{
    				// The leftover is merged into a free neighbour by moving its start back, so
    				// adjacent free space stays one block and is not split into pieces.
    				ret.next.heapPos -= leftover;
    				ret.next.size += leftover;
    			}
    			else
    			{	
    				// A new free block starts at the end of the taken slice and is linked between
    				// ret and its old successor, keeping the list ordered by heap position.
    				HeapBuffer hb = new HeapBuffer(this, limit, leftover);
    				hb.next = ret.next;
    				hb.prev = ret;
    				ret.next = hb;
    				
    				if ( hb.next != null )
    					hb.next.prev = hb;
    			}
    		}
    		
    		// After the last block the heap wraps to m_head, so space at the start freed by
    		// completed writes is used again.
    		if ( ret.next == null )
    		{
    			//rollover!
    			m_current = m_head;
    		}
    		else
    			m_current = ret.next;
    		
    		return ret;
    	}
    	
    	final void returnBuffer(HeapBuffer b)
    	{
    		m_takenBuffers--;
    		
    		// A returned block merges into a free previous neighbour and leaves the list;
    		// otherwise it is just marked free. It never merges with a free next block.
    		if ( b.prev != null && b.prev.free )
    		{
    			b.prev.next = b.next;
    			if ( b.next != null )
    				b.next.prev = b.prev;
    			b.prev.size += b.size;
    			b.prev = null;
    			b.next = null;
    		}
    		else
    		{
    			b.heapView = null;
    			b.free = true;
    		}
    	}
    	
    	final boolean hasSpace()
    	{
    		return spaceAvailable() > 0;
    	}
    	
    	final boolean hasData()
    	{
    		// Data exists only once position has passed the header reserve of the prepared block.
    		return m_prepared && (m_buf.position() > m_current.heapPos + m_current.headerReserve);
    	}
    	   	
    	@Override
    	public String toString()
    	{
    		String result = "Heap: "+ m_buf + "; Buffers: ";
    		for ( HeapBuffer b = m_head; b != null; b = b.next)
    		{
    			if ( b == m_current )
    				result += "->" + b + "<-";
    			else
    				result += b; 
    		}
    		return result;
    	}
    }
    
    final class BufferHeap
    {	
    	final Heap m_heap;
    		
    	public BufferHeap(int maxBufferSize, int minBufferSize, int initialBufferSize, int socketMaxSendBufferSize )
    	{
    		// One byte less than the socket maximum send size caps each slice.
    		this.m_heap = new Heap(maxBufferSize, minBufferSize, initialBufferSize, socketMaxSendBufferSize -1);  //this gives room for potential socket header
    		m_heap.setHeaderReserve(m_link.getRequestedHeaderReserve());
    		m_heap.setTrailerReserve(m_link.getRequestedTrailerReserve());	
    	}
    	
    	final void write(byte[] byteArray, int startOffset, int length) throws IOException
    	{
    		int offset = startOffset;
    		int count = length;
    		
    		int written;
    		
    		while ( count > 0 )
    		{
    			ensureFreeSpace();
    			
    			written = m_heap.write(byteArray, offset, count);
    			if ( count == written )
    				return;
    			
    			count -= written;
    			offset += written;
    		}
    	}
    	
    	final void write(int b) throws IOException
    	{
    		while ( m_heap.write((byte) b) == 0 )
    			ensureFreeSpace();
    	}
    	
    	//adds stuff to the pipe, assume I/O capable operation (free buffers, etc)
    	final void moveDataToLink() throws IOException
    	{
    		try
    		{
    			HeapBuffer buf = this.m_heap.takeBuffer();
    			if ( buf == null)
    				//nothing to write out
    				return;
    			m_link.addWrite(buf.heapView, buf);  //send view buffer off...
    		} 
            catch (EEvsIOException eeioe) {
    			Exception e = eeioe.getExtendedException();
    			if ( e != null && e instanceof IOException )
    				throw (IOException) e;
    			else {
    				IOException ioe = new IOException(eeioe.getMessage(), eeioe);
    				throw ioe;
    			}
    		}
    		driveLink(false, false);
    	}
    	
    	final void ensureFreeSpace() throws IOException
    	{
    		if ( !m_heap.hasSpace() )
    		{
    			moveDataToLink();
    			//must move data and then drive link partially until have a free buffer/space
    			//heap may have space overall but not in one buffer -- so potential infinite loop..
    			while ( !m_heap.hasSpace() )    		
    				driveLink(true, true);
    		}
    	}
    	
    	final void flush() throws IOException
    	{
    		moveDataToLink();
    		//now must drive the pipe until it's empty or in blocking mode...
    		while ( !driveLink(true, false)) {};
    	}
    	    	
    	//only pass blocking = false, if returning is happening...
    	//otherwise returning won't be freed
    	private final boolean driveLink(boolean block, boolean freeBuffers) throws IOException
    	{
			
			// A non-blocking link that reported blocking operations waits on the selector first.
			// With block false the select does not wait, and an unchanged blockingOps means no
			// progress, so the method returns false without writing.
			if(!m_isBlocking && m_netResult.blockingOps != 0) 
			{
				int oldOps = m_netResult.blockingOps;
				
				try 
				{
					m_netResult.select(m_selector, !block);
					if ( !block && oldOps == m_netResult.blockingOps )
						//nothing happened
						return false;
					
				} catch (ClosedSelectorException cse) {
					
					IOException ioe = new IOException(cse.getMessage(), cse);
					throw ioe;
				}
			}
        	try {
        		
        		//check blocking mode...if not intending to block but have a socket buffer may run out of space, will block!!
                m_netResult.freeBuf = freeBuffers;
                boolean success = m_link.write(m_netResult);
                
                //check for header/trailer limit changes...
                m_heap.setHeaderReserve(m_link.getRequestedHeaderReserve());
        		m_heap.setTrailerReserve(m_link.getRequestedTrailerReserve());	
        		
        		return success;
        	} catch (EEvsIOException eeioe) {
        		Exception e = eeioe.getExtendedException();
        		if ( e != null && e instanceof IOException )
        			throw (IOException) e;
        		else {
        			IOException ioe = new IOException(eeioe.getMessage(), eeioe);
        			throw ioe;
        		}
            }
    	}
    	
    }
}
