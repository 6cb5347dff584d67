package progress.message.zclient;

public interface IStateEvent 
{
}
