// Stand-in for the object-store engine's dbdump DBCopy (outside code we do not have).
package com.odi.tools.dbdump;

import java.io.File;
import java.io.IOException;

import com.odi.ObjectStoreException;
import com.odi.StoreFile;

/**
 * Copies the live objects and roots of a database into a new database, leaving out the space
 * taken by changes and destroyed objects (the new database's log starts empty). The source must
 * not be changed during the copy.
 */
public class DBCopy
{
    private final String m_source;
    private final String m_target;
    private final String m_workingDir;
    private LogTarget m_logger;
    private IStopIndicator m_stopper;

    /**
     * @param source the database to copy (its .odb file)
     * @param target the new database (its .odb file)
     * @param workingDir directory for the copy's temporary files
     */
    public DBCopy(String source, String target, String workingDir)
    {
        m_source = source;
        m_target = target;
        m_workingDir = workingDir;
    }

    public void setLogger(LogTarget lt)
    {
        m_logger = lt;
    }

    public void setStopper(IStopIndicator stopper)
    {
        m_stopper = stopper;
    }

    /** Checks that the source exists and the target's directory can be written. */
    public void init()
    {
        if (!new File(m_source).exists())
            throw new ObjectStoreException("Database to copy does not exist: " + m_source);
        File dir = new File(m_target).getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
            throw new ObjectStoreException("Cannot create directory " + dir);
        log("info", "copy of " + m_source + " to " + m_target + " (working directory " + m_workingDir + ")");
    }

    public void copy()
    {
        try {
            int n = StoreFile.copy(m_source, m_target, m_stopper);
            log("result", "copied " + n + " objects from " + m_source + " to " + m_target);
        } catch (IOException e) {
            throw new ObjectStoreException("Copy of " + m_source + " failed: " + e, e);
        }
    }

    /** Removes what a failed copy left behind. */
    public void cleanup()
    {
        File tmp = new File(m_target + ".tmp");
        if (tmp.exists() && tmp.delete())
            log("info", "deleted " + tmp);
    }

    private void log(String type, String message)
    {
        if (m_logger != null)
            m_logger.log(type, message);
    }
}
