/*
 * Appends each SOAP message passing through, in all four client and server directions, to a text
 * file under a header line giving time, context hash and transport URL. Instances using the same
 * file name share one lock object from a static table, so their writes do not interleave. The
 * first instance to register a name deletes any existing file of that name. init must run before
 * any logging, since logMessage and logText synchronize on the lock it sets. Three of the fault
 * callbacks also log the response message.
 */
package com.bradetec.ws.axis.handlers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;

public class LogHandler extends UniversalHandler {
    /**
     * Null until init reads the filename option, which defaults to axis.log, unless the String
     * constructor already set it.
     */
    private String m_filename = null;
    private Object m_fLock = null;
    /**
     * Maps each file name to its lock object; because all instances share it, only the first
     * instance registered under a name deletes that file.
     */
    private static Hashtable m_fLocks = new Hashtable();

    public LogHandler() {
    }

    @Override
    public void init() {
        if(m_filename == null) {
            setOptionDefault("filename", "axis.log");
            m_filename = (String) getOption("filename");
        }
        synchronized(m_fLocks) {
            m_fLock = m_fLocks.get(m_filename);
            if(m_fLock == null) {
                // check for file, delete it
                if(new File(m_filename).exists()) {
                    new File(m_filename).delete();
                }
                m_fLock = new Object();
                m_fLocks.put(m_filename, m_fLock);
            }
        }
    }

    public LogHandler(String f) {
        m_filename = f;
    }

    @Override
    public void handleClientRequest(MessageContext mc) throws AxisFault {
        logMessage(mc.getRequestMessage(), fhdr(mc) + " REQ--->");
    }

    @Override
    public void handleClientResponse(MessageContext mc) throws AxisFault {
        logMessage(mc.getResponseMessage(), fhdr(mc) + " RSP<---");
    }

    @Override
    public void handleServerRequest(MessageContext mc) throws AxisFault {
        logMessage(mc.getRequestMessage(), fhdr(mc) + " REQ<---");
    }

    @Override
    public void handleServerResponse(MessageContext mc) throws AxisFault {
        logMessage(mc.getResponseMessage(), fhdr(mc) + " RSP--->");
    }

    /**
     * Opens the file, writes one line and closes it on each call; a null text is written as the
     * word null, and any failure becomes an AxisFault.
     */
    public void logText(String txt) throws AxisFault {
        synchronized(m_fLock) {
            try {
                PrintWriter writer = null;
                writer = getWriter();
                if(txt != null) {
                    writer.println(txt);
                }
                else {
                    writer.println("null");
                }
                writer.close();
            } catch(Exception e) {
                throw AxisFault.makeFault(e);
            }
        }
    }

    /**
     * Called when a fault occurs on the client while receiving a response
     */
    @Override
    public void onClientResponseFault(MessageContext mc) {
        debug("LogHandler:onClientResponseFault:" + mc.hashCode());
    }

    /**
     * Called when a fault occurs on the server while receiving a request
     */
    @Override
    public void onServerRequestFault(MessageContext mc) {
        debug("LogHandler:onServetRequestFault:" + mc.hashCode());
        handleServerRequestFault(mc);
    }

    /**
     * Called when a fault occurs on the client while sending the request
     */
    @Override
    public void onClientRequestFault(MessageContext mc) {
        debug("LogHandler:onClientRequestFault:" + mc.hashCode());
        handleServerRequestFault(mc);
    }

    /**
     * Called when a fault occurs on the server while sending the response
     */
    @Override
    public void onServerResponseFault(MessageContext mc) {
        debug("LogHandler:onServerResponseFault:" + mc.hashCode());
        handleServerRequestFault(mc);
    }

    /**
     * Logs the response, tagged FAULT unless the fault-processed property is set. Nothing is
     * logged without a response message, and every exception is swallowed because the fault
     * callbacks declare no exceptions.
     */
    private void handleServerRequestFault(MessageContext mc) {
        try {
            if(mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") != null) {
                if(mc.getResponseMessage() != null) {
                    logMessage(mc.getResponseMessage(), fhdr(mc) + " RSP--->");
                }
            }
            else {
                if(mc.getResponseMessage() != null) {
                    logMessage(mc.getResponseMessage(), fhdr(mc) + " FAULT RSP--->");
                }
            }
        } catch (Exception e) {

        }
    }

    private void logMessage(Message msg, String hdr) throws AxisFault {
        synchronized(m_fLock) {
            try {
                PrintWriter writer = null;
                writer = getWriter();
                writer.println(hdr);
                if(msg != null) {
                    writer.println(msg.getSOAPPartAsString());
                }
                else {
                    writer.println("null");
                }
                writer.close();
            } catch(Exception e) {
                throw AxisFault.makeFault(e);
            }
        }
    }


    private PrintWriter getWriter() throws IOException {
        // Opened in append mode with autoflush; a new writer per call means no file handle stays
        // open between messages.
        PrintWriter writer = new PrintWriter(new FileWriter(m_filename,true), true);
        return(writer);
    }

    protected String fhdr(MessageContext mc) {
        String u = (String)mc.getProperty("transport.url");
        // The context hash tells apart interleaved exchanges; the transport URL is appended after
        // a space only when that property is set.
        return(fdate() + " " + mc.hashCode() + (u!=null?" "+u : ""));
    }

    protected String fdate() {
        Date dt = new Date();
        // hh gives a 12-hour hour with no AM/PM field and no date; for example, 15:04:05 is
        // written as 03:04:05.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
        String str = formatter.format(dt);
        return(str);
    }
}
