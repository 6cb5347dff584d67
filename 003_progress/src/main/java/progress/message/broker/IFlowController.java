/*
 * Declares the flow-control operations on messages for a parent agent queue. A message can be
 * nacked or blocked, with or without a state and blocking destination names. Callers can also
 * check global or local destination blocking, handle a resume reply, and disconnect.
 */
package progress.message.broker;

import java.util.ArrayList;

import progress.message.msg.IMgram;
import progress.message.zclient.EMgramFormatError;

public interface IFlowController
{
    /**
     * Each of nack and block has a full form taking an int state and an array of blocking
     * destination names, and a short form taking only the message and parent queue.
     */
    public void nack(IMgram m, int state,
                     IAgentQueue parent, String[] blocking);

    public void nack(IMgram m, IAgentQueue parent);

    public void block(IMgram m, int state,
                     IAgentQueue parent, String[] blocking);

    public void block(IMgram m, IAgentQueue parent);

    public boolean checkGlobalBlocked(String dest, IMgram id_m);

    public boolean isDestinationLocalBlocked(IMgram recv_m);

    public void onResumeReply(IMgram resume_m) throws EMgramFormatError;

    public String getBlockedDestinationsAsString();

    public void disconnect();

    public void addBlockingDestinations(ArrayList rclients_ctxts);
}
