package progress.message.zclient;

public class ClientData 
{
}
