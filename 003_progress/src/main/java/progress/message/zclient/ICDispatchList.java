package progress.message.zclient;

public interface ICDispatchList 
{
}
