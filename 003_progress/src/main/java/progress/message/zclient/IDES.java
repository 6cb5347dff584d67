package progress.message.zclient;

public interface IDES 
{
}
