// Stand-in for the management framework's ProductDecoder base, decoding with the project's own progress.message.util.license.LicenseDecoder (outside code we do not have).
package com.bradetec.mf.common.license;

import progress.message.util.license.LicenseDecoder;

/**
 * Base of a product's control number decoder. The constructor decodes the control number with
 * the project's {@link LicenseDecoder} (which throws for a number that is not valid for the
 * version) and keeps the product code, count and serial number; subclasses interpret them. A
 * number that does not decode is refused with the broker's own "Invalid CONTROL_NUMBER" text.
 */
public abstract class ProductDecoder
{
    protected String m_controlNumber;
    protected String m_version;
    protected int m_productCode = -1;
    /** Index of the product code in the subclass's product table, -1 if unknown. */
    protected int m_productIndex = -1;
    protected int m_count = -1;
    protected int m_serial = -1;
    protected boolean m_eval;
    protected int m_evalPeriod = -1;

    protected ProductDecoder(String version, String controlNumber) throws Exception
    {
        m_version = version;
        m_controlNumber = controlNumber;
        LicenseDecoder ld;
        try
        {
            ld = new LicenseDecoder(version, controlNumber);
        }
        catch (Exception e)
        {
            throw invalidControlNumber(controlNumber, e);
        }
        m_productCode = ld.getProduct();
        m_count = ld.getCount();
        m_serial = ld.getSerial();
    }

    static Exception invalidControlNumber(String controlNumber, Exception cause)
    {
        String text = java.text.MessageFormat.format(progress.message.broker.prAccessor.getString("STR286"), controlNumber);
        return new Exception(text.trim(), cause);
    }

    public final String getControlNumber()
    {
        return m_controlNumber;
    }

    public final String getVersion()
    {
        return m_version;
    }

    public final int getProductCode()
    {
        return m_productCode;
    }

    public final int getCount()
    {
        return m_count;
    }

    public final int getSerialNumber()
    {
        return m_serial;
    }

    public final int getEvaluationPeriod()
    {
        return m_evalPeriod;
    }
}
