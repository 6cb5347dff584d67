package com.bradetec.mq.common.runtime;

/**
 * One prepared (in-doubt) XA transaction branch held by the broker.
 */
public interface IPreparedXABranchData
{
    public String getUser();

    public String getAppID();

    /**
     * The branch's XID as a string, as the broker reports it.
     */
    public String getBranchXID();

    /**
     * The broker's transaction id for the branch.
     */
    public int getTID();
}
