package progress.message.zclient;

public class RejectionTracker 
{
}
