package progress.message.zclient;

public class QOP 
{
}
