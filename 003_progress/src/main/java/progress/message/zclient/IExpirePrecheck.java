package progress.message.zclient;

public interface IExpirePrecheck 
{
}
