package progress.message.zclient;

public interface ICDispatchList
{
    void remove(ConnectionInfo arg0);

    boolean addDispatchable(IDispatchable arg0);

    IDispatchable startDispatch();

    IDispatchable getNextDispatchable(IDispatchable arg0, boolean arg1);

    void removeAll();
}
