package progress.message.zclient;

public class ClientQopCache 
{
}
