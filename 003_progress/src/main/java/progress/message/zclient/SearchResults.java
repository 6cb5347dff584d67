package progress.message.zclient;

import progress.message.broker.BrokerSearchResults;
import progress.message.broker.RoutingConnectionInfo;

public class SearchResults
{
    public void addRoutingNode(RoutingConnectionInfo arg0)
    {
    }

    public BrokerSearchResults getSearchParent()
    {
        return null;
    }
}
