package progress.message.zclient;

public interface ISHA 
{
}
