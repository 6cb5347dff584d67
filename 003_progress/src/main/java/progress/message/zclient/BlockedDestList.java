package progress.message.zclient;

public class BlockedDestList 
{
}
