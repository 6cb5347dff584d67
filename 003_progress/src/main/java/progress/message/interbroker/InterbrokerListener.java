/*
 * Handles inbound mgrams on an interbroker connection from a neighbor broker, adjusting the
 * generic agent listener's handling in a few places. Normal mgrams are flagged as coming from a
 * remote broker before base handling. Acks are first offered to the neighbor as ack-acks and then
 * to handleQAckAck. Operation types 13 and 14 are envelopes: the wrapped message is unpacked and
 * given routing data through the scratch pad, then dispatched again. Ping requests with a body
 * carry connection statistics, in the layout InterbrokerSender writes, and these are passed to the
 * neighbor before the base ping handling runs.
 */
package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.LBSTrackingInfo;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.util.ArrayUtil;
import progress.message.zclient.EUnexpectedMgram;

/**
 *  Responsible for handling all inbound traffic (mgrams)
 *  from a partner interbroker
 *  @see InterbrokerSender
 */
final class InterbrokerListener extends AgentListener
{
    //--------------------------------------------------------------------------
    // construction

    InterbrokerListener ( AgentConnection c, Neighbor n )
        throws
            IOException
    {
        super ( "InterbrokerListener of", c);
        
        m_neighbor  =  n;

    } // Constructor

    //--------------------------------------------------------------------------
    // access methods

    @Override
    protected void setClientSessionVer ( byte ver )
    {
        super.setClientSessionVer ( ver );
        
    } // setClientSessionVer
    

    //--------------------------------------------------------------------------
    // handle normal mgrams

    @Override
    public void handleNormal(IMgram m) throws InterruptedException, EIntegrityCompromised
    {  
        //From remote broker
        m.getBrokerHandle().setFromRemoteBroker(true);                
        // The remote flag is set before delegating, so the base handling already sees the mgram as
        // coming from another broker.
        super.handleNormal(m);
                
    } // handleNormal

    //--------------------------------------------------------------------------
    // Handle ack to see if it is an ackack or qack
    @Override
    protected void
    handleAck( IMgram mgram )
        throws
            InterruptedException
    {
        // Order matters: the neighbor checks ack-ack first, then handleQAckAck, and only an ack
        // that neither of them consumes reaches the base handler.
        if ( m_neighbor.handleAckAck( mgram ) )
        {
            return;
        }

        if(m_neighbor.handleQAckAck( mgram ))
        {
            return;
        }
        //Not an ackack or qack 
        super.handleAck( mgram );
    } // handleAck

    //--------------------------------------------------------------------------
    // handle Operation -- group subscription operations (13, 14) are handled
    // here, everything else goes to our super

    @Override
    protected void
    handleOperation( IMgram mgram )
        throws
            IOException,
            EUnexpectedMgram,
            EIntegrityCompromised
    {
        IOperationHandle h  =  mgram.getOperationHandle();

        if (DEBUG) debug ( "Received Operation Mgram" );

        int op  =  h.getOperationType();
        
        switch ( op )
            {
            // Types 13 and 14 both unwrap a group subscription envelope; 14 also sets
            // m_groupSubscriptionOnly on the scratch pad, while 13 clears it.
            case 13:
            case 14:
            handleGroupSubscription( op, mgram );
                return;
            default:
                break;
            }
        try
            {
                super.handleOperation( mgram );
                
        } catch (InterruptedException e)
        {
            // The base handler's InterruptedException is not rethrown, but the interrupt flag is
            // restored so code further up this thread can still see it.
            Thread.currentThread().interrupt();
        }

    } // handleOperation
    
   
    //--------------------------------------------------------------------------
    // handle group subscription operation mgrams
    
    private void handleGroupSubscription( int operation, IMgram req )
    throws
    EUnexpectedMgram,
    EIntegrityCompromised
    {
        IMgram msg = null;

        // Reads the routing data carried by the wrapper: target groups, transit history and hop
        // count.
        LBSTrackingInfo groups = LBSTrackingInfo.unmarshalLBTargetWrapper( req );

        /*
         * Do not route a message to this broker if the message
         * has already been received by it.
         */
        if ( groups.isInTransitHistory( s_reg.getId() ) )
        {
            if (DEBUG) debug( "message already been routed to this broker previously" );
            return;
        }

        if ( CALLBACK )
        {
            callback( "AgentListener", IBCallbackConstants.InterbrokerListener_handleGroupSubscription, new Object[]{ m_connection,
                                                             m_neighbor,
                                                             req,
                                                             new Integer(operation),
                                                             groups.toTransitVector()} );
        }

        if (DEBUG) debug( "received an operation mgram for group subscrption(s). "
                          + "total hop count = " + groups.getHopCount() + ", " 
                          + "total group count = " + groups.getTargetCount() );
        
        boolean origmsgguaranteed;
        long origmsgid ;
        long wrapperMsgId = 0;

        IOperationHandle h  =  req.getOperationHandle();
        // The wrapped message is taken as the first entry of the operation's mgram list.
        msg = (IMgram)h.getMgramList().get(0);

        // These two values are read before the wrapper's tracking number may replace them, and
        // they are used only in the debug output below.
        origmsgguaranteed = msg.isGuarenteed();
        origmsgid = msg.getGuarenteedTrackingNum();
        
        if(DEBUG)
        {
                if(req.isGuarenteed())
                {
                        wrapperMsgId = req.getGuarenteedTrackingNum();
                }
                debug("origmsgid= "+origmsgid+" origguar= "+origmsgguaranteed+" pers= "
                                +msg.isJMSPersistent()+" wrapperMsgId= "+wrapperMsgId+" ***TxnPublish= "
                                +msg.getBrokerHandle().isTransactionalPublish());
        }
                
        /*
         * If the enveloping message is guaranteed, set the guaranteed
         * tracking number of the wrapped message to that of the
         * enveloping message.
         */
        if(req.isGuarenteed())
        {
                msg.setGuarenteed(req.getGuarenteedTrackingNum());
        }

        // Prepares the wrapped message as fresh inbound traffic: not loaded from the store, given
        // the wrapper's sender ID, flagged remote, and with the transactional-publish mark
        // cleared.
        msg.getBrokerHandle().setFromDB(false);
        msg.getBrokerHandle().setSenderID(req.getBrokerHandle().getSenderID());

        msg.getBrokerHandle().setFromRemoteBroker(true);
        msg.getBrokerHandle().clearTransactionPublish();
        
        AMPScratchPad scratch = getScratchPad( req );
        
        // With no scratch pad the wrapped message is dropped at this point, after its broker
        // handle has already been changed.
        if ( scratch == null )
        {
            return;
        }

        
        // Operation 14 gives true and operation 13 gives false; the routing data is stored next to
        // it for the delivery code to read.
        scratch.m_groupSubscriptionOnly = (operation == 14 );
        
        scratch.m_groupSubscriptionList     =   groups;
          
        // A successor wrapper makes the wrapped message a successor; only non-successor messages
        // get the redelivery permission, and the finally block below takes it away again.
        if (req.isSuccessor())
        {
                msg.setSuccessor(true);
        }
        else
        {
                // allow redelivery for non-successor messages
                scratch.m_gsRedeliveryOk = true;
        }
            
        if(DEBUG) debug( scratch.m_groupSubscriptionList.toString());
        
        try
        {
            if (msg != null)
            {
                if ( CALLBACK )
                {
                    callback( "AgentListener", IBCallbackConstants.InterbrokerListener_handleGroupSubscriptionBeforeHandling, new Object[]{ this,
                                                                     m_neighbor,
                                                                     msg,
                                                                     scratch} );
                }

                // A wrapped message of type 25 is itself an operation, so it goes back through
                // handleOperation and can nest another group subscription; its IOException is
                // dropped.
                if ( msg.getType() == 25 )
                {
                    try
                        {
                            handleOperation(msg);
                        }
                    catch (IOException e)
                        {
                        }
                }
                else
                {
                    // This is the two-argument handleNormal, which takes the scratch pad; the
                    // one-argument override above is not used on this path.
                    handleNormal( msg, scratch );

                    
                    if ( CALLBACK )
                    {
                        callback( "AgentListener", IBCallbackConstants.InterbrokerListener_handleGroupSubscriptionAfterHandling, new Object[]{ this,
                                                                         m_neighbor,
                                                                         msg,
                                                                         scratch} );
                    }
                }
            }
        }
        catch (InterruptedException e)
                {
                        Thread.currentThread().interrupt();
                }
        finally
        {
        	// The finally block resets the redelivery permission so it lasts only for this one
        	// delivery; scratch cannot be null here because of the earlier return.
        	if (scratch != null)
            {
            	scratch.m_gsRedeliveryOk = false;
            }
        }                                                        
    }
    
    
    
    /**
     * Stays true until the first statistics ping is read; that ping passes reset=true to the
     * neighbor and every later ping passes false.
     */
    private boolean m_needReset = true;
    /**
     * Override handlePing to read the connection statistics carried
     * by a ping request and pass them on to our neighbor.
     */
    @Override
    protected void
    handlePing(IMgram m) throws EUnexpectedMgram
    {
    	// Only ping requests with a body carry statistics; replies and empty pings skip straight
    	// to the base handling.
    	if (m.isRequest() && m.getBodyLength() > 0) 
    	{
            // payload is a stats updater
            //
    		byte	data[ ] = m.getRawBody();
    		// The first two bytes give the payload version; only version 1 is understood, and any
    		// other version throws before the base ping handling runs.
    		short version = ArrayUtil.readShort ( data, 0 );
            
        	boolean reset = false;
            if (m_needReset)
            {
                reset = true;
                m_needReset = false;
            }

            switch ( version )
            {
                case 1:
                {

                    // 2 bytes = version
                    // 4 bytes = total client connection count
                    // 2 bytes = boolean (has new connection since last ping?)
                    
                    int totalConnectionCount = 
                        ArrayUtil.readInt ( data, 2 );
                    
                    // Only the short value 1 counts as true; a 0 or any other value gives false.
                    boolean hasNewConnections = 
                        ArrayUtil.readShort ( data, 6 ) == (short) 1;
                    
                    // inform m_neighbor
                    m_neighbor.updateNeighborConnectionInfo ( totalConnectionCount,
                                                              hasNewConnections,
                                                              reset);
                    // enough packet data to send connection counts
                    if(data.length > 8)
                    {
                        int totalSessions = 
                                ArrayUtil.readInt(data, 8);
                        
                        int totalDurableSubscribers =
                                ArrayUtil.readInt(data, 12);
                        
                        int totalNonDurableSubscribers =
                                ArrayUtil.readInt(data, 16);
                        
                        int totalQueueReceivers =
                                ArrayUtil.readInt(data, 20);
                        
                        int totalQueueBrowsers =
                                ArrayUtil.readInt(data, 24);
                        
                        m_neighbor.setSessionCount(totalSessions);
                        m_neighbor.setDurableSubscribersCount(totalDurableSubscribers);
                        m_neighbor.setNonDurableSubscribersCount(totalNonDurableSubscribers);
                        m_neighbor.setQueueReceiversCount(totalQueueReceivers);
                        m_neighbor.setQueueBrowsersCount(totalQueueBrowsers);
                    }
                    
                }
                break;
           
                default:
                    throw new EUnexpectedMgram ( m );
            }
        }
    	
    	// Runs for every ping, with or without statistics, unless an unknown version has already
    	// thrown.
    	super.handlePing(m);
    }
   //--------------------------------------------------------------------------
    // data members

    // our neighbor interbroker
    private Neighbor	    m_neighbor;

} // InterbrokerListener class
