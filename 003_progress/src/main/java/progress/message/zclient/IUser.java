package progress.message.zclient;

public interface IUser 
{
}
