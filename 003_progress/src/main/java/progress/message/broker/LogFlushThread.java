/*
 * Writes the broker's pending state events to the log file in batches. It waits for an event from
 * the LogManager, keeps taking events until none are left or a syncpoint ends, writes each
 * loggable one through the current LogOutputStream and reports every event back with
 * addLoggedEvent. After a batch that touched the file it writes an end-of-log marker, flushes,
 * optionally syncs and rewinds over the marker, then lets the manager post-process the batch.
 * Syncpoint begin and end events bound a measured syncpoint whose size drives capacity
 * notifications and warnings. An event that no longer fits moves writing to a new file;
 * unrecoverable conditions abort the broker.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;

import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IStateEvent;

class LogFlushThread extends DebugThread
{
  private AgentRegistrar m_reg;
  private LogFile m_lf;
  private LogManager m_lm;
  private SyncpointThread m_spt;
  private int m_delayMax;
  private int m_IdListLength;
  private LogOrderedList m_lol;
  /**
   * Size in bytes of the most recently completed syncpoint. It is written by this thread and read
   * by others, so both accessors are synchronized.
   */
  private long m_lastSyncsize;

  /**
   * Extra-verbose tracing of positions and flush statistics, on when bit 0x40 of debugFlags is
   * set.
   */
  private boolean DEBUG1 = (debugFlags & 0x40) > 0;
  private LogOutputStream m_logos = null;

  LogFlushThread(AgentRegistrar reg, LogManager lm, LogFile lf, SyncpointThread spt)
  { 
    super("LogFlushThread");
    m_reg   = reg;
    m_lm    = lm;
    m_lf    = lf;
    m_spt   = spt;
    m_IdListLength = 10;
    m_delayMax = Config.LOG_FLUSH_DELAY;
    m_lol   = new LogOrderedList(m_IdListLength);
  }

  public synchronized long getLastSyncsize() {
    return m_lastSyncsize;
  }

  private synchronized void setLastSyncsize(long size) {
    m_lastSyncsize = size;
  }

  public void threadMain() throws InterruptedException {
    // Logical capacity of one log file. Every write limit below is the room left between the
    // current position and this value.
    long maxsize = m_lf.LogicalSize(Config.MAX_LOG_FILE_SIZE);
    long lastSeqno = 0;
    IStateEvent event = null;
    long startpos,startSyncPos=0, lastSyncPos=0;
    boolean inSync = false;
    long SyncSize=0, SyncMax=0;
    long WarningTime=0;
    int WarningCount=0;
    long lastFlushTime=0;
    // Whether a batch's flush also syncs to disk. It is forced to true when a batch ends with a
    // syncpoint end, and it is reset to this configured default after each flush.
    boolean doDiskSync=!Config.EVALUATION_MODE && Config.LOG_FORCE_SYNC;
    int numEvents = 0, syncPercent, maxPercent;

    long currentFlushEvents=0, currentFlushSize=0;
    long numFlush=0,totEvents=0;
    long maxFlushEvents=0,maxFlushSize=0;

    if (DEBUG) {debug("starting with thread priority = " + Thread.currentThread().getPriority());}

    try {
      // Opens the writing stream, sizes the file to the configured maximum and records the
      // starting position. A failure here aborts the broker, and the thread returns if the abort
      // throws EBrokerAborted.
      m_logos = m_lf.beginWrite();
      m_lf.setSize(Config.MAX_LOG_FILE_SIZE);
      lastSyncPos = m_logos.getFilePointer();
      if (DEBUG1) {
        debug("Starting write position " + lastSyncPos + " m_logos= " + m_logos);
      }
    } catch (IOException e) {
      try{
      BrokerComponent.getBrokerComponent().abort(
        prAccessor.getString(prAccessor.getString("STR212")),
        e, 1);
      }
      catch(EBrokerAborted eba){
        // just exit
        return;
      }
    }
    long delay=m_delayMax;
    if (DEBUG) {debug("delay = " + delay);}
    boolean anEventWritten = false;
    boolean aLoggableEventProcessed = false;

    IStateEvent lastEvent = null;
    try
    {
    while (true)
    {
      try {
        if (DEBUG) {debug(System.currentTimeMillis() + ": waiting for event");}
        numEvents=0;

        // Only the first fetch of a batch passes true; later fetches pass false and the batch ends
        // when one returns null.
        event = m_lm.getNextEvent(true);
        // lastEvent holds an event taken from the manager but not yet handed back. It is cleared
        // after addLoggedEvent or postProcessFlushedEvents, and the finally block passes whatever
        // remains to onFlushThreadShutdown.
        lastEvent = event;
        while (event != null) {
          if (DEBUG1) {
           currentFlushEvents++;
           currentFlushSize+=event.memsize();
           if (currentFlushEvents % 1000 == 0) {
             debug("CurrentFlushEvents= " + currentFlushEvents 
               +" currentFlushSize= " + currentFlushSize
               +" ptr= " + m_logos.getFilePointer());
           }
          }

          // events that are not written to the log file
          if ((event.type() == LogEvent.NON_LOGGABLE_EVT) ||
              event.isReplicateOnly())
          {
            // Non-loggable and replicate-only events are reported as logged without touching the
            // file. They set anEventWritten, so post-processing still runs, but not
            // aLoggableEventProcessed, so they alone cause no end-of-log marker or flush.
            m_lm.addLoggedEvent(event);
            lastEvent = null;
            anEventWritten = true;
            lastSeqno = event.getSeqNo();
            numEvents++;

            event = m_lm.getNextEvent(false);
            lastEvent = event;
            continue; // go back to top of while loop
          }
          else
          {
            aLoggableEventProcessed = true;
            lastSeqno = event.getSeqNo();
            numEvents++;

            /* pass in current position */
            startpos = m_logos.getFilePointer();

            // syncpoint begin
            if (event.type() == LogEvent.SYNC_BEGIN_TYPE)
            {
              /* move to a new file if needed */
              if (m_lf.checkSyncpointDone(startpos))
              {
                // A syncpoint begins in a fresh file whenever checkSyncpointDone reports it for
                // the current position.
                startpos = startNewFile(startpos);
          	  }
              inSync=true;
              startSyncPos = startpos;
              SyncSize = 0;
              m_lf.beginSyncpoint( );
              if (DEBUG1) {debug("SyncBeginEvt position " + startpos + " maxsize= " + maxsize + " m_logos= " + m_logos);}
            }

            // Writing at this position is refused when it would overwrite the log region
            // checkSyncpointOverwrite protects, and the broker is aborted instead.
            if (m_lf.checkSyncpointOverwrite(startpos, event))
            {
              try
              {
                BrokerComponent.getBrokerComponent().abort(
                  prAccessor.getString("STR327"), 1);
              }catch(EBrokerAborted eba){
                // just exit
                return;
              }
            }

            try
            {
                // The limit keeps room for two 14-byte markers after the event. With maxsize 1000
                // and startpos 900 the event may take 72 bytes; a longer one throws
                // ELogEventTooLong and is retried in a new file.
                event.write2log(m_logos,maxsize-startpos-14L-14L);
                m_lm.addLoggedEvent(event);
                lastEvent = null;
                anEventWritten = true;
                if (DEBUG && event.memsize() < (m_logos.getFilePointer() - startpos)) {
                  debug("WroteEvent " + event + " memsize= " + event.memsize() + " realSize= " + (m_logos.getFilePointer()-startpos)); 
                }
            }
            catch (ELogEventTooLong e)
            {
              /* no room in current file */
              /* reset current location to beginning of event */

              lfSeekWrite( startpos );

              /* we want to write EOL characters to the file */
              /* in addition to those written by EOLEvent.write2log */
              /* so that if the logfile is reread */
              /* the rereading will properly skip to the next logfile */
              if(!m_lf.checkSyncpointDone(startpos)) { 
                // The current syncpoint is not yet done, so the log cannot move to a new file. An
                // end-of-log marker is written, flushed and synced at the rewound position before
                // the broker is aborted.
                try
                {
                  new EOLEvent().write2log(m_logos,14L);
                  anEventWritten = true;
                } catch (ELogEventTooLong ee) {
                  throw new EAssertFailure(e.toString(), e);
                }
                m_logos.flush();
                m_logos.sync();

                if (DEBUG1) debug("Exiting: pos= " + startpos + " inSync= " + inSync + " " + m_logos);

                try{
                BrokerComponent.getBrokerComponent().abort(
                  prAccessor.getString("STR327"), 1);
                }catch(EBrokerAborted eba){
                  // just exit
                  return;
                }
              }

              // Adds the part of the syncpoint already in the old file plus the 14-byte
              // end-of-file marker. Zeroing startSyncPos makes the size at syncpoint end add the
              // whole offset reached in the new file. For example, a syncpoint begun at 400 and
              // overflowing at 900 counts 514 bytes here, then 814 if it ends at position 300 of
              // the new file.
              SyncSize += (startpos-startSyncPos) + 14L;
              startSyncPos = 0;

              /* really start the next file */
              startpos = startNewFile(startpos);
              // If the event that overflowed was itself a syncpoint begin, the syncpoint is
              // restarted at the start of the new file.
              if (event.type() == LogEvent.SYNC_BEGIN_TYPE) {
                inSync=true;
                startSyncPos = startpos;
                SyncSize =0;
                m_lf.beginSyncpoint( );
                if (DEBUG1) {debug("SyncBeginEvt position " + startpos + " m_logos= " + m_logos);}
              }

              // After switching files outside a syncpoint, an active broker is asked to take a
              // syncpoint.
              if (!inSync && BrokerStateManager.getBrokerStateManager().isActive()) {
                m_spt.doSyncpoint();
              }

              if (m_lf.checkSyncpointOverwrite(startpos, event))
              {
                try
                {
                  BrokerComponent.getBrokerComponent().abort(
                    prAccessor.getString("STR327"), 1);
                }catch(EBrokerAborted eba){
                  // just exit
                  return;
                }
              }

              try
              {
                  // The retry reserves room for only one 14-byte marker. An event that still does
                  // not fit in the fresh file gets an end-of-log marker before the broker is
                  // aborted with that event in the message.
                  event.write2log(m_logos, maxsize - startpos -
                                           14L);
                  m_lm.addLoggedEvent(event);
                  lastEvent = null;
                  anEventWritten = true;
                  if (DEBUG && event.memsize() < (m_logos.getFilePointer() - startpos)) {
                    debug("WroteEvent-Retry " + event + " memsize= " + event.memsize() + " realSize= " + (m_logos.getFilePointer()-startpos));
                  }
              }
              catch (ELogEventTooLong ee)
              {
                /* exception again */
                lfSeekWrite( startpos );
                try
                {
                  new EOLEvent().write2log(m_logos,14L);
                  anEventWritten = true;
                } catch (ELogEventTooLong eee) {
                  // Even the marker did not fit, so the broker is aborted at once.
                  try
                  {
                    BrokerComponent.getBrokerComponent().abort(
                      prAccessor.getString("STR213") + event,
                      eee, 1);
                  }catch(EBrokerAborted eba){
                    // just exit
                    return;
                  }
                }

                m_logos.flush();
                m_logos.sync();

                try
                {
                  BrokerComponent.getBrokerComponent().abort(
                    prAccessor.getString("STR213") + event,
                    ee, 1);
                }catch(EBrokerAborted eba){
                  // just exit
                  return;
                }
              } catch (EProtectedBlockReached e1) {
                try
                {
                  BrokerComponent.getBrokerComponent().abort(
                    prAccessor.getString("STR327"), e1,
                    1);
                }catch(EBrokerAborted eba){
                  // just exit
                  return;
                }
              }

            }
            catch (EProtectedBlockReached e)
            {
              try
              {
                BrokerComponent.getBrokerComponent().abort(
                  prAccessor.getString("STR327"), e,
                  1);
              }catch(EBrokerAborted eba){
                // just exit
                return;
              }
            } // try write2log
          }  // event is loggable
          // anything but syncpoint end
          if (event.type() != LogEvent.SYNC_END_TYPE)
          {
            // Any event other than a syncpoint end keeps the batch going with the next event.
            debugWroteEvent(event,lastSeqno,startpos);
            event = m_lm.getNextEvent(false);
            lastEvent = event;
            continue;
          } else {
            // A syncpoint end closes the measurement, publishes the size through getLastSyncsize
            // and the manager's statistics, and keeps the largest size seen since the last
            // warning.
            inSync = false;
            lastSyncPos = m_logos.getFilePointer();
            SyncSize += lastSyncPos - startSyncPos;
            setLastSyncsize(SyncSize);
            m_lm.updateSyncStats(SyncSize);

            if (SyncSize > SyncMax)
            {
              SyncMax = SyncSize;
            }
            if (DEBUG1) {
              debug("SyncEndEvt position " + lastSyncPos + " syncsize= " + SyncSize + " maxsize " + maxsize + " m_logos= " + m_logos);
            }
            // Percentage of the file taken by the syncpoint, compared with LOG_NOTIFY_FACTOR as a
            // percentage. With maxsize 1,000,000 and SyncSize 600,000, syncPercent is 60, and with
            // a factor of 0.5 (50) a capacity notification is sent.
            syncPercent=(int)(SyncSize/(maxsize/100));
            maxPercent = (int)(Config.LOG_NOTIFY_FACTOR * 100);

            if (syncPercent > maxPercent) {
              BrokerManagementNotificationsHelper.sendStateLogCapacityNotification(Config.BROKER_NAME, (short)syncPercent);
            }
            // A syncpoint larger than half a file is counted each time, but the warning is logged
            // at most once per 3,600,000 ms, reporting how many occurred.
            if (SyncSize > maxsize/2)
            {
              // warn user
              WarningCount++;
              long currtime = System.currentTimeMillis();
              if (currtime > WarningTime + 3600000)  // warn no more than once an hour
              {
                // Recommended size: SyncMax rounded up to the next thousand, then doubled. For
                // example, 123,456 gives 124,000, then 248,000.
                long rec = ((SyncMax/1000)+1)*1000*2; // round up warning, then double it
                String mf326 = prAccessor.getString("STR326");
                Object[] ob326 = {new Integer(WarningCount), new Long(rec)};                
                BrokerComponent.getComponentContext().logMessage(
                     MessageFormat.format(mf326, ob326), Config.WARNING);
                WarningTime = currtime;
                WarningCount=0;
                SyncMax = 0;
              }
            }
            debugWroteEvent(event,lastSeqno,startpos);

            // Ending the batch here makes the completed syncpoint be flushed and synced before any
            // later event is taken.
            doDiskSync = true;
            break; // go ahead and process the syncpoint
          }
        }  // event != null

        // Only a batch that wrote a loggable event to the file needs the marker and flush.
        // Non-loggable events still need post-processing.
        if (anEventWritten) {

          if (aLoggableEventProcessed) {
            syncLogUp(doDiskSync);
          }

          m_lm.postProcessFlushedEvents();
          lastEvent = null;
          if (DEBUG1) {
            numFlush++;
            totEvents+=currentFlushEvents;
            if (currentFlushEvents > maxFlushEvents) {maxFlushEvents=currentFlushEvents;}
            if (currentFlushSize > maxFlushSize) {maxFlushSize=currentFlushSize;}
            if (numFlush % 1000 == 0) {
               debug("***** 1000 flushes: maxEvents/Flush= " + maxFlushEvents 
                 + " maxFlushMemSize= " + maxFlushSize 
                 + " totEventsFlushed= " + totEvents
                 + " pos= " + m_logos.getFilePointer());
               numFlush=totEvents=maxFlushEvents=maxFlushSize=0;
            }
            currentFlushEvents=currentFlushSize=0;
          }
          anEventWritten = false;
          // The syncpoint-forced sync applies to one flush only.
          doDiskSync=!Config.EVALUATION_MODE && Config.LOG_FORCE_SYNC;
        }
        aLoggableEventProcessed = false;
      } // interrupted
      catch (InterruptedException ie) 
      {
        // An interrupt, including one that surfaces as InterruptedIOException, ends the thread.
        // The finally block still reports the pending event.
        return;
      }
      catch (InterruptedIOException ie)  // for VMs which signal EINTR during I/O
      {
        return;
      }
      catch (IOException e) 
      {  
        // Other I/O errors abort the broker. The thread returns only if the abort throws
        // EBrokerAborted; otherwise the loop continues.
        try
        {
          BrokerComponent.getBrokerComponent().abort(
            prAccessor.getString("STR214"), e,
            1);
        }
        catch(EBrokerAborted eba){
          // just exit
          return;
        }

      } // IOException
    }
    } finally {
      m_lm.onFlushThreadShutdown(lastEvent);
    }
  }

  /**
   * Moves the write position back to startpos so a partly written event is overwritten by the
   * marker that follows.
   */
  private void lfSeekWrite(long startpos) throws IOException {
    try {
      m_lf.seekWrite(startpos);
    } catch (EProtectedBlockReached e1) {
      // can't happen
    }
  }

  private void debugWroteEvent(IStateEvent event, long lastSeqno, long startpos) throws IOException {
    if (DEBUG) {debug(System.currentTimeMillis() + ": wrote event " + lastSeqno + " " + event + " startpos= " + startpos + " currentpos= " + m_logos.getFilePointer());}
  }

  /**
   * Writes an end-of-log marker after the last event, flushes, syncs if asked, then seeks back to
   * where the marker begins. Each flush thus leaves the file ending in the marker, and the next
   * event overwrites it.
   */
  private void syncLogUp(boolean doDiskSync) throws IOException {
    /* sync up the current file */
    long logpos = m_logos.getFilePointer();
    try
    {
      new EOLEvent().write2log(m_logos,14L);
    } catch (ELogEventTooLong e) {
      throw new EAssertFailure(e.toString(), e);
    }

    if (DEBUG) {debug(System.currentTimeMillis() + ": flushing at file position " + logpos + " doDiskSync = " + doDiskSync);}
    m_logos.flush();

    if (doDiskSync)
    {
      m_logos.sync();
    }
    try {
      m_logos.seek(logpos);
    } catch (EProtectedBlockReached e) {
      // can't happen
    }
  }

  /**
   * Closes the current file with an end-of-file marker, always flushing and syncing regardless of
   * doDiskSync. It then switches m_logos to the next file and returns the new write position,
   * which callers use as their startpos.
   */
  long startNewFile(long pos) throws IOException {

    if (DEBUG1) debug("In startNewFile: old file: pos= " + pos + " " + m_logos);

    try
    {
      new EOFEvent().write2log(m_logos,14L);
    } catch (ELogEventTooLong ee) {
      throw new EAssertFailure(ee.toString());
    }
    m_logos.flush();
    m_logos.sync();

    m_logos = m_lf.startNewFile();
    if (DEBUG) debug("Started new file " + m_logos);
    return m_logos.getFilePointer();
  }
  
}
