package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IPreparedXABranchData;

import java.io.Serializable;

/**
 * One prepared XA transaction branch.
 */
public class PreparedXABranchData implements IPreparedXABranchData, Serializable
{
    static final long serialVersionUID = -8121430541376629551L;

    private String m_user;
    private String m_appID;
    private String m_branchXID;
    private int m_TID;

    /**
     * Stores the values as given, with no checks. Any string may be null, while TID is a primitive
     * int and never null.
     */
    PreparedXABranchData(String user, String appID, String branchXID, int TID)
    {
        m_user = user;
        m_appID = appID;
        m_branchXID = branchXID;
        m_TID = TID;
    }

    public String getUser()
    {
        return m_user;
    }

    public String getAppID()
    {
        return m_appID;
    }

    public String getBranchXID()
    {
        return m_branchXID;
    }

    public int getTID()
    {
        return m_TID;
    }
}
