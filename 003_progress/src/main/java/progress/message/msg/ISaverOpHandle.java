package progress.message.msg;

// SKELETON (msgutil, being written)
public interface ISaverOpHandle
{

}
