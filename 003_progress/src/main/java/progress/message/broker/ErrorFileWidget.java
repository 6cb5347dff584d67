package progress.message.broker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reads the broker's error message files (Config.ERROR_MSG_FILES_DIR, one file
 * per prefix and language). An entry of a file starts with a line
 * "$error <id>" followed by its "$text", "$severity", "$cause" and "$action"
 * lines. readErrorFile indexes a file (error id -> position of the line after
 * its "$error" line) and keeps it open for ResolveError to read the entries.
 */
class ErrorFileWidget
{
    /** readErrorFile result when the file cannot be read */
    static final int FILE_NOT_READABLE = -4;

    /** file name -> open file */
    private final Hashtable m_files = new Hashtable();

    ErrorFileWidget()
    {
    }

    /**
     * Indexes the entries of the file into table (the error id as a string ->
     * Long file position).
     * @return the number of entries read, or FILE_NOT_READABLE
     */
    synchronized int readErrorFile(String fileName, Hashtable table)
    {
        RandomAccessFile raf = getRandomAccessFile(fileName);
        if (raf == null)
        {
            return FILE_NOT_READABLE;
        }
        int count = 0;
        try
        {
            // Rewinds because the file stays open and may already have been read from.
            raf.seek(0);
            String line;
            while ((line = raf.readLine()) != null)
            {
                StringTokenizer st = new StringTokenizer(line);
                if (st.hasMoreTokens() && st.nextToken().equals("$error") && st.hasMoreTokens())
                {
                    // Lines with "$error" but no id are skipped. A repeated id keeps the later
                    // position, and each copy adds to count.
                    table.put(st.nextToken(), new Long(raf.getFilePointer()));
                    count++;
                }
            }
        }
        catch (IOException e)
        {
            // On a read failure the count is lost, though entries already put stay in table.
            return FILE_NOT_READABLE;
        }
        return count;
    }

    /**
     * @return the open error file of that name (opened on first use), or null
     *         if it does not exist or cannot be opened
     */
    synchronized RandomAccessFile getRandomAccessFile(String fileName)
    {
        RandomAccessFile raf = (RandomAccessFile) m_files.get(fileName);
        if (raf != null)
        {
            return raf;
        }
        File f = new File(fileName);
        if (!f.isAbsolute())
        {
            // Relative names resolve against the configured directory, with backslashes turned
            // into the platform separator.
            f = new File(Config.ERROR_MSG_FILES_DIR.replace('\\', File.separatorChar), fileName);
        }
        if (!f.isFile())
        {
            return null;
        }
        try
        {
            raf = new RandomAccessFile(f, "r");
        }
        catch (IOException e)
        {
            return null;
        }
        // Cached under the name as given. A failed open is not cached, so it is tried again on the
        // next call.
        m_files.put(fileName, raf);
        return raf;
    }
}
