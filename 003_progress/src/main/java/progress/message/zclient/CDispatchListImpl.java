package progress.message.zclient;

public class CDispatchListImpl
{
    public void addDispatchable(IDispatchable arg0)
    {
    }
}
