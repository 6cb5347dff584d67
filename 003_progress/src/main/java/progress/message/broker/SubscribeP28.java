/*
 * Handles a subscribe control request by parsing it and registering the subscription with the
 * AgentRegistrar. The request is read in a fixed order: subject, label, one selector, an optional
 * flow-to-disk int, then a flag byte. These values build a SubscribeEvtForSelector, which is
 * passed to the registrar. When flag bit 4 is set, the client's existing durable subscription is
 * first removed, unless it accepts this event as a resubscribe. Parse, registration and I/O
 * failures are each answered with a negative reply code through Subscribe.sendReply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.DebugState;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Handle CTL_SUB_REQ message.
 */
final class SubscribeP28 extends DebugObject implements IMessageHandler {
    private AgentRegistrar m_reg;

    SubscribeP28(AgentRegistrar reg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "Subscribe handler" : null);

        m_reg = reg;
    }

    @Override
    public void handleMessage(Session s, Envelope env) {
        try {
            Message req = env.getMessage();
            // The requestor id comes from the envelope's subject; a bad address throws
            // EInvalidAdminAddress, which the outer handler logs and answers with -40.
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());

            // Declared outside the inner try so the security-violation handler can read the
            // event's error code.
            SubscribeEvtForSelector evt = null;
            // The subject is read through this wrapper, while the label and later fields are read
            // from req directly; the read order must match how the client wrote the request.
            WrappedDataInputStream dis = new WrappedDataInputStream(req);
            try {
                ISubject sub = Subject.createFromStream(dis);
                Label lbl = Label.unserialize(req);
                String selector = req.readUTF();
                boolean isSelectorAtBroker = false;
                boolean enforceCWADSStrictMessageOrder = false;
                int flowToDisk = 0;
                try {
                    // If this read fails, flowToDisk stays 0 and parsing goes on with the flag
                    // byte.
                    flowToDisk = req.readInt();
                } catch(IOException e) {
                    // no flowToDisk available
                    flowToDisk = 0;
                }

                // bit 1: selector at broker, bit 2: strict CWADS order, bit 4: check durable resubscribe
                byte flag = req.readByte();
                // Each bit is tested on its own, so flag 5 (bits 1 and 4) turns on the selector at
                // the broker and the durable check, but not strict ordering.
                if ( (flag & 1) > 0) {
                    isSelectorAtBroker = true;
                }
                if ( (flag & 2) > 0) {
                    enforceCWADSStrictMessageOrder = true;
                    if (DEBUG) {
                        System.out.println("sub: " + sub + " enforceCWADSStrictMessageOrder: " + enforceCWADSStrictMessageOrder);
                    }
                }

                // Construct the subscribe event
                evt = new SubscribeEvtForSelector(env, requestor, sub, lbl,
                                                  new String[] { selector },
                                                  isSelectorAtBroker);
                // Both settings go onto the event before the durable check, because
                // checkDurableUnsubscribe passes this same event to prepareForResubscribe.
                evt.setDurableStrictMessageOrder(enforceCWADSStrictMessageOrder);
                evt.setFlowToDisk(flowToDisk);
                if ( (flag & 4) > 0) {
                    checkDurableUnsubscribe(requestor, evt);
                }

                if (DEBUG) {
                    System.out.println("sub: " + sub + " flowToDisk: " + flowToDisk);
                }

                // Run subscribe
                if (DEBUG) {
                    System.out.println("SubP28: " + sub + " req: " + env.getSubject().getSubjectString());
                }

                m_reg.subscribe(evt, true);

                // fall through and return
            } catch (EInvalidSubjectSyntax e) {
                // Reply codes: -1 for bad subject syntax, -10 for an unregistered client, -24 for
                // a bad TTL, -22 for selector parse or token errors, and -40 for interruption.
                Subscribe.sendReply(env, -1);
            } catch (EClientNotRegistered e) {
                Subscribe.sendReply(env, -10);
            } catch (ESecurityPolicyViolation e) {
                // A security violation replies with the code stored on the event rather than a
                // fixed number.
                Subscribe.sendReply(env, evt.getErrorCode());
            } catch (EInvalidTTLException ittle) {
                Subscribe.sendReply(env, -24);
            } catch (progress.message.broker.parser.ParseException e) {
                Subscribe.sendReply(env, -22);
            } catch (progress.message.broker.parser.TokenMgrError e) {
                Subscribe.sendReply(env, -22);
            } catch (InterruptedException ie) {
                // The interruption is logged only when the broker is not shutting down; the -40
                // reply is sent in both cases.
                if (!Broker.isInShutdown()) {
                    BrokerComponent.getComponentContext()
                                   .logMessage(ie, Config.WARNING);
                }

                Subscribe.sendReply(env, -40);
            }
        } catch (EInvalidAdminAddress e) {
            // The outer handler covers address parsing and stream read failures; each is logged as
            // a warning and answered with -40.
            BrokerComponent.getComponentContext().logMessage(e,
                                                             Config.WARNING);
            Subscribe.sendReply(env, -40);
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e,
                                                             Config.WARNING);
            Subscribe.sendReply(env, -40);
        }
    }

    /**
     * If the requesting client is durable and already has a durable
     * subscription that is not being prepared for resubscription by this
     * event, the old subscription is unsubscribed first.
     */
    private final void checkDurableUnsubscribe(long requestor,
                                               SubscribeEvtForSelector evt)
            throws InterruptedException
    {
        try {
            // If the client is not registered, the catch at the end ignores it and the subscribe
            // goes ahead without a durable check.
            IClientContext cc = m_reg.getClient(requestor);
            boolean isDurable = cc.isDurable();
            if (!isDurable)
                return; // always just create appropriate subscription
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs != null) {
                // Make sure we're not trying to resub to the same subject
                if (!bs.prepareForResubscribe(evt))
                {
                    // Not a resubscribe. Ok to unsub from old subject.
                    try {
                        // Failures from unsubscribing the old subscription are swallowed or
                        // logged, so they never stop the new subscription.
                        m_reg.unsubscribe(new UnsubscribeEvt(null, requestor, bs.getSubject()));
                    } catch (EClientNotRegistered registered) {
                        // Client logging out?
                    } catch (EOldVirtualClockException ovce) {
                        SessionConfig.logMessage("Virtual Clock Error", ovce, SessionConfig.WARNING);
                    }
                }
                // else the existing subscription is kept for the resubscribe.
            }
        } catch (EClientNotRegistered ex) {
            //If the client cannot be found, the subscription may proceed
            //and the exception is ignored.
        }
    }
}
