package progress.message.broker;

class DispatchListImpl implements IDispatchList
{
}
