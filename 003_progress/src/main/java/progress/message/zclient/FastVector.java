package progress.message.zclient;

public class FastVector 
{
}
