package progress.message.broker;

import java.io.File;
import java.io.IOException;

/**
 * This class implements random access file using system calls.
 */
 
public class NativeRandomAccessFile implements ILogRandomAccessFile {

    
    private int m_fileHandle;

    static {
	// The class cannot be used until this native library loads; a missing library fails class
	// initialization, not construction.
	System.loadLibrary("NativeRandomAccessFile");
    }
    
    /**
       Construct an RAF
       @param path file to open
       @param mode either "r" or "rw" 
    */
    public NativeRandomAccessFile(String path, String mode) throws IOException, IllegalArgumentException {
	// Mode is compared exactly, so "RW" or "rws" are rejected rather than treated as read-write.
	boolean rw = mode.equals("rw");
	if (!mode.equals("r") && !rw) {
	    throw new IllegalArgumentException("mode must be r or rw");
	}
	// The handle is an int owned by this object; it stays set after close, so calls after close
	// pass a stale handle to native code.
	m_fileHandle = open(path, rw);
    }
    
    /**
       Construct an RAF
       @param file file to open
       @param mode either "r" or "rw" 
    */
    public NativeRandomAccessFile(File file, String mode) throws SecurityException, IOException, IllegalArgumentException {
	// A null file throws NullPointerException here, before any mode check.
	this(file.getPath(), mode);
    }

    /**
       Seek to the specified position in the file.
    */
    public void seek(long pos) throws IOException {
	nativeSeek(m_fileHandle, pos);
    }

    /**
       Returns the length of the file.
       @return length of the file in bytes
       @throws IOException
    */
    public long length() throws IOException {
	return nativeLength(m_fileHandle);
    }

    /**
       Closes the file.
       After this operation a file handle is no longer valid.
       @throws IOException
    */
    public void close() throws IOException {
	nativeClose(m_fileHandle);
    }

    /** dummy method, not useful for NativeRandomAccessFile */
    public void sync() throws IOException {
    }

    /**
       Read up to b.length bytes

       @param b bytes will be read in this array
       @returns number of bytes read
       @throws IOException
    */
    public int readRAF(byte[] b) throws IOException, NullPointerException {
	return readRAF(b, 0, b.length);
    }
    
    /**
       Read up to len bytes from the file and put them in the
       specified byte array.
       
       @param b bytes will be read in this array
       @param off offset in the array to begin placing bytes
       @param len number of bytes to read;  the array size which is checked
       @return number of bytes read
       @throws IOException
       @throws NullPointerException
       @throws IndexOutOfBoundsException
    */
    public int readRAF(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException {
	// The bounds check runs before the null check, so a null array throws NullPointerException
	// from b.length, not from the explicit check.
	int readBytes = checkIndexAndByteAndGetLen(off, len, b);
	// Both readBytes and len carry the same value, because the helper returns len unchanged.
	return nativeRead(m_fileHandle, readBytes, b, off, len);
    }

    /**
       Write given bytes to file.

       @param b source byte array
       @throws IOException
    */
    public void write(byte[] b) throws IOException, NullPointerException {
	write(b, 0, b.length);
    }

    /**
       Write len bytes from the specified byte array to the file.

       @param b source byte array
       @param off offset in the array to read from
       @param len number of bytes to read;  the given array size is checked
       @throws IOException
       @throws NullPointerException
       @throws IndexOutOfBoundsException
    */
    public void write(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException {
	int writeBytes = checkIndexAndByteAndGetLen(off, len, b);
	// No check is made that len is non-negative; for example off 0 and len -1 on a 10-byte array
	// passes and reaches native code.
	nativeWrite(m_fileHandle, writeBytes, b, off, len);
    }

    private int checkIndexAndByteAndGetLen(int off, int len, byte[] b) {
	// off + len is int arithmetic and can overflow; off 1 with len Integer.MAX_VALUE wraps
	// negative and passes this test.
	if (off < 0 || off + len > b.length) {
	    throw new IndexOutOfBoundsException();
	}
	// This branch is never reached: a null array has already failed on b.length above.
	if (b == null) {
	    throw new NullPointerException();
	}
	return len;
    }

    /** dummy method, not useful for NativeRandomAccessFile */
    public void setLength(long length) {
    }

    
    /**
       Open the given file.
       @param path file to open
       @param rw if true the file is opened for both reading and writing.
       @returns a file handle to be used for accessing opened file.
    */ 
    private native int open(String path, boolean rw) throws IOException;

    /**
       Seek to the specified position in the file.
       @param fileHandle file handle of the file whose pointer is to be positioned.
    */
    private native void nativeSeek(int fileHandle, long pos) throws IOException;

    /** 
	Close the file referred by fileHandle
	@param fileHandle file handle of the file to be closed
	@throws IOException
    */
    private native void nativeClose(int fileHandle) throws IOException;
    
    /**
       Read up to len bytes from the file, which is referred by fileHandle and 
       put them in the specified byte array.
       
       @param fileHandle file handle that is referred to an open file 
       @param b bytes will be read in this array
       @param off offset in the array to begin placing bytes
       @param len number of bytes to read;  the array size which is checked during execution of this method
       @return number of bytes read
       @throws IOException
    */
    private native int nativeRead(int fileHandle, int readBytes, byte[] b, int off, int len) throws IOException;
    
    /**
       Write len bytes from the specified byte array to the file referred by the given fileHandle
       
       @param fileHandle file handle of the file where the write is to be performed
       @param b src byte array
       @param off offset in the array to read from
       @param len number of bytes to read;  the array size which is checked during execution of this method
       @throws IOException
    */
    private native void nativeWrite(int fileHandle, int writeBytes, byte[] b, int off, int len) throws IOException;
    
    /**
       @param fileHandle file handle of the file where the length is to be found
       @return length of the file in bytes
       @throws IOException
    */
    public native long nativeLength(int fileHandle) throws IOException;
}
