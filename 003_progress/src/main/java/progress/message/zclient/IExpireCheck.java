package progress.message.zclient;

public interface IExpireCheck 
{
}
