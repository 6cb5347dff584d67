package progress.message.zclient;

import progress.message.msg.IMgram;

public class ClientQopCache
{
    private int m_ctorArg0;

    public ClientQopCache(int arg0)
    {
        m_ctorArg0 = arg0;
    }

    public IQop find(ISubject arg0)
    {
        return null;
    }

    public void handleUpdate(IMgram arg0)
    {
    }
}
