package progress.message.zclient;

public class ExtendedClientData 
{
}
