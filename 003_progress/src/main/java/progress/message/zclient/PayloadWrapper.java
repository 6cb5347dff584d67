package progress.message.zclient;

import progress.message.msg.IMgram;

public class PayloadWrapper
{
    public Object m_payload;
    public int m_trackingNum;

    public boolean isQueueMessage()
    {
        return false;
    }

    public IMgram getPayload()
    {
        return null;
    }

    public boolean isTransacted()
    {
        return false;
    }

    public boolean getType()
    {
        return false;
    }

    public boolean isPersistent()
    {
        return false;
    }

    public Object getGuarenteedTrackingNum()
    {
        return null;
    }
}
