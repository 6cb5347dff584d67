package progress.message.zclient;

import progress.message.broker.BrokerSearchResults;

public class SubjectSpace
{
    private int m_ctorArg0;
    private int m_ctorArg1;

    public SubjectSpace(int arg0, int arg1)
    {
        m_ctorArg0 = arg0;
        m_ctorArg1 = arg1;
    }

    public void put(ISubject arg0, HandlerIHandlerContainer arg1)
    {
    }

    public void removeSubjectObject(ISubject arg0, HandlerIHandlerContainer arg1)
    {
    }

    public void get(ISubject arg0, BrokerSearchResults arg1)
    {
    }
}
