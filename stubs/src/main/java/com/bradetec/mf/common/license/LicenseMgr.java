// Stand-in for the management framework's LicenseMgr base (outside code we do not have).
package com.bradetec.mf.common.license;

/**
 * Base of a product's licence manager: keeps what the control number grants. The number itself
 * is decoded by the subclass's init through its ProductDecoder (the project's own decoder); a
 * missing number is refused here, with the broker's own refusal text.
 */
public abstract class LicenseMgr
{
    protected static final boolean DEBUG = false;

    protected String m_controlNumber;
    protected int m_product = -1;
    protected String m_productName;
    protected int m_count = -1;
    protected int m_serial = -1;
    protected boolean m_eval;
    protected int m_evalPeriod = -1;

    protected LicenseMgr(String controlCode) throws Exception
    {
        if (controlCode == null || controlCode.trim().length() == 0)
        {
            throw ProductDecoder.invalidControlNumber(controlCode, null);
        }
        m_controlNumber = controlCode;
    }

    /** Decodes the control number and checks the product it is for. */
    protected abstract void init(String controlCode) throws Exception;
}
