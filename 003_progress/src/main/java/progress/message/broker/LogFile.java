/*
 * Manages a pair of recovery log files used in alternation: one is current for reading or writing,
 * and the other holds older records or is not yet used. Each file starts with a header of a short
 * version and a long timestamp, and open rejects a pair whose timestamps differ. beginRead
 * positions a read stream at a syncpoint, or without one at the file with the older version, and
 * readLog feeds events to a listener, moving to the other file through continuation. beginWrite
 * then resumes writing where reading stopped, startNewFile switches files, and
 * beginSyncpoint/endSyncpoint record syncpoint positions and protect the latest one from being
 * overwritten.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;

// deal with two log files, ensuring the one which is not current is older
class LogFile extends DebugObject
{
    /**
     * Header size in bytes: setvers writes a 2-byte short version plus an 8-byte long timestamp,
     * so 2 + 8 = 10, and readers and writers seek here to skip the header.
     */
    final static int OVERHEAD = 10;

    /**
     * Versions advance modulo this value, so they stay in 0..32767; from 32767 the next version is
     * (32767 + 1) % 32768 = 0, which versCompare treats as newer.
     */
    private final static int VERS_MOD = 32768;

    // representation of the two files
    private LogStreamFile               m_file[];

    // paths of the two files (used for copying)
    private String                      m_filePaths[]; 

    /**
     * Version read from or written to each file's header; a created file 1 holds (short)0xffff,
     * i.e. -1, which beginRead treats as "no data on the second file".
     */
    private short                       m_version[]   = new short[2]; // [0-> V1, 1-> V2]
    /**
     * Creation timestamp of each file; both must be equal for open to accept the pair, and
     * startNewFile rewrites it unchanged.
     */
    private long                        m_timestamp[] = new long[2];

    /**
     * Current file and its index always change together through currentFile, so m_curfile is
     * m_file[m_curfile_no].
     */
    private LogStreamFile               m_curfile;
    private int                         m_curfile_no; // 0 or 1
    /**
     * At most one of these streams is in use: beginRead clears m_logos, and beginWrite takes its
     * start position from m_logis and then clears it.
     */
    private LogInputStream              m_logis;      // stream for R/O
    private LogOutputStream             m_logos;      // stream for R/W

    /**
     * Set between beginSyncpoint and endSyncpoint.
     */
    private boolean                     m_inSync;
    /**
     * Start location of the syncpoint in progress, set by beginSyncpoint and cleared by
     * endSyncpoint.
     */
    private SyncpointLoc                m_syncLoc;
    /**
     * Location of the last completed syncpoint; its position is protected in its file until the
     * next endSyncpoint unprotects it.
     */
    private SyncpointLoc                m_syncLast;
    private SyncpointLoc                m_syncLastInDb; //Last SP written to DB
    /**
     * Bytes from the last syncpoint to the write position at endSyncpoint, or 0 when the writer
     * had already moved to the other file.
     */
    private long                        m_syncLastSize;

    /**
     * Static state used only by the dump tool; setting it per dump means only one dump can run in
     * a JVM at a time.
     */
    private static boolean              s_nofilter = true;
    private static volatile PrintWriter  s_pw   = null;
    private static volatile Properties   s_filters = null;

    // Initialize dbg object for failover debugging
    private  DebugObject DbgSP = null;

    //============================================================
    // Construct without opening files
    //============================================================
    LogFile() throws IOException
    {
        super( DebugState.GLOBAL_DEBUG_ON ? "LogFile" : null );
        DbgSP = new DebugObject("DebugSyncpoint");
        if (DbgSP.getDebug())
            DbgSP.debug( "Enabled" );
    }

    //============================================================
    // Open files: configured paths
    //============================================================
    public void open() throws IOException
    {
        // Uses the configured paths and block size, the same paths reset and getSize refer to.
        open( Config.LOG_FILE_1, Config.LOG_FILE_2 );
    }

    //============================================================
    // Open files: specified paths
    //============================================================
    public void open( String logFile1, String logFile2) throws IOException
    {
        
        open(logFile1, logFile2, Config.LOG_BLOCK_SIZE);
    }


    public void open( String logFile1, String logFile2, int blockSize) throws IOException
    {
        if ( DEBUG )
            debug( "initializing" );

        // Both files must already exist; this method only opens them, while creation is done by
        // the timestamp constructor or reset.
        File f1 = new File(logFile1);
        File f2 = new File(logFile2);
        if (!f1.exists())
            throw new FileNotFoundException(logFile1);
        if (!f2.exists())
            throw new FileNotFoundException(logFile2);
        
        m_file = new LogStreamFile[2];
        m_file[0] = new LogStreamFile( logFile1 , blockSize, Config.LOG_BUFFERED_BLOCKS);
        m_file[1] = new LogStreamFile( logFile2 , blockSize, Config.LOG_BUFFERED_BLOCKS);
        m_filePaths = new String[2];
        m_filePaths[0] = logFile1;
        m_filePaths[1] = logFile2;

        if ( DEBUG )
            debug( "reading version numbers" );
        // Reads each header from the start of the file, filling m_version and m_timestamp for that
        // index.
        getvers( 0 );
        getvers( 1 );
        
        if ( DEBUG )
            debug("File 0 readseq= " + m_file[0].getCurrentReadSequenceNumber() + " writeseq= " +   m_file[0].getCurrentWriteSequenceNumber());
        if ( DEBUG )
            debug("File 1 readseq= " + m_file[1].getCurrentReadSequenceNumber() + " writeseq= " +   m_file[1].getCurrentWriteSequenceNumber());
        // Differing timestamps mean the two files were not initialized together, so startup is
        // refused with both dates in the message.
        if ( m_timestamp[0] != m_timestamp[1] )
        {
            throw new EStartupFailure( prAccessor.getString("STR209") + logFile1  + prAccessor.getString("STR210")+
                                        new Date(m_timestamp[0]) +
                                       ", " + logFile2 + " was initialized " +
                                       new Date(m_timestamp[1]) );
        }

        if ( DEBUG )
            debug( "init done" );
    }

    //============================================================
    // Create new files
    //============================================================
    LogFile( long timestamp ) throws IOException
    {
        super( DebugState.GLOBAL_DEBUG_ON ? "LogFile" : null );
        DbgSP = new DebugObject("DebugSyncpoint");
        if (DbgSP.getDebug())
            DbgSP.debug( "Enabled" );
        // Creates both files at the configured paths and writes fresh headers; m_filePaths is not
        // set here, only in open and reset.
        createFiles();
        configVersionsAndTimestamps(timestamp);
    }

    /**
     * Closes any open files, deletes both configured log files, recreates them and writes fresh
     * headers with the given timestamp, discarding all logged events.
     */
    public void reset( long timestamp ) throws IOException
    {
        if (m_file != null)
        {
            m_file[0].close();
            m_file[1].close();
        }
        File file = new File( Config.LOG_FILE_1);
        file.delete();

        file = new File( Config.LOG_FILE_2 );
        file.delete();

        createFiles();
        m_filePaths = new String[2];
        m_filePaths[0] = Config.LOG_FILE_1;
        m_filePaths[1] = Config.LOG_FILE_2;

        this.configVersionsAndTimestamps(timestamp);
    }
   
    private void configVersionsAndTimestamps(long timestamp) throws IOException
    {
        // File 0 starts as version 1 and file 1 as (short)0xffff = -1, so a boot without a
        // syncpoint reads file 0, because beginRead skips file 1 while its version is -1.
        m_version[0] = 0x0001;
        m_version[1] = (short)0xffff;

        m_timestamp[0] = m_timestamp[1] = timestamp;

        setvers( m_file[0], m_version[0], m_timestamp[0] );
        setvers( m_file[1], m_version[1], m_timestamp[1] );
    }

    private void createFiles() throws IOException
    {
        m_file = new LogStreamFile[2];
        m_file[0] = new LogStreamFile( Config.LOG_FILE_1 );
        m_file[1] = new LogStreamFile( Config.LOG_FILE_2 );
    }
    
    /**
     * Copies the log files into the selected directory.
     * Assumes that this LogFile instance is opened.
     */
    void copy(String targetDirectory) throws IOException
    {
        // Requires an opened instance, since m_filePaths is set by open or reset; copies keep the
        // source file names inside targetDirectory.
        File logFile1 = new File(m_filePaths[0]);
        File logFile2 = new File(m_filePaths[1]);
        
        File targetFile1 = new File(targetDirectory, logFile1.getName());
        File targetFile2 = new File(targetDirectory, logFile2.getName());
        
        
        // The copy always uses an 8192-byte block size, independent of the block size the files
        // were opened with.
        int cmd_log_block_size = 8192;
        
        copy(m_filePaths[0], targetFile1.getAbsolutePath(), cmd_log_block_size);
        copy(m_filePaths[1], targetFile2.getAbsolutePath(), cmd_log_block_size);
    }
    
    private void copy(String sourcePath, String targetPath, int blockSize) throws FileNotFoundException,
                    IOException
    {
        if(DEBUG)
        {
            debug("copying " + sourcePath + " to " + targetPath);
        }
        LogStreamFile.copy(sourcePath, targetPath, blockSize);
    }

    //============================================================
    // read events from log into a listener until end of log,
    //   continuing into the other file at EOF
    //============================================================
    public long readLog( LogInputStream logisParam, EventListener l ) throws IOException
    {
        // The local stream may be replaced by the other file's stream on EOF, so the caller's
        // stream is not the only one read.
        LogInputStream logis = logisParam;
        long lastloc = 0, nextseq = 1;

        try
        {
            DataInputStream  dis = new DataInputStream(logis);
            if ( DEBUG )
                debug( "Starting to read log; position= " + logis.getFilePointer() );
            for ( ; ; ) // loop to end of stream
            {
                // Taken before the read, so lastloc is the start position of the event about to be
                // read, and after a failure it marks where reading stopped.
                lastloc = logis.getFilePointer();

                LogEvent evt = LogEvent.readFromLog(dis);
                if ( DEBUG )
                    debug( "loc= " + lastloc + " read " + evt.toString());

                // An EOF event ends the current file; reading continues in the other file only
                // when continuation says it holds newer records, otherwise the log ends here.
                if ( evt instanceof EOFEvent )
                {
                    if ( DEBUG )
                        debug("Reached EOF " + logis + " " + lastloc);
                    LogInputStream cont = continuation();
                    if (cont != null)
                    {
                        logis = cont;
                        dis = new DataInputStream(logis);
                        if ( DEBUG )
                            debug( "Continuing " + logis );
                        continue;
                    }
                    break;
                }

                // Only traced; a sync end event inside a syncpoint needs no extra handling here.
                if ( ( evt instanceof SyncEndEvt ) && ( m_inSync ) )
                {
                    if ( DEBUG )
                        debug( "SyncEndEvt " + logis + " " + lastloc);
                }

                // An end-of-log event marks the last written record, so reading stops without
                // trying the other file.
                if ( evt instanceof EOLEvent )
                {
                    if ( DEBUG )
                        debug("Reached EOL " + logis + " " + lastloc);
                    break;
                }

                // The next expected sequence number follows the event's range; e.g. an event with
                // seqNo 40 covering 3 numbers gives nextseq 43.
                nextseq = evt.getSeqNo() + evt.getNumSeqNos();
                l.onLogEventRead( evt, lastloc, nextseq );
            }
        } catch(EOFException e)
        {
            handleException(e);
        }  catch(ECorruptLogEvent  e)
        {
            handleException(e);
        }  catch(EUnknownLogEventType e)
        {
            handleException(e);
        } catch (ELogOutOfSequence e)
        {
            handleException(e);
        }
        catch(EMgramFormatError e)
        {
            handleException(e);
        }

        if (DEBUG)
            debug("Calling onEndLog " + lastloc);
        // Called on every normal or error exit, with the start position of the last event
        // examined.
        l.onEndLog( lastloc );

        // Returns 1 when no event was delivered.
        return nextseq;
    }

    /**
     * Logs the exception to the component context only when DEBUG is on; otherwise it is dropped,
     * and the caller carries on as at end of log.
     */
    private <T0 extends Exception> void handleException(T0 e)
    {
        if(DEBUG)
        {
            debug("caught " +  e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
         }
    }

    public long LogicalSize( long physicalsize )
    {
        // Converts using file 0 only; both files are opened with the same block size.
        return m_file[0].LogicalSize( physicalsize );
    }

    private void getvers( int fileno ) throws IOException
    {
        // Reads the header as the first bytes of the file's input stream: a short version, then a
        // long timestamp, matching setvers.
        DataInputStream dis = new DataInputStream( m_file[fileno].getInputStream() );
        m_version[fileno] = dis.readShort();
        m_timestamp[fileno] = dis.readLong();
    }

    private void setvers( LogStreamFile file, short version, long timestamp ) throws IOException
    {
        // Rewrites the header at position 0 and follows it with an end-of-log event, so the file
        // then reads as holding no events after its header.
        LogOutputStream logos = file.getOutputStream();
        try
        {
            logos.seek(0);
        }
        catch(EProtectedBlockReached e)
        {
            //can ignore here, because we're at the beginning
        }
        DataOutputStream dos = new DataOutputStream(logos);
        dos.writeShort( version );
        dos.writeLong( timestamp );
        try {
            (new EOLEvent()).write2log(dos , 14L );
        } catch (ELogEventTooLong e) {
            // The end-of-log event is fixed and small, so a too-long failure is treated as an
            // internal assertion rather than an I/O error.
            throw new EAssertFailure(e.toString(), e);
        }
        // Flushing and then syncing puts the new header and end marker on disk before the caller
        // writes events after them.
        dos.flush();
        logos.sync();
        
        if ( DEBUG )
            debug( "setvers: flushed" );
    }

    /**
     * compare two version numbers, allowing for wrap-around:
     *   returns 0  if newvers== oldvers
     *   returns 1  if newvers is greater
     *  return -1  if oldvers is greater
     *  note transitivity is not necessarily valid
     *   eg:  given 6,10,199, which is newest?  10, 199, 6, by virtue of wraps,
     *   and  199 is newer than 6.  Bleah.
     *   It works, as long as versions don't differ by wide margins -- no worries
     *   here.
     */

     private int versCompare( int newvers, int oldvers )
     {
         // Wrap case: version 0 counts as newer than 32767, the highest value VERS_MOD allows;
         // e.g. (5, 3) gives 1, (0, 32767) gives 1 and (32767, 0) gives -1.
         if ( ( newvers > oldvers ) || ( ( newvers == 0 ) && ( oldvers == 32767 ) ) )
             return 1;
         else if ( newvers == oldvers )
             return 0;
         else
             return -1;
     }

     long getTimestamp( )
     {
         // Both files carry the same timestamp after a successful open, so file 0's value stands
         // for the pair.
         return m_timestamp[0];
     }

    boolean inSync()
    {
        return m_inSync;
    }

    //============================================================
    // begin reading at  SP1
    //============================================================
    LogInputStream beginRead( SyncpointLoc syncloc ) throws IOException, EStartupFailure
    {
        // Clearing both streams first means a failed syncpoint read leaves neither stream set.
        m_logos = null;
        m_logis = null;

        if ( syncloc != null )
        {
            try {
                // A file number or position of -1 marks an unusable syncpoint; the IOException it
                // raises is caught below and leaves m_logis null.
                if ( syncloc.getFileNo() == -1 || syncloc.getFilePos() == -1)
                    throw new IOException(prAccessor.getString("STR211"));
                // On success the syncpoint becomes both the last syncpoint and the last one in the
                // DB, and its position is protected so later writes do not overwrite it.
                currentFile( syncloc.getFileNo() );
                m_logis = m_curfile.getInputStream();
                m_logis.seek( syncloc.getFilePos() );
                m_syncLast = syncloc;
                m_syncLastInDb = syncloc;
                m_curfile.protectFilePos( m_syncLast.getFilePos() );
            }
            catch(EStartupFailure ef) {
                m_logis = null;
                throw ef;
            }
            catch( IOException e )
            {
                // Other I/O errors are absorbed, so the caller gets null instead of an exception;
                // only EStartupFailure is passed on.
                m_logis = null;
            }
        }
        else
        {
            // no syncpoint: boot from scratch
            // anything on second file?
            if (  (m_version[1] != -1) && (versCompare(m_version[1], m_version[0]) == -1) )
                currentFile( 1 );
            else
                currentFile( 0 );
            // Reading starts right after the header of the chosen file.
            m_logis = m_curfile.getInputStream();
            m_logis.seek( OVERHEAD );
        }

        if ( DEBUG )
            debug("Begin Read: m_logis is: " + m_logis + " pos is " + m_logis.getFilePointer());

        return m_logis;
    }

    //============================================================
    // begin writing at current last event
    //============================================================
    LogOutputStream beginWrite() throws IOException
    {
        // Writing resumes where reading ended, so new events replace the end-of-log marker; with
        // no read stream it starts just after the header.
        long pos =  m_logis == null ? OVERHEAD : m_logis.getFilePointer();
        // The output stream belongs to the file chosen by beginRead or continuation, so a read
        // phase must come first.
        m_logos = m_curfile.getOutputStream();

        if ( DEBUG )
            debug( "beginWrite; currentFile= " + m_curfile_no + " pos= " + pos );
        try {
            // The block the seek lands on may be protected because it holds the last syncpoint;
            // that is ignored, since advancing may only reach the start of the next protected
            // block.
            m_logos.seek( pos );
        }catch(EProtectedBlockReached e){} //ignore;  remember that advance may bring us forward only to
                                           //beginning of next (protected) block.

        if ( DbgSP.getDebug() )
        {
            DbgSP.debug( "beginWrite; currentFile= " + m_curfile_no + " pos= " + pos );

            // Trace-only checks that report a write position at or before the last syncpoint or
            // the last DB syncpoint on the same file.
            if (m_syncLast != null && m_curfile_no == m_syncLast.getFileNo() &&
                m_syncLast.getFilePos() >= pos)
                {
                DbgSP.debug("***** Begin Write: writepos before last syncpoint m_syncLast= " + m_syncLast + " m_curfile_no= " + m_curfile_no + " pos= " + pos + " m_syncLastInDb= " + m_syncLastInDb );
                }
            if (m_syncLastInDb != null&& m_curfile_no == m_syncLastInDb.getFileNo() &&
                m_syncLastInDb.getFilePos() >= pos)
              {
                  DbgSP.debug("***** Begin Write: writepos before last DB syncpoint m_syncLastInDb= " + m_syncLastInDb + " m_curfile_no= " + m_curfile_no + " pos= " + pos+ " m_syncLast= " + m_syncLast);
                }
        }
        // From here on the file is owned by the writer, and the read stream is dropped.
        m_logis = null;

        return m_logos;
    }
    
    void seekWrite(long pos) throws IOException
    {
        m_logos.seek(pos);
    }

    private void currentFile( int fileno )
    {
        m_curfile_no = fileno;
        // Keeps the index and file reference consistent; every file switch goes through here.
        m_curfile = m_file[m_curfile_no];
    }

    //============================================================
    // Marks a syncpoint has begun
    //============================================================
    synchronized void beginSyncpoint() throws IOException
    {
        // Needs an active write stream (beginWrite or startNewFile), since the start location is
        // the current write pointer.
        m_inSync = true; //acts as flag to indicate beginning of syncpoint

        //for sync validation, remember end location
        m_syncLoc = new SyncpointLoc( (short)m_curfile_no, m_logos.getFilePointer() );

        //advance the sequence number on the current file
        m_curfile.incSequenceNumber();
    }
     /**
     * For failover (used to check whether setting syncLast to a new value
     * would overwrite another existing one that is still needed by
     *  the replication engine).
     */
   synchronized boolean checkSyncpointOverwrite(long pos, IStateEvent evt) throws IOException 
    {
      // Returns true only when the last syncpoint is on the current file and lies inside the bytes
      // the event would take: pos <= syncPos < pos + memsize; e.g. pos 100, size 50 gives true for
      // syncPos 120 and false for syncPos 150.
      boolean result = false;
      boolean dbOverWrite = false;
      // The DB check is computed only in syncpoint debugging, to compare the two answers in the
      // finally block.
      if (DbgSP.getDebug()) //debug-only complexity, avoid
      {
        dbOverWrite = checkDbSyncpointOverwrite(pos, evt); // for debugging only
      }
     
      try
      {
        if (m_syncLast == null)
        {
            result = false;
            return false;
             
        }
        if (m_syncLast.getFileNo() != m_curfile_no)
        {
            result = false;
            return false;
             
        }
        long syncPos = m_syncLast.getFilePos();
        long posPlusEvtsize = pos + evt.memsize();
        if (pos <= syncPos && posPlusEvtsize > syncPos)
        {
            if (DbgSP.getDebug())
            {
                DbgSP.debug("LogFile.checkSyncpointOverwrite returning true;  syncLast= " + m_syncLast + " fileno= " + " pos= " + pos + " posPlusEvtsize= " + posPlusEvtsize);
            }
            result = true;
            return true;
        }
        else
        {
            result = false;
            return false;
        }
      }
      finally 
      {
          // report a mismatch with the DB syncpoint check
          if (DbgSP.getDebug())
            if ( (!result) && (dbOverWrite) )
            {
                // Reports, as a printed stack trace without throwing, the case where the DB
                // syncpoint would be overwritten but the last syncpoint would not.
                long posPlusEvtsize = pos + evt.memsize();
                (new EAssertFailure("***********************LogFile.checkSyncpointOverwrite returning FALSE;  checkDbSyncpointOverwrite returning TRUE;  syncLast= " + m_syncLast + " m_syncLastInDb= " + m_syncLastInDb + " currentLogPos= " + pos + " posPlusEvtsize= " + posPlusEvtsize)).printStackTrace();
            }
         
      }
     
    }

    /**
    * Checks whether writing the event at this log position would overwrite
    * the last syncpoint written to the DB.
    * 
    * @param pos current log position
    * @param evt event to be written
    * @return true if the event at this log position would overwrite the last DB syncpoint
    */
   synchronized boolean checkDbSyncpointOverwrite(long pos, IStateEvent evt) throws IOException
    {
       // Same range test as checkSyncpointOverwrite, applied to the syncpoint last recorded
       // through newDbSyncpointLoc.
       if (m_syncLastInDb == null)
       {
           return false;
       }
        if (m_syncLastInDb.getFileNo() != m_curfile_no)
        {
            return false;
        }
        long syncPos = m_syncLastInDb.getFilePos();
        long posPlusEvtsize = pos + evt.memsize();
        if (pos <= syncPos && posPlusEvtsize > syncPos)
        {
            return true;
        }
        return false;
    }

    synchronized SyncpointLoc getSyncpointLoc()
    {
        return m_syncLoc;
    }

    // For failover:
    synchronized long getLastSyncpointSize()
    {
        return m_syncLastSize;
    }

    /**
     * Needs a preceding beginSyncpoint, because m_syncLoc becomes the new last syncpoint and is
     * read right away.
     */
    synchronized SyncpointLoc endSyncpoint()
    {
        m_inSync = false; //syncpoint ended

        // Protection moves from the previous syncpoint's file to the new one, so at most one
        // syncpoint position is kept protected by this method.
        if (m_syncLast != null)
        {
            LogStreamFile  fileOfPreviousSyncpoint =  m_file[m_syncLast.getFileNo()];
            fileOfPreviousSyncpoint.unprotect();
        }
        
        m_syncLast = m_syncLoc;
        int fileNoOfCurrentSyncpoint = m_syncLast.getFileNo();
        LogStreamFile fileOfCurrentSyncpoint =   m_file[fileNoOfCurrentSyncpoint];
        fileOfCurrentSyncpoint.protectFilePos(m_syncLast.getFilePos());

        // remember size of (last) syncpoint

        m_syncLastSize = 0; // to cover other cases
        // Size is measured only on the same file; e.g. syncpoint at 1000 and write pointer at 1600
        // give 600, while a file switch during the syncpoint leaves 0.
        if (m_curfile_no == fileNoOfCurrentSyncpoint)
        {
            try
            {
                long curfilepos = m_logos.getFilePointer();
                long syncpos = m_syncLast.getFilePos();
                if (syncpos < curfilepos)
                {
                    // number of bytes from the syncpoint to the current write position
                    m_syncLastSize = curfilepos - syncpos;
                }
                // otherwise if spos >= pos: -> keep value set above (size = 0)
                
            }
            catch(IOException ioe)
            {
            }
        }

        if ( DEBUG )
        {
            try
            {
                debug("EndSyncpoint m_logos is: " + m_logos + " pos is " + m_logos.getFilePointer() + " syncsize= " +  m_syncLastSize + " lastSPLoc= " + m_syncLast );
                debug("EndSyncpoint currentFile= " + m_curfile_no + " writeseq= " + m_curfile.getCurrentWriteSequenceNumber());
            }
            catch(IOException ioe)
            {
            }
        }



        // Cleared so the next syncpoint must start with beginSyncpoint again.
        m_syncLoc = null;
        
        return  m_syncLast;
    }
    
    /**
     * Records the syncpoint last stored in the DB, used only by checkDbSyncpointOverwrite and the
     * debug traces.
     */
    public void newDbSyncpointLoc(SyncpointLoc sp)
    {
        m_syncLastInDb = sp;
    }

    //============================================================
    // starting a new file
    //============================================================
    synchronized LogOutputStream startNewFile() throws IOException
    {
        if (DEBUG) debug("startNewFile (1) oldFile= " + m_curfile_no + " newfile " + (1 - m_curfile_no));
        // The other file is the one not current: index 1 - current.
        int n = 1 - m_curfile_no;

        // next file version is just +1 of current
        m_version[n] = (short) ((m_version[1 - n] + 1) % VERS_MOD);
        // Writing the header also writes an end-of-log marker, so older content in the reused file
        // no longer reads as live events.
        setvers( m_file[n], m_version[n], m_timestamp[n] );
        
        // The write sequence number carries over to the new file, so numbering continues across
        // the switch.
        long currentSequenceNumber = m_curfile.getCurrentWriteSequenceNumber();
        if (DEBUG) debug("startNewFile (2) m_curfile_no= " + m_curfile_no + " seqno= " + currentSequenceNumber);
        currentFile(n);
        m_curfile.setWriteSequenceNumber(currentSequenceNumber);
      

        m_logos = m_curfile.getOutputStream();
        // New events start right after the rewritten header.
        m_logos.seek( OVERHEAD );

        if (DEBUG) debug("startNewFile (3) (after currentFile(n)); m_curfile_no= " + m_curfile_no + " seqno= " + m_curfile.getCurrentWriteSequenceNumber());

        return m_logos;
    }

    //============================================================
    // reached end of log:  look for continuation log records
    //============================================================
    LogInputStream continuation() throws IOException
    {
        // The other file continues the log only when its read sequence number is not below the
        // current one; e.g. current 57 and other 12 end the log, while other 58 switches files.
        long currentSequenceNumber = m_curfile.getCurrentReadSequenceNumber();
        long otherFileSeqNo = m_file[1-m_curfile_no].getCurrentReadSequenceNumber();
        if (DEBUG) debug("Continuation currentSequenceNumber= " + currentSequenceNumber + " otherFileSeqNo= " + otherFileSeqNo);
        if (otherFileSeqNo < currentSequenceNumber)
            return null;
        
        currentFile(1-m_curfile_no);
        // The current read sequence number is passed to the new file so reading continues from the
        // same numbering.
        m_curfile.setReadSequenceNumber(currentSequenceNumber);
        
        m_logis = m_curfile.getInputStream();
        m_logis.seek( OVERHEAD );
  
        if ( DEBUG )
            debug( "Continuation pos= " + m_logis.getFilePointer() + " " + m_logis );
        return m_logis;
    }
    public long getSize()
    {
        // Uses the configured path of the current file, not m_filePaths, so it follows Config even
        // for files opened at other paths.
        return new File((m_curfile_no == 0 ? Config.LOG_FILE_1 : Config.LOG_FILE_2)).length();
    }

    synchronized boolean checkSyncpointDone(long pos)
    {
        boolean result = false;
        // True only when the last syncpoint is on the current file and lies before pos.
        if (m_syncLast != null &&
            m_curfile_no == m_syncLast.getFileNo() &&
            m_syncLast.getFilePos() < pos)
            {
              result = true;
            }
          if (DEBUG) debug("checkSyncpointDone fileno " + m_curfile_no + " pos= " + pos + " result= " + result);
        return result;
    }

    // Closes the streams
    public void close() throws IOException
    {
        m_file[0].close();
        m_file[1].close();
        // Releases the file array; open must be called again before other calls.
        m_file = null;
    }
    
    public void syncSequenceNumbers()
    {
        // Used after reading: the current file's write numbering continues from where reading
        // stopped.
        long currentSequenceNumber = m_curfile.getCurrentReadSequenceNumber();
        m_curfile.setWriteSequenceNumber(currentSequenceNumber);
    }

    public void setSize(long size)
        throws IOException
    {
        // A size of zero or less is ignored, and each file is resized only if present.
        if ( (size > 0) && (m_file[0] != null) )
            m_file[0].setSize( size );
        if ( (size > 0) && (m_file[1] != null) )
            m_file[1].setSize( size );
    }

    /**
     * Dump a logfile, filters on event and prints the
     * report to stdout and a dump file.
     * @param args optional base directory of the log files
     */
    public static void main(String[] args) throws IOException
    {
        // Without an argument a fixed default directory is used; the files inside it have fixed
        // names.
        String base = "F:\\temp\\dump";
        if (args.length > 0)
            base = args[0];
        
        // Starts the dump at file 0 just after its header.
        dumpLogFile( base + File.separator + "recoverylog1.bin",
                     base + File.separator + "recoverylog2.bin",
                     (short) 0, OVERHEAD,
                     base + File.separator + "dump.txt",
                     base + File.separator + "dump.filter"
        );
    }
    
    /**
     * Dump log file.
     * @param lf1name Path to recovery log part 1.
     * @param lf2name Path to recovery log part 2. 
     * @param logpart file number to start reading from
     * @param offset position to start reading from
     * @param output The path to the dump output file
     * @param filters The path to the event filter properties file
     * @throws IOException
     */
    private static void dumpLogFile( String lf1name, String lf2name, 
                                     short logpart, long offset, 
                                     String output, String filters)
    throws IOException
    {
        s_filters = new Properties();
        
        // Sets the shared configured block size for this process before opening.
        Config.LOG_BLOCK_SIZE = 8192;
        
        LogFile lf = new LogFile();
        lf.open(       lf1name, 
                       lf2name,
                       Config.LOG_BLOCK_SIZE
                      );
        // Passing an explicit location makes beginRead start at that file and offset instead of
        // choosing by version.
        SyncpointLoc sp = new SyncpointLoc(logpart, offset);
       
        // The filter file maps event type names to true; without it, every event is printed.
        if (new File(filters).exists())
        {
            s_filters.load(new FileInputStream(filters));
            s_nofilter = false;
        }
        
        // Creates or truncates the output file; the listener closes the writer in onEndLog.
        FileOutputStream fos = new FileOutputStream(new File(output));
        s_pw = new PrintWriter(fos);
        
        LogInputStream lis = lf.beginRead(sp);
        //anonymous
        EventListener rlr = new EventListener()
        {
            public void onEndLog(long   lastloc)
            {
                s_pw.println("END: " + lastloc);  
                s_pw.close();
                System.out.println("END: " + lastloc);
            }
            public void onLogEventRead( LogEvent evt, long lastloc, long nextseq)
            {
                String s = LogTrace.typeToString(evt.type());
                // With filters loaded, an event is printed only if its type name is set to "true",
                // case-insensitive; missing names default to "false".
                if (s_nofilter ||
                        s_filters.getProperty(s, "false").equalsIgnoreCase("true"))
                {
                    String supplement = "";
                    // For subscribe events, the virtual clock value is shown as a Date built from
                    // it.
                    if (evt.type() == LogEvent.GS_SUBSCRIBE_TYPE)
                    {
                        GSSubscribeEvt gse = (GSSubscribeEvt)evt;
                        GSVirtualClock gsv = gse.getVirtualClock();
                        long g = gsv.getVirtualClock();
                        java.util.Date dt = new java.util.Date(g);
                        supplement = " VC = " + dt.toString();
                    }
                    s_pw.println("READ: " + evt.toString() + supplement);
                    System.out.println("READ: " + evt.toString() + supplement);
                }
            }
        };
        
        // Drives the listener until the end of the log or a read error, after which onEndLog
        // closes the output.
        lf.readLog(lis, rlr);
    }
    

}
