/*
 * Per-publish working state the broker fills while dispatching one message. It holds search
 * results, recipients split into guaranteed, reliable and point-to-point vectors,
 * group-subscription tracking, the publisher with its publish limiter, and flags for batching and
 * dead-message overrides. When QOP security is enabled, the constructor also prepares a
 * message-protection instance and a key buffer sized for it. The publisher and limiter are set
 * only by setClientContext, and undoPubDispatch walks the three recipient vectors to roll back
 * per-client dispatch state.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;

public final class AMPScratchPad
{
    BrokerSearchResults m_bsr = new BrokerSearchResults();

    ArrayList m_matches = null;

    // recipients collected per delivery class
    RecipientVector m_guarClients = new RecipientVector();
    RecipientVector m_relClients = new RecipientVector();
    RecipientVector m_ptpClients = new RecipientVector();
    
    HashMap m_clients;

    public LBSTrackingInfo m_groupSubscriptionList = null;
    // if this message is a group subscription update
    public boolean m_groupSubscriptionOnly = false;
    // if prior group subscriptions are okay to redeliver
    public boolean m_gsRedeliveryOk = false;
    public LongHashTable m_groupSubscriptionsByNeighbor = null;
    public boolean m_forceDeliverOnFlush = false;

    LongHashTable m_proxyRecipsTable;
    PublishLimiter m_pubLimiter = null;
    IClientContext m_publisher;
    boolean m_xonce;
    boolean m_persist;
    IMessageProtection m_mp = null;
    
    byte[] m_tempMessageKeyBuffer = null;

    long m_dispatchId = -1L;
    // "true" if this message can be batched together with other messages
    boolean m_isBatchable = false;
    // assume non-atomic, unless otherwise set
    boolean m_isBatchAtomic = false;
    
    // assume dmq & ddq prop's not overriden, unless otherwise set
    boolean m_dmqOverride = false;
    boolean m_ddqOverride = false;

    public AMPScratchPad()
    {
        // With QOP security off, m_mp and m_tempMessageKeyBuffer stay null.
        if (!Config.ENABLE_QOPSECURITY)
           return;
        try
        {
          m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        } catch (Exception e)                                           
        {
          BrokerComponent.getComponentContext().logMessage(e, Config.SEVERE);
          // A failure to build the protection instance is logged and rethrown as an assertion
          // failure, so with security on no scratch pad is built without one.
          throw new EAssertFailure(e);
        }
        
        // The buffer length follows the cipher's secret key length, so it matches the key size the
        // protection instance reports.
        m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];
    }

    public void setClientContext(IClientContext cc)
    {
        m_publisher = cc;
        // When the client has no limiter of its own, a PublishLimiterCC built around that client
        // is used, so m_pubLimiter is non-null after this call.
        m_pubLimiter = cc.getPublishLimiter();
        if (m_pubLimiter == null)
        {
            m_pubLimiter = new PublishLimiterCC(cc);
        }
    }

    /**
     * undo internal state stored while the pub was being dispatched.
     */
    void undoPubDispatch()
    {
        if (m_guarClients != null)
          undoPubDispatch(m_guarClients);
        if (m_relClients != null)
          undoPubDispatch(m_relClients);
        if (m_ptpClients != null)
          undoPubDispatch(m_ptpClients);
    }

    public static void undoPubDispatch(FastVector subscribers)
    {
        // Only the first m_count slots are read; null wrappers and wrappers with no client are
        // skipped.
        for (int ii = 0; ii < subscribers.m_count; ii++)
        {
          RecipientWrap rw = (RecipientWrap) subscribers.m_data[ii];
          if (rw == null)
              continue;
          IClientContext cc = rw.getClient();
          if (cc == null)
              continue;
          cc.undoPubDispatch();
        }
    }
}
