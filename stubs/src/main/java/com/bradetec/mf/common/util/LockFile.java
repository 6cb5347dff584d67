// Stand-in for the management framework's LockFile (outside code we do not have).
package com.bradetec.mf.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * An exclusive lock on a file, held by this process until unlock (or exit).
 */
public class LockFile
{
    private final File m_file;
    private RandomAccessFile m_raf;
    private FileLock m_lock;

    public LockFile(String path)
    {
        m_file = new File(path);
    }

    /** True if the lock was taken; false if another holder has it. */
    public synchronized boolean lock()
    {
        if (m_lock != null)
        {
            return true;
        }
        try
        {
            File dir = m_file.getAbsoluteFile().getParentFile();
            if (dir != null)
            {
                dir.mkdirs();
            }
            m_raf = new RandomAccessFile(m_file, "rw");
            FileChannel ch = m_raf.getChannel();
            m_lock = ch.tryLock();
        }
        catch (IOException | OverlappingFileLockException e)
        {
            m_lock = null;
        }
        if (m_lock == null)
        {
            close();
            return false;
        }
        return true;
    }

    public synchronized void unlock()
    {
        try
        {
            if (m_lock != null)
            {
                m_lock.release();
            }
        }
        catch (IOException e)
        {
            // the channel is closed below
        }
        m_lock = null;
        close();
        m_file.delete();
    }

    private void close()
    {
        try
        {
            if (m_raf != null)
            {
                m_raf.close();
            }
        }
        catch (IOException e)
        {
            // nothing held any more
        }
        m_raf = null;
    }
}
