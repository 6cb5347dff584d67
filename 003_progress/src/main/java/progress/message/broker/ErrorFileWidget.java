package progress.message.broker;

class ErrorFileWidget
{
}
