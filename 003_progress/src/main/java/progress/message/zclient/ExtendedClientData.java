package progress.message.zclient;

import java.io.DataInput;

public class ExtendedClientData
{
    public void getJMSClientID()
    {
    }

    public void getConnectID()
    {
    }

    public void getLocalClientHost()
    {
    }

    public static Object unserialize(DataInput arg0)
    {
        return null;
    }
}
