package progress.message.zclient;

import java.util.Vector;

public class SubjectLevel
{
    public Vector getLocalValues()
    {
        return null;
    }

    public boolean getGlobalValues()
    {
        return false;
    }
}
