package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * This class handles subscribe requests from clients.
 * It builds a subscribe event from the request and registers it
 * with the AgentRegistrar; errors are replied with a return code.
 */
final class Subscribe extends DebugObject implements IMessageHandler {

    /*
     * next id handed out in successful subscribe replies
     */
    static int nextSubscriptionId = 1;
    
    private AgentRegistrar m_reg;

    Subscribe (AgentRegistrar reg) {
	// Debug output is named only when global debugging is on; otherwise the base object gets a
	// null name.
	super(DebugState.GLOBAL_DEBUG_ON ? "Subscribe handler" : null);
	m_reg = reg;
    }

    /** 
     * IMessageHandler callback.
     */
    public void handleMessage (Session s, Envelope env) {
	try {
	    Message req = env.getMessage();
	    // get agent id
	    long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
	    ISubject sub;
	    Label lbl;
	    
	    // keep track of the event, needed for the error code on security violations
	    SubscribeEvt evt = null;
	    // The request body is read strictly in order: subject, label, then the version-dependent
	    // fields, so the read order here must match the order the client writes.
	    try {
	    	sub = new Subject(req.readUTF());
	    	lbl = Label.unserialize(req);
	    	
	    	// get client session version
	    	// this is used to determine what message delivery features to turn on or off!
	    	byte clientVer =  m_reg.getClient(requestor).getClientSessionVer();
	    	
	    	// for filtering by selector
            boolean isSelectorAtBroker = false;
            String selector = null;
            
            boolean enforceCWADSStrictMessageOrder = false;
            int flowToDisk = 0;
	    	
	    	// build the event from the request and register it with the AgentRegistrar
	    	evt = retrieveSubscribeEvt(clientVer, env, lbl, req, requestor, sub);
	    	
	    	// Strict order and flow-to-disk follow the selector fields in the stream, so this step
	    	// has to come second.
	    	populateEventData(clientVer, evt, req, sub);
	    	
	    	// Registration happens last, once every field of the event has been read.
	    	subscribeReg(env, evt, sub);

	    } 
	    catch (EInvalidSubjectSyntax e) {
	    	// INVALID_SUBJECT_SYNTAX
		sendReply(env, -1);
	    }
	    catch (EClientNotRegistered e) {
		sendReply(env, -10);
	    }
	    catch (ESecurityPolicyViolation e){
	    	// A security violation can only come from registration, after the event has been
	    	// built, so evt is set here and carries the code to return.
	    	sendReply(env, evt.getErrorCode());
	    }
		catch (EInvalidTTLException ittle) {
			sendReply(env, -24);
		}
		catch (ParseException e) {
			// Selector syntax errors from the parser and from its token manager both get the same
			// reply code.
			sendReply(env, -22);
		}
		catch (TokenMgrError e) {
			sendReply(env, -22);
		}
	    
	    } catch (EInvalidAdminAddress e) {
            // No reply can be addressed without a valid requestor, so address and stream errors
            // are only logged.
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }
	
    /**
     * Populates event objects with information related to message delivery 
     * features such as strict message order, flow-to-disk, etc.
     * 
     * @param clientVer
     * @param evt
     * @param req
     * @param sub
     * @throws IOException
     */
    private void populateEventData(byte clientVer, SubscribeEvt evt, Message req, ISubject sub) throws IOException {
    	// For versions below 25 nothing is read, and the event keeps its defaults: strict order
    	// off, flow-to-disk 0.
    	boolean enforceCWADSStrictMessageOrder = false;
    	int flowToDisk = 0;
    	
    	// clients from session version 25 on send the strict message order flag
    	if(clientVer >= 25) {
    		// Check to see if we should enforce strict message order
            enforceCWADSStrictMessageOrder = req.readBoolean();
            
            if (DEBUG) {
                System.out.println("sub: " + sub + " enforceCWADSStrictMessageOrder: " +
                        enforceCWADSStrictMessageOrder);
            }
            
            evt.setDurableStrictMessageOrder(enforceCWADSStrictMessageOrder);
    	}
    	
    	// clients from session version 27 on send the flow-to-disk value
    	if(clientVer >= 27) {
    		// A request that ends before the flow-to-disk int is still accepted, with the value
    		// treated as 0.
    		try {
    			flowToDisk = req.readInt();
    		} catch (IOException e) {
    			// a missing flow-to-disk value is treated as 0
    			flowToDisk = 0;
    		}
    		
    		evt.setFlowToDisk(flowToDisk);
    		
    		if (DEBUG) {
                System.out.println("sub: " + sub + " flowToDisk: " + flowToDisk);
            }
    	}
    	
    }
    
    private SubscribeEvt retrieveSubscribeEvt(byte clientVer, Envelope env, Label lbl, Message req, long requestor, ISubject sub) throws IOException {
    	SubscribeEvt evt = null;
    	
    	// for filtering by selector...
        boolean isSelectorAtBroker = false;
        String selector = null;
        
    	// clients from session version 24 on send a selector
    	if(clientVer >= 24) {
    		// For version 24 and later the selector string always comes first, followed by the
    		// at-broker flag; the event holds it as a one-element array.
    		selector = req.readUTF();
    		
            isSelectorAtBroker = req.readBoolean();
            evt = new SubscribeEvtForSelector(env, requestor, sub, lbl, new String[] {selector}, isSelectorAtBroker);
    	}
    	// older clients
    	else {
    		evt = new SubscribeEvt(env, requestor, sub, lbl);
    	}
    	
    	return evt;
    }
    
    private void subscribeReg(Envelope env, SubscribeEvt evt, ISubject sub) throws EInvalidTTLException, EInvalidSubjectSyntax, EClientNotRegistered, ESecurityPolicyViolation, TokenMgrError, EOldVirtualClockException, ParseException {
        if (DEBUG) {
            System.out.println("SubP27: " + sub + " req: " + env.getSubject().getSubjectString());
        }
    	// The success reply is not sent here; it comes later from SubscribeEvt.localSubscribeDone
    	// once the log is flushed.
    	m_reg.subscribe(evt, true);
    }
    
    /**
     * Replies to the subscribe request with a new subscription id
     */
    static void sendSuccessReply (SubscribeEvt evt) {
	sendReply(evt.getRequest(), getSubscriptionId());
    }

    /**
     * Sends the return code as reply to the request.
     */     
    static void sendReply (Envelope req, int retcode) {
	try {
	    Message rep = new Message();
	    rep.writeInt(retcode);
	    
	    // The reply body is a single int: a positive subscription id on success, a negative code
	    // on error.
	    AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, req, false);
	} catch (IOException ex) {
	    // Write failures during broker shutdown are expected and are not logged.
	    if (!Broker.isInShutdown())
			 BrokerComponent.getComponentContext().logMessage( prAccessor.getString( "STR258" ) + ex.getMessage(), ex, Config.WARNING);
	}
    }

    /**
     * Synchronized so that concurrent successful replies never get the same id; the counter counts
     * up from 1 and is not persisted.
     */
    private static synchronized int getSubscriptionId () {
    	return nextSubscriptionId++;
    }
}
