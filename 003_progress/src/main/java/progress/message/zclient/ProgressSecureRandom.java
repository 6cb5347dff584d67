package progress.message.zclient;

public class ProgressSecureRandom 
{
}
