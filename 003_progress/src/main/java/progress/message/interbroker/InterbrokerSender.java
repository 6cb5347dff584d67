package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

/**
 * Sender half of an interbroker link; it can replace the standard ping with one that carries this
 * broker's client and subscriber counts to the partner.
 */
final class InterbrokerSender extends AgentSender
{
    //--------------------------------------------------------------------------
    // construction

    InterbrokerSender ( AgentConnection c, Neighbor n )
        throws
            IOException
    {
        super ("InterbrokerSender of", c);
        
        m_neighbor  =  n;
        
    } // Constructor
   

    //--------------------------------------------------------------------------
    // override our super's ping mgram with a super-ping that transmits connection
    // statistics to our neighbor
    
    private long m_lastPingTime = -1;
    
    @Override
    protected IMgram getPingMgram()
    {
        // The layout written here must match the version 1 parsing in
        // InterbrokerListener.handlePing.
        if (m_needExtendedPing) 
        {
            // build payload:
            // 2 bytes version, 4 bytes total client connection count,
            // 2 bytes boolean (has new connection since m_lastPingTime?),
            // then 4 bytes each for sessions, durable subscribers,
            // non-durable subscribers, queue receivers and queue browsers
            byte payload [ ]  =  new byte [ 28 ];

            int totalConnections = 
                AgentConnection.getClientConnectionCount ( );
            
            long mostRecentConnectTime = 
                AgentConnection.getMostRecentClientConnectTime ( );

            // m_lastPingTime starts at -1, so the first extended ping reports new connections
            // whenever any connect time of 0 or later has been recorded.
            boolean hasNewConnections = mostRecentConnectTime > m_lastPingTime;
            
            int totalSessions = AgentConnection.getJMSSessionCount();
            int totalDurableSubscribers = AgentConnection.getDurableTopicSubscriberCount();
            int totalNonDurableSubscribers = AgentConnection.getNonDurableTopicSubscriberCount();
            int totalQueueReceivers = AgentConnection.getQueueReceiverCount();
            int totalQueueBrowsers = AgentConnection.getQueueBrowserCount();
            
            // 2 bytes = version
            // 4 bytes = total client connection count 
            // 2 bytes = boolean (has new connection since last ping)
            ArrayUtil.writeShort(payload, 0, 
                    (short)1);
            ArrayUtil.writeInt(payload, 2, 
                    totalConnections);
            ArrayUtil.writeShort(payload, 6, 
                    hasNewConnections ? (short)1 : (short)0);
            // 4 bytes = total number of sessions
            ArrayUtil.writeInt(payload, 8, 
                    totalSessions);
            // 4 bytes = total number of durable subscribers
            ArrayUtil.writeInt(payload, 12, 
                    totalDurableSubscribers);
            // 4 bytes = total number of non-durable subscribers
            ArrayUtil.writeInt(payload, 16, 
                    totalNonDurableSubscribers);
            // 4 bytes = total number of queue receivers
            ArrayUtil.writeInt(payload, 20, 
                    totalQueueReceivers);
            // 4 bytes = total number of queue browsers
            ArrayUtil.writeInt(payload, 24, 
                    totalQueueBrowsers);
            
            if ( checkDebugFlags ( 16384 ) )
            {
                debug ( "publishing connection counts = " + totalConnections + 
                        " (" + ( hasNewConnections ? "has" : "no" ) + 
                        " new connections since last ping)");
            }
            
            // remember when this ping was built, for the next one
            m_lastPingTime = System.currentTimeMillis();

            // build a ping (with payload)
            return MgramFactory.getMgramFactory ( ).buildPingRequest ( payload, 0 );
        }
        else
        {
            return super.getPingMgram();
        }
    } // getPingMgram

    //--------------------------------------------------------------------------
    // data members

    // our neighbor interbroker
    private Neighbor		m_neighbor;

} // InterbrokerSender class
