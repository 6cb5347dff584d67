package progress.message.zclient;

public class ProgressGroup extends ProgressPrincipal
{
}
