package progress.message.zclient;

public class ProgressPasswordUser extends ProgressPrincipal
{
}
