package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.SubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;

/**
 * A class for managing replication of subscriptions to the standby
 * <p>
 * The class just blindly receives subscriptions and hands them to the
 * FT event processor.
 */

public class SubscriptionSyncOp
{

    /**
     * Written first in each op payload; the reading constructor skips this byte without checking
     * it.
     */
    public static final byte VERSION = 0;

    /**
     * Stays null when the mgram carried no sub-mgram list; execute() then does nothing.
     */
    ArrayList m_subEvts = null;

    private boolean m_lastChunk = false;

    /**
     * tracking number for the guaranteed send which acknowledges the batch had
     * been complete replicated by the Standby.
     */
    private long m_guarTrackingNum = -1;

    SubscriptionSyncOp()
    {
    }

    boolean isLastChunk()
    {
        return m_lastChunk;
    }

    /**
     * Sets guaranteed tracking number for the Standby ack confirming batc of
     * subscriptions had been completely received
     *
     * @param guarTrkNum the guaranteed tracking number
     */
    void setGuarTrackingNum(long guarTrkNum)
    {
        m_guarTrackingNum = guarTrkNum;
    }

    /**
     * Returns guaranteed tracking number for ack confirming batc of
     * subscriptions had been completely received by Standby
     *
     */
    long getGuarTrackingNum()
    {
        return m_guarTrackingNum;
    }

    /**
     * reconstruct the SubSyncOp from input
     */
    SubscriptionSyncOp(DataInput input, IMgram subSyncOpMgram) throws IOException
    {
        // Read order must match createSubscriptionSyncOpMgram: version byte, then the last-chunk
        // boolean.
        input.readByte(); // VERSION no use at this moment
        m_lastChunk = input.readBoolean();

        // construct the list of SubScriptionEvents
        LinkedList subMgramList = subSyncOpMgram.getOperationHandle().getMgramList();

        if (subMgramList != null)
        {
            Iterator subMgrams = subMgramList.iterator();

            m_subEvts = new ArrayList(subSyncOpMgram.getOperationHandle().getMgramList().size());

            IMgram m = null;
            SubscribeEvt subscribeEvt = null;

            while (subMgrams.hasNext())
            {
                m = (IMgram) subMgrams.next();
                // Each sub-mgram is expected to wrap a SubscribeEvt; any other event type fails
                // this cast.
                subscribeEvt = (SubscribeEvt) m.getStateEventHandle().getStateEvent();
                // Applied on the receiving side to every replicated subscription before it is
                // queued for execution.
                subscribeEvt.disableUsesSubscpriontTable();
                m_subEvts.add(subscribeEvt);
            }
        }
    }

    /**
     * Create a subscription Sync Op Mgram that contains a reference to each
     * subsriptions IMgram individually.
     *
     * @param subscribes Subscriptions being synced
     * @param lastChunk  true to indicate last chunk, false, otherwise
     * @return IMgram FTSubscriptionSyncOp mgram for subscriptions sync ops
     */
    public static IMgram createSubscriptionSyncOpMgram(ArrayList subscribes, boolean lastChunk)
            throws IOException
    {
        // The FT op header and the payload written below must stay in the order the reading
        // constructor parses them.
        IMgram mgram = MgramFactory.getMgramFactory().buildOperationMgram(23);
        DataOutput output = mgram.getPayloadOutputStreamHandle();

        // add the FT op header
        FTMgramFactory.addFTOpHeader(output, FTMgramFactory.SUBSCRIPTION_SYNC_OP);

        // add the SubscriptionSyncOp
        output.writeByte(VERSION);
        output.writeBoolean(lastChunk);

        int size = subscribes.size();

        IOperationHandle opHandle = mgram.getOperationHandle();

        SubscribeEvt subEvt = null;

        // Only references to each subscription mgram are attached to the operation; the payload
        // itself holds just the version and the flag.
        for (int i = 0; i < size; i++)
        {
            subEvt = (SubscribeEvt) subscribes.get(i);

            // build the Subscribe Mgram as a StateEventMgram that encloses the SubscribeEvt
            IMgram subMgram = MgramFactory.getMgramFactory().buildStateEventMgram(subEvt, true);
            opHandle.addMgram(subMgram);
        }

        return mgram;
    }


    /**
     * adds each replicated subscription event to the event processor
     */
    public void execute(IFTEventProcessor ftEventProcessor)
            throws InterruptedException
    {
        if (m_subEvts != null)
        {
            int size = m_subEvts.size();

            SubscribeEvt subEvt = null;

            for (int i = 0; i < size; i++)
            {
                subEvt = (SubscribeEvt) m_subEvts.get(i);

                // add the subscription event to the event processor
                ftEventProcessor.addEventNoLog(subEvt);
            }
        }
    }
}
