/*
 * Holds the state every security action shares: which WS-SecurityPolicy version it follows and
 * whether it is required. Subclasses read the version through isSP2002 and isSP2005 to choose
 * their part collections.
 */
package com.bradetec.ws.security.action;

import com.bradetec.wsp.WSPUtils;

public abstract class AbstractAction
    implements Action
{

    private int m_spVersion = WSPUtils.SP_2002;

    private boolean m_required = false;

    public AbstractAction()
    {
    }

    /**
     * Only SP_2005 is taken; any other value, including an unknown one, leaves the SP_2002 default
     * in place.
     */
    public AbstractAction(int spVersion)
    {
        //check for valid spVersion value
        if (spVersion == WSPUtils.SP_2005)
        {
            m_spVersion = spVersion;
        }
    }

    public int getSPVersion()
    {
        return m_spVersion;
    }

    public boolean isSP2002()
    {
        return m_spVersion == WSPUtils.SP_2002;
    }

    public final boolean isSP2005()
    {
        return m_spVersion == WSPUtils.SP_2005;
    }

    public boolean isRequired()
    {
        return m_required;
    }

    public void setRequired()
    {
        m_required = true;
    }
}
