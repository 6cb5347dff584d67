package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Two expiry tests on mgrams: a candidate check and an int-valued precheck.
 */
public interface IExpirePrecheck
{
    boolean isPrecheckCandidate(IMgram arg0);

    int precheck(IMgram arg0);
}
