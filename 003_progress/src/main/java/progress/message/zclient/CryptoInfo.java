package progress.message.zclient;

public class CryptoInfo 
{
}
