package progress.message.jimpl.xa;

public class TxnBranch
{
}
