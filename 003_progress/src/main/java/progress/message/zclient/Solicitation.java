package progress.message.zclient;

public class Solicitation extends Job
{
}
