package progress.message.zclient;

import java.io.DataOutputStream;

public class ConnectData
{
    public ClientSecurityContext getSecurityContext()
    {
        return null;
    }

    public void getSocketId()
    {
    }

    public int writeToStream(DataOutputStream arg0, short arg1)
    {
        return 0;
    }
}
