package progress.message.zclient;

public interface ISidebandData 
{
}
