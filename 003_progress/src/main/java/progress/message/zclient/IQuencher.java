package progress.message.zclient;

public interface IQuencher
{
}
