/*
 * Holds one shared Axis client engine and a targeted chain that sends receiver control messages
 * over HTTP. Callers fetch the instance with getReceiverClient, build a MessageContext on
 * getAxisClient, and pass it to sendAxis. sendAxis runs the request handlers, the HTTP sender and
 * the response handlers in turn.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.HTTPSender;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.AddressingHandlerWrapper;
import com.bradetec.ws.axis.handlers.LogHandler;
import com.bradetec.ws.axis.handlers.NullifyRecorder;
import com.bradetec.ws.axis.handlers.RMHandler;
import com.bradetec.ws.axis.handlers.SOAPFixer;
import com.bradetec.ws.axis.handlers.SecurityHandler;

import java.io.IOException;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.AxisClient;

public class ReceiverClient
{
    /**
     * Created lazily by getReceiverClient and then reused.
     */
    private static ReceiverClient s_receiverClient = null;
    private AxisClient m_clientEngine;
    private SimpleTargetedChain m_axisRMControlChain;

    /**
     * Class-level synchronization keeps concurrent first callers from each creating an instance.
     */
    public synchronized static ReceiverClient getReceiverClient()
    {
      if (s_receiverClient == null)
      {
        s_receiverClient = new ReceiverClient();
      }
      return s_receiverClient;
    }

    private LogHandler m_logHandler = null;

    public ReceiverClient()
    {
      m_axisRMControlChain = constructAxisClient();
    }

    /* builds the chain that sends AXIS RM control messages over HTTP and processes the responses
     */
    private SimpleTargetedChain constructAxisClient()
    {
      // log control traffic when protocol debugging is on
      if (DebugObjects.getProtocolDebug().getDebug())
      {
        // The log file name is the broker name plus a fixed suffix; without protocol debug,
        // neither chain logs.
        m_logHandler = new LogHandler(BrokerComponent.getBrokerComponent().getBrokerName() + ".wscontrol.log");
      }

      m_clientEngine = new AxisClient();

      HTTPSender sender = new HTTPSender();
      
      SimpleChain controlRequestChain = new SimpleChain();
      controlRequestChain.addHandler(new NullifyRecorder());
      controlRequestChain.addHandler(new SecurityHandler());
      controlRequestChain.addHandler(new AddressingHandlerWrapper());
      // Request handlers run in insertion order, so the log handler, when present, comes last and
      // sees the message after the other handlers have run.
      controlRequestChain.addHandler(new SOAPFixer());

      
      if (m_logHandler != null)
      {
        controlRequestChain.addHandler(m_logHandler);
      }

      SimpleChain controlResponseChain = new SimpleChain();
      
      if (m_logHandler != null)
      {
        controlResponseChain.addHandler(m_logHandler);
      }
      // On the response path the log handler, when present, runs first, before addressing,
      // security and RM processing.
      controlResponseChain.addHandler(new AddressingHandlerWrapper());
      controlResponseChain.addHandler(new SecurityHandler());
      controlResponseChain.addHandler(new RMHandler());

      // The sender is the pivot between the request chain and the response chain.
      SimpleTargetedChain stc = new SimpleTargetedChain(
          controlRequestChain, sender, controlResponseChain);
      
      stc.init();
      return stc;
    }

    public AxisClient getAxisClient()
    {
      return m_clientEngine;
    }

    /**
     * Wraps configuration and sending of a message through the Axis Control
     * Chain.
     * 
     * @param messageContext
     * @throws AxisFault
     */
    public void sendAxis(MessageContext messageContext)
        throws AxisFault, SOAPException, IOException
    {
      try
      {
        AxisMessageContextApplier.applyCurrentMessageContext(messageContext);

        m_axisRMControlChain.invoke(messageContext);
      } catch (AxisFault af)
      {
        // A fault is swallowed only when this property holds the very same fault object (reference
        // comparison); any other fault is rethrown.
        Object afP = messageContext
            .getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED");
        if (afP == af)
        {
          DebugObjects.getHandlerDebug().debug("Fault Handled");
        } else
        {
          // throw original fault
          throw af;
        }
      }

    }


}
