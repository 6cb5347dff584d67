package progress.message.zclient;

public class ProgressPrincipal implements java.security.Principal
{
}
