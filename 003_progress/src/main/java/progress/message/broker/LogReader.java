/*
 * Replays a log from a syncpoint, decoding events one by one and handing each to a listener with
 * the offset where it started and the sequence number that follows it, then telling the listener
 * where readable data ended. When an end-of-file marker is read, the loop asks the LogFile for a
 * continuation stream and carries on in it. It stops at an end-of-log marker, when no continuation
 * exists, or when a truncated, corrupt, unknown, out-of-sequence or malformed event is caught.
 * read and getLogInputStream are synchronized on the reader and share m_logis, the stream
 * currently being read.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;

class LogReader extends DebugObject
{

  private EventListener m_listener = null;
  private LogFile       m_log      = null;
  private LogInputStream m_logis      = null;

  
  LogReader(LogFile log, EventListener listener)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "LogReader" : null);
    m_log      = log;
    m_listener = listener;
    if(DEBUG)  debug("Constructing LogReader on " + log);
  }


  /**
   * Returns how many events were decoded, marker events included; an event whose decoding throws
   * is not counted.
   */
  synchronized long  read(SyncpointLoc sp)
    throws EInvalidLogEvent, EStartupFailure, IOException
  {
    long   lastloc  = 0;
    long   nextseq  = 1;
    LogInputStream cont;
    long   count    = 0;
    try
      {

        m_logis = m_log.beginRead(sp);
        DataInputStream dis   = new DataInputStream(m_logis);
        LogEvent        evt = null;
        if(DEBUG) debug("Starting to read log; position= " +
                        m_logis.getFilePointer());


        while (true)
        {
            // Taken before decoding so it is the start offset of the event; if decoding then
            // fails, this start of the bad event is what onEndLog receives.
            lastloc = m_logis.getFilePointer();
            evt     = LogEvent.readFromLog(dis);
            count++;

            if (DEBUG) debug("read " + evt.toString() +
                             " ;lastloc= " + lastloc);

          // -2 marks the end of the current log file
          if (evt.type() == LogEvent.EOF_TYPE)
            {
              if(DEBUG) debug("Reached EOF " + m_logis + " " + lastloc);
              cont = m_log.continuation();
              if (cont != null)
              {
                m_logis = cont; 

                // The old DataInputStream wraps the finished stream, so a new one must wrap the
                // continuation.
                dis   = new DataInputStream(m_logis);
                if(DEBUG) debug("Continuing " + m_logis);
                continue;
              }
              else
              {
                break;
              }
            }
            else if (evt.type() == LogEvent.SYNC_END_TYPE &&
                     m_log.inSync())
            {
              if(DEBUG) debug("SyncEndEvt " + m_logis + " " + lastloc);
            }

          // -1 marks the end of the log
          if (evt.type() == LogEvent.EOL_TYPE)
            {
              if(DEBUG) debug("Reached EOL " + m_logis + " " + lastloc);
              break;
            }

          // For example, an event with sequence number 10 covering 3 numbers gives nextseq 13. A
          // SYNC_END event also reaches this point and is passed on like any other.
          nextseq = evt.getSeqNo() + evt.getNumSeqNos();
          m_listener.onLogEventRead(evt, lastloc, nextseq);
        }

      }
    catch (EOFException e)
      {
        if(DEBUG)
          {
            debug("caught " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
      }
    catch (ECorruptLogEvent e)
      {
        if(DEBUG)
          {
            debug("caught " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
      }
    catch (EUnknownLogEventType e)
      {
        if(DEBUG)
          {
            debug("caught " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
      }
    catch (ELogOutOfSequence e)
      {
        if(DEBUG)
          {
            debug("caught " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
      }
    catch (EMgramFormatError e)
      {
        if(DEBUG)
          {
            debug("caught " + e);
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          }
      }
    // Reached after a normal stop or after any of the caught exceptions; other exceptions leave
    // the method without calling onEndLog.
    if(DEBUG) debug("Calling onEndLog " + lastloc);
    m_listener.onEndLog(lastloc);
    return count;
  }

  synchronized LogInputStream getLogInputStream()
  {
      return m_logis;
  }
}
