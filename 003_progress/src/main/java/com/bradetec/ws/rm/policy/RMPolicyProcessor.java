package com.bradetec.ws.rm.policy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.policy.Assertion;
import org.apache.ws.policy.Policy;
import org.apache.ws.policy.PrimitiveAssertion;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.processors.BaseRetransmissionItervalProcessor;

/**
 * Reads the WS-RM assertions of a WS-Policy into an RMPolicy. Each wsrmp:RMAssertion found makes
 * the policy required; each known assertion inside it is handed to its token's handler, first to
 * start and then to commit it. The result is in rmProcessorContext.
 */
public class RMPolicyProcessor
{
    /**
     * Replaced on each setup call, so a reference taken earlier keeps the earlier results.
     */
    public RMProcessorContext rmProcessorContext;

    /**
     * Keyed by token name, which is matched against an assertion's local part. The namespace is
     * checked separately.
     */
    private HashMap m_tokens;

    /**
     * Binds the known assertions to their handlers and starts a fresh context.
     *
     * @return false if a handler could not be bound
     */
    public boolean setup()
    {
        rmProcessorContext = new RMProcessorContext();
        m_tokens = new HashMap();
        try
        {
            bind(RMPolicy.baseRetransmissionIterval, new BaseRetransmissionItervalProcessor());
            // One instance serves three tokens, and each token finds its own do<name> method on
            // it.
            IntervalProcessor intervals = new IntervalProcessor();
            bind(RMPolicy.acknowledgementInterval, intervals);
            bind(RMPolicy.exponentialBackoff, intervals);
            bind(RMPolicy.inactiveTimeout, intervals);
        }
        catch (NoSuchMethodException e)
        {
            DebugObjects.getPolicyDebug().debug("RMPolicyProcessor:setup failed: " + e);
            return false;
        }
        return true;
    }

    private void bind(RMPolicyToken shared, Object handler) throws NoSuchMethodException
    {
        // Copied so that binding a handler leaves the shared RMPolicy constant unbound. This
        // matters because setup may run more than once.
        RMPolicyToken token = shared.copy();
        token.setProcessTokenMethod(handler);
        m_tokens.put(token.getTokenName(), token);
    }

    /**
     * Walks the policy (normalized first if needed) and processes every RM assertion in it.
     *
     * @return false if a handler failed
     */
    public boolean processPolicy(Policy policy)
    {
        Policy p = policy.isNormalized() ? policy : (Policy) policy.normalize();
        return processTerms(p.getTerms());
    }

    private boolean processTerms(List terms)
    {
        Iterator it = terms.iterator();
        while (it.hasNext())
        {
            Assertion a = (Assertion) it.next();
            // Non-primitive assertions are operators, and they are searched recursively for nested
            // RMAssertions.
            if (a instanceof PrimitiveAssertion)
            {
                PrimitiveAssertion pa = (PrimitiveAssertion) a;
                QName name = pa.getName();
                if (WSRMPConstants.NSURI.equals(name.getNamespaceURI())
                    && WSRMPConstants.LN_RM_POLICY.equals(name.getLocalPart()))
                {
                    // Set before the inner assertions are processed, so the policy counts as
                    // required even if one of them fails.
                    rmProcessorContext.readCurrentRMPolicy().setRMPolicyRequired(true);
                    if (!processRMAssertionTerms(pa.getTerms()))
                    {
                        return false;
                    }
                }
            }
            else if (!processTerms(a.getTerms()))
            {
                return false;
            }
        }
        return true;
    }

    private boolean processRMAssertionTerms(List terms)
    {
        Iterator it = terms.iterator();
        while (it.hasNext())
        {
            Assertion a = (Assertion) it.next();
            if (!(a instanceof PrimitiveAssertion))
            {
                // Operators nested inside an RMAssertion are flattened by recursion. A failure
                // deep inside stops the whole walk.
                if (!processRMAssertionTerms(a.getTerms()))
                {
                    return false;
                }
                continue;
            }
            PrimitiveAssertion pa = (PrimitiveAssertion) a;
            // Assertions from other namespaces are skipped silently, while unknown WS-RM ones are
            // logged and skipped.
            if (!WSRMPConstants.NSURI.equals(pa.getName().getNamespaceURI()))
            {
                continue;
            }
            RMPolicyToken token = (RMPolicyToken) m_tokens.get(pa.getName().getLocalPart());
            if (token == null)
            {
                DebugObjects.getPolicyDebug().debug("RMPolicyProcessor: unknown assertion " + pa.getName());
                continue;
            }
            rmProcessorContext.setCurrentPolicyToken(token);
            rmProcessorContext.setAssertion(pa);
            try
            {
                // A handler that refuses START gets an ABORT call, and processing stops. A handler
                // that refuses COMMIT gets no ABORT.
                rmProcessorContext.setAction(RMProcessorContext.START);
                if (!token.invokeProcessTokenMethod(rmProcessorContext))
                {
                    rmProcessorContext.setAction(RMProcessorContext.ABORT);
                    token.invokeProcessTokenMethod(rmProcessorContext);
                    return false;
                }
                rmProcessorContext.setAction(RMProcessorContext.COMMIT);
                if (!token.invokeProcessTokenMethod(rmProcessorContext))
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                DebugObjects.getPolicyDebug().debug("RMPolicyProcessor: processing " + pa.getName() + " failed: " + e);
                return false;
            }
            finally
            {
                // Reset even on failure or exception, so the context never keeps a stale action.
                rmProcessorContext.setAction(RMProcessorContext.NONE);
            }
        }
        return true;
    }

    /**
     * Handles the assertions that carry a Milliseconds attribute or are flags, writing them into
     * the context's policy on commit.
     */
    public static class IntervalProcessor
    {
        public Object doAcknowledgementInterval(RMProcessorContext rmpc)
        {
            // Values are written only on COMMIT, so an aborted START leaves the policy unchanged.
            if (rmpc.getAction() == RMProcessorContext.COMMIT)
            {
                String text = rmpc.getAssertion().getAttribute(WSRMPConstants.QN_MILLISECONDS);
                if (text != null)
                    rmpc.readCurrentRMPolicy().setAcknowledgementInterval(Long.parseLong(text.trim()));
            }
            return Boolean.TRUE;
        }

        public Object doInactivityTimeout(RMProcessorContext rmpc)
        {
            if (rmpc.getAction() == RMProcessorContext.COMMIT)
            {
                String text = rmpc.getAssertion().getAttribute(WSRMPConstants.QN_MILLISECONDS);
                if (text != null)
                    rmpc.readCurrentRMPolicy().setInactivityTimeout(Long.parseLong(text.trim()));
            }
            return Boolean.TRUE;
        }

        public Object doExponentialBackoff(RMProcessorContext rmpc)
        {
            if (rmpc.getAction() == RMProcessorContext.COMMIT)
            {
                rmpc.readCurrentRMPolicy().setExponentialBackoff(true);
            }
            return Boolean.TRUE;
        }
    }
}
