package progress.message.util.capture;

// SKELETON (msgutil, being written)
public class CaptureOutputStream
{

}
