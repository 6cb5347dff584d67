package com.bradetec.ws.rm.protocol;

import org.apache.axis.message.MessageElement;

/**
 * One wsrm:AcknowledgementRange of a SequenceAcknowledgement: the message numbers from Lower to
 * Upper, both included.
 */
public class AcknowledgementRange implements IElement
{
    private MessageElement range;
    private long minValue;
    private long maxValue;

    public AcknowledgementRange(Constants constants)
    {
        range = new MessageElement(constants.getNSURI(), "AcknowledgementRange");
    }

    public AcknowledgementRange(MessageElement e)
    {
        range = e;
        // Lower and Upper are both included: Lower=3, Upper=5 acknowledges messages 3, 4 and 5. A
        // non-numeric value throws NumberFormatException.
        minValue = Long.parseLong(e.getAttribute("Lower").trim());
        maxValue = Long.parseLong(e.getAttribute("Upper").trim());
    }

    public MessageElement getSoapElement()
    {
        // The attributes are rewritten from the fields, so setter changes show up; a range that
        // was never set writes 0 for both.
        range.setAttribute("Upper", Long.toString(maxValue));
        range.setAttribute("Lower", Long.toString(minValue));
        return range;
    }

    public void addChildElement(MessageElement element)
    {
    }

    public long getMinValue()
    {
        return minValue;
    }

    public void setMinValue(long minValue)
    {
        this.minValue = minValue;
    }

    public long getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(long maxValue)
    {
        this.maxValue = maxValue;
    }

    public String toString()
    {
        return minValue + "-" + maxValue;
    }
}
