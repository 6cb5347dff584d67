package progress.message.util;

// SKELETON (msgutil, being written)
public class QueueUtil
{

}
