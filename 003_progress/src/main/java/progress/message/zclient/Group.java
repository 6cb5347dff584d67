package progress.message.zclient;

import java.security.Principal;

public class Group
{
    public boolean isMember(Principal arg0)
    {
        return false;
    }
}
