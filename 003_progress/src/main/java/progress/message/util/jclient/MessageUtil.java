package progress.message.util.jclient;

// SKELETON (msgutil, being written)
public class MessageUtil
{

}
