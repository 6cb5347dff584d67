package progress.message.zclient;

public interface IUser
{
    Object getUser(String arg0);
}
