package progress.message.zclient;

public class ConnectData 
{
}
