package progress.message.interbroker;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentAdminSession;
import progress.message.broker.Broker;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Solicitation;

/**
 *  This class adds to an AgentAdminSession
 *  the ability to publish a Message that is to be delivered 
 *  remotely, through a specific interbroker.
 */
public class InterbrokerSession
    extends AgentAdminSession
{
    //--------------------------------------------------------------------------
    // construction

    InterbrokerSession ( AgentAdminConnection aac )
        throws
            EGeneralException
    {
        super ( aac );

    } // Constructor
   
    //--------------------------------------------------------------------------
    // publish

    /**
     *  Publish a Message to be delivered remotely
     *  @param broker The id of the broker through which to broadcast
     *  @param msg    The Message to publish
     *  @param timeout An integer which specifies a timeout for this 
     *                 publication.  Value of 0 indicates no timeout.
     *  
     *  @return A handle, through which the caller can
     *         query the status of the Message delivery
     *  @exception EGeneralException thrown if an exception
     *             occurs while publishing this event
     */

    public
    Publication
    publish ( long broker, Message msg, int timeout, boolean ret )
        throws
            EGeneralException
    {
        Envelope	env;

        env  =  buildDefaultEnvelope ( msg );

        // The subject is redirected to the target broker's swizzle string so the message is
        // delivered only through that broker.
        msg.setSubject (
                ( msg.getSubject() ).direct ( AddrUtil.getSwizzleString ( broker )));

        return publishInternal ( env, timeout, ret, false);

    } // publish

    /**
     * The CWADS update is sent at priority 10. It is published without a timeout or return flag,
     * and a network failure is swallowed only during broker shutdown.
     */
    void notifyCWADSUpdate ( long broker, CWADSEvent ce ) throws EGeneralException
    {
        Message req = ce.getMessage();

        Envelope env = buildDefaultEnvelope(req);

        req.setSubject(req.getSubject().direct(AddrUtil.getSwizzleString(broker)));
        env.setPriority((byte) 10);
        
        // network failures are ignored while the broker shuts down
        try{
        publishInternal ( env, 0, false, true );
        } catch (ENetworkFailure enf){
        	if (!Broker.isInShutdown())
        		throw enf;
        }
        
    } // notifyCWADSUpdate
    
    void proxySubscribe ( 
    		long           broker,
    		ISubject       subject, 
            Label          label ) throws EGeneralException
    {
        // The subscribe request is directed to the remote broker with this connection's client
        // address as the reply subject.
        Message req = buildSubscribeRequest(subject, label, null, false, false, 0, false);

        Envelope env = buildDefaultEnvelope(req);
        
        env.setRequest(0, m_parent.getClientAddrSubject());
        req.setSubject(req.getSubject().direct(AddrUtil.getSwizzleString(broker)));
        
        // the reply is sent with priority 10
        Label newLabel = ( Label) env.getLabel().clone();
        newLabel.setReplyPriority((byte) 10);
        env.setLabel(newLabel);
        
        // network failures are ignored while the broker shuts down
        try{
        	publishInternal ( env, 0, false, true );
        } catch (ENetworkFailure enf){
        	if (!Broker.isInShutdown())
        		throw enf;
        }
        
    } // proxySubscribe
    
    void proxyUnsubscribe ( 
    		long           broker,
    		ISubject       subject ) throws EGeneralException
    {
        Message req = buildUnsubscribeRequest(subject);

        Envelope env = buildDefaultEnvelope(req);
        
        env.setRequest(0, m_parent.getClientAddrSubject());
        req.setSubject(req.getSubject().direct(AddrUtil.getSwizzleString(broker)));
        
        // The label is cloned as in proxySubscribe, so the reply priority change stays local to
        // this envelope.
        Label newLabel = ( Label) env.getLabel().clone();
        newLabel.setReplyPriority((byte) 10);
        env.setLabel(newLabel);
        
        // network failures are ignored while the broker shuts down
        try{
        	publishInternal ( env, 0, false, true );
        } catch (ENetworkFailure enf){
        	if (!Broker.isInShutdown())
        		throw enf;
        }
        
    } // proxyUnsubscribe
    

    /**
     * Sends a request directed to the given broker and returns a solicitation whose replies go to
     * mh.
     */
    Solicitation solicit(
            long           broker,
            Message	   request,
            MessageHandler mh,
            int            timeout )
        throws
            EGeneralException
    {
        Envelope	env;
        env = buildDefaultEnvelope ( request );

        request.setSubject (
                ( request.getSubject () ).direct ( AddrUtil.getSwizzleString ( broker )));

        return solicitInternal ( env, mh, timeout );
        
    } // solicit
    
    //--------------------------------------------------------------------------
    // publish a Message, indicating which remote broker should deliver it

    /**
     *  Publish a Message to be delivered remotely
     *  @param broker The id of the broker through which to broadcast
     *  @param msg    The Message to publish
     *  @exception EGeneralException thrown if an exception
     *             occurs while publishing this event
     */
    public void
    publish ( long broker, Message msg )
        throws
            EGeneralException
    {
        Envelope	env;
        ISubject	sendsubj;

        env  =  buildDefaultEnvelope ( msg );
        ISubject orig = msg.getSubject();
        String swizzleStr = AddrUtil.getSwizzleString ( broker );
        sendsubj = orig.direct(swizzleStr);
        msg.setSubject ( sendsubj );
        
        // internal broker message, published with priority 11
        env.setPriority((byte)11);
        
        // network failures are ignored while the broker shuts down
        try{
        	publishInternal ( env, 0, false, true );
        } catch (ENetworkFailure enf){
        	if (!Broker.isInShutdown())
        		throw enf;
        }
        
    } // publish
    
} // class InterbrokerSession
