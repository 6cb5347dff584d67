package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.SonicPolicyEngineData;
import com.bradetec.ws.security.policy.model.TransportBinding;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.ws.security.policy.parser.processors.AsymmetricBindingProcessor;
import com.bradetec.ws.security.policy.parser.processors.HttpsTokenProcessor;
import com.bradetec.ws.security.policy.parser.processors.SymmetricBindingProcessor;

import java.util.Iterator;
import java.util.List;

import org.apache.ws.policy.AndCompositeAssertion;
import org.apache.ws.policy.Assertion;
import org.apache.ws.policy.Policy;
import org.apache.ws.policy.PrimitiveAssertion;
import org.apache.ws.policy.XorCompositeAssertion;
import org.apache.ws.security.policy.model.SupportingToken;
import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;
import org.apache.ws.security.policy.parser.processors.AlgorithmSuiteProcessor;
import org.apache.ws.security.policy.parser.processors.EncryptedPartsElementsProcessor;
import org.apache.ws.security.policy.parser.processors.EndorsingSupportingTokensProcessor;
import org.apache.ws.security.policy.parser.processors.LayoutProcessor;
import org.apache.ws.security.policy.parser.processors.SignedEndorsingSupportingTokensProcessor;
import org.apache.ws.security.policy.parser.processors.SignedPartsElementsProcessor;
import org.apache.ws.security.policy.parser.processors.SignedSupportingTokensProcessor;
import org.apache.ws.security.policy.parser.processors.SupportingTokensProcessor;
import org.apache.ws.security.policy.parser.processors.Trust10Processor;
import org.apache.ws.security.policy.parser.processors.Wss10Processor;
import org.apache.ws.security.policy.parser.processors.Wss11Processor;

/**
 * Reads the WS-SecurityPolicy 2005/07 assertions of a normalized policy into policy engine data,
 * the way the WSS4J policy processor does, but with the broker's processors for the bindings and
 * tokens and the broker's engine data (TransportBinding, TransportToken, HttpsToken, X509Token
 * with key store entry, ...). After processPolicy the current engine data of secProcessorContext
 * is the root, holding the top-level assertions read.
 */
public class SecurityPolicyProcessor
{
    /**
     * Only assertions in this namespace are processed. Assertions in any other namespace are
     * logged and skipped, not failed.
     */
    private static final String SP_NSURI = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";

    /**
     * Replaced on each processPolicy call. Read the results from its current engine data after
     * that call, and keep no reference across calls.
     */
    public SecurityProcessorContext secProcessorContext;

    private SecurityPolicyToken m_topLevel;

    /**
     * Binds the top-level assertions to their processors.
     */
    public boolean setup() throws NoSuchMethodException
    {
        // The root token is built once. Every processPolicy call starts its context from it.
        m_topLevel = new SecurityPolicyToken("_TopLevel_", SecurityPolicyToken.COMPLEX_TOKEN, null);

        // One processor instance serves both the Parts and the Elements forms.
        SignedPartsElementsProcessor signed = new SignedPartsElementsProcessor();
        bind(SecurityPolicy.signedParts, signed);
        bind(SecurityPolicy.signedElements, signed);

        EncryptedPartsElementsProcessor encrypted = new EncryptedPartsElementsProcessor();
        bind(SecurityPolicy.encryptedParts, encrypted);
        bind(SecurityPolicy.encryptedElements, encrypted);

        bind(SecurityPolicy.asymmetricBinding, new AsymmetricBindingProcessor());
        bind(SecurityPolicy.symmetricBinding, new SymmetricBindingProcessor());
        bind(SecurityPolicy.transportBinding, new TransportBindingProcessor());
        bind(SecurityPolicy.wss10, new Wss10Processor());
        bind(SecurityPolicy.wss11, new Wss11Processor());
        bind(SecurityPolicy.trust10, new Trust10Processor());
        bind(SecurityPolicy.supportingTokens, new SupportingTokensProcessor());
        bind(SecurityPolicy.signedSupportingTokens, new SignedSupportingTokensProcessor());
        bind(SecurityPolicy.endorsingSupportingTokens, new EndorsingSupportingTokensProcessor());
        bind(SecurityPolicy.signedEndorsingSupportingTokens, new SignedEndorsingSupportingTokensProcessor());

        // processPolicy depends on m_topLevel, so setup must run before it.
        newContext();
        return true;
    }

    /**
     * Binds a copy, so the library's shared token definitions are left without these processors.
     */
    private void bind(SecurityPolicyToken shared, Object processor) throws NoSuchMethodException
    {
        SecurityPolicyToken token = shared.copy();
        token.setProcessTokenMethod(processor);
        m_topLevel.setChildToken(token);
    }

    /**
     * The root engine data is where the top-level assertions end up.
     */
    private void newContext()
    {
        secProcessorContext = new SecurityProcessorContext();
        secProcessorContext.pushSecurityToken(m_topLevel);
        secProcessorContext.pushPolicyEngineData(new SonicPolicyEngineData());
    }

    /**
     * Processes one normalized policy, starting from a fresh root.
     *
     * @return false if an assertion of the policy could not be processed
     */
    public boolean processPolicy(Policy policy)
    {
        // A fresh context for each call means results of earlier policies do not accumulate.
        newContext();
        return processNestedPolicy(policy);
    }

    private boolean processNestedPolicy(Policy policy)
    {
        // The casts below rely on the normalized form: one XorCompositeAssertion whose terms are
        // AndCompositeAssertions.
        Policy p = policy.isNormalized() ? policy : (Policy) policy.normalize();
        List terms = p.getTerms();
        if (terms.isEmpty())
        {
            // An empty policy is accepted with nothing processed.
            return true;
        }
        XorCompositeAssertion xor = (XorCompositeAssertion) terms.get(0);
        List alternatives = xor.getTerms();
        boolean ok = true;
        // Every alternative is read into the same engine data, not just one of them. The first
        // failing assertion stops the whole policy.
        for (int i = 0; ok && i < alternatives.size(); i++)
        {
            AndCompositeAssertion all = (AndCompositeAssertion) alternatives.get(i);
            Iterator it = all.getTerms().iterator();
            while (ok && it.hasNext())
            {
                Assertion a = (Assertion) it.next();
                // Non-primitive assertions are logged and skipped; they do not fail the policy.
                if (!(a instanceof PrimitiveAssertion))
                {
                    DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: unexpected assertion type: "
                                                        + a.getClass().getName());
                    continue;
                }
                PrimitiveAssertion pa = (PrimitiveAssertion) a;
                if (!SP_NSURI.equals(pa.getName().getNamespaceURI()))
                {
                    DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: not a security policy assertion: "
                                                        + pa.getName());
                    continue;
                }
                ok = processPrimitiveAssertion(pa);
            }
        }
        return ok;
    }

    /**
     * Each assertion is a transaction: START, then its nested terms against its own token, then
     * COMMIT on success or ABORT on failure. Either way the stacks end as they began.
     */
    private boolean processPrimitiveAssertion(PrimitiveAssertion pa)
    {
        boolean ok = startPolicyTransaction(pa);
        List terms = pa.getTerms();
        if (ok && terms != null)
        {
            for (int i = 0; ok && i < terms.size(); i++)
            {
                Object term = terms.get(i);
                if (term instanceof Policy)
                {
                    ok = processNestedPolicy((Policy) term);
                }
                else if (term instanceof PrimitiveAssertion)
                {
                    ok = processPrimitiveAssertion((PrimitiveAssertion) term);
                }
            }
        }
        // ABORT also runs when START failed, so the token pushed in START is always popped.
        if (ok)
        {
            commitPolicyTransaction(pa);
        }
        else
        {
            abortPolicyTransaction(pa);
        }
        return ok;
    }

    /**
     * Pushes the token of the assertion (a child of the current token) and, for a complex token,
     * new engine data made by SonicPolicyEngineData.copy; then runs its processor's START.
     */
    private boolean startPolicyTransaction(PrimitiveAssertion pa)
    {
        String tokenName = pa.getName().getLocalPart();
        SecurityPolicyToken current = secProcessorContext.readCurrentSecurityToken();
        // Looked up by local name among the children of the current token only. An assertion that
        // is valid only inside another assertion is unknown at the top level.
        SecurityPolicyToken spt = (current == null) ? null : current.getChildToken(tokenName);
        // Pushed even when null, so that abort has a token to pop.
        secProcessorContext.pushSecurityToken(spt);
        secProcessorContext.setAssertion(pa);
        secProcessorContext.setAction(SecurityProcessorContext.START);
        if (spt == null)
        {
            DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: security token '" + tokenName
                + "' unknown in context of '" + (current == null ? "" : current.getTokenName()) + "'");
            secProcessorContext.setAction(SecurityProcessorContext.NONE);
            // An unknown assertion fails the whole policy.
            return false;
        }
        try
        {
            if (spt.getTokenType() == SecurityPolicyToken.COMPLEX_TOKEN)
            {
                // Pushed before START runs, so the processor sees its own data as current and the
                // enclosing data as previous. doTransportToken depends on this.
                secProcessorContext.pushPolicyEngineData(SonicPolicyEngineData.copy(pa.getName()));
            }
            // If this throws after the push, abort pops the engine data, because the token is
            // complex.
            return spt.invokeProcessTokenMethod(secProcessorContext);
        }
        catch (Exception e)
        {
            DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: processing " + tokenName + " failed: " + e);
            return false;
        }
        finally
        {
            secProcessorContext.setAction(SecurityProcessorContext.NONE);
        }
    }

    private void commitPolicyTransaction(PrimitiveAssertion pa)
    {
        SecurityPolicyToken spt = secProcessorContext.readCurrentSecurityToken();
        secProcessorContext.setAssertion(pa);
        secProcessorContext.setAction(SecurityProcessorContext.COMMIT);
        try
        {
            // A failed commit is only logged; the assertion still counts as processed.
            spt.invokeProcessTokenMethod(secProcessorContext);
        }
        catch (Exception e)
        {
            DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: commit of " + spt.getTokenName() + " failed: " + e);
        }
        finally
        {
            secProcessorContext.setAction(SecurityProcessorContext.NONE);
            secProcessorContext.popSecurityToken();
            // Matches the push in startPolicyTransaction; only complex tokens got engine data of
            // their own.
            if (spt.getTokenType() == SecurityPolicyToken.COMPLEX_TOKEN)
            {
                secProcessorContext.commitPolicyEngineData();
            }
        }
    }

    private void abortPolicyTransaction(PrimitiveAssertion pa)
    {
        SecurityPolicyToken spt = secProcessorContext.readCurrentSecurityToken();
        // Null token: START found no token for the name and pushed no engine data, so only the
        // stack entry is removed.
        if (spt == null)
        {
            secProcessorContext.popSecurityToken();
            return;
        }
        secProcessorContext.setAssertion(pa);
        secProcessorContext.setAction(SecurityProcessorContext.ABORT);
        try
        {
            spt.invokeProcessTokenMethod(secProcessorContext);
        }
        catch (Exception e)
        {
            DebugObjects.getPolicyDebug().debug("SecurityPolicyProcessor: abort of " + spt.getTokenName() + " failed: " + e);
        }
        finally
        {
            secProcessorContext.setAction(SecurityProcessorContext.NONE);
            secProcessorContext.popSecurityToken();
            if (spt.getTokenType() == SecurityPolicyToken.COMPLEX_TOKEN)
            {
                // Discards the engine data of the failed complex assertion.
                secProcessorContext.popPolicyEngineData();
            }
        }
    }

    /**
     * Handles sp:TransportBinding: its TransportToken (wrapping an HttpsToken), AlgorithmSuite,
     * Layout, IncludeTimestamp and nested SupportingTokens.
     */
    public static class TransportBindingProcessor
    {
        /**
         * The child tokens are added to the binding token held by the root, which persists across
         * policies, so they are added only once per processor instance.
         */
        private boolean m_initialized = false;

        private void initializeTransportBinding(SecurityPolicyToken spt) throws NoSuchMethodException
        {
            // This instance's doTransportToken, doIncludeTimestamp and doSupportingTokens serve
            // these children.
            SecurityPolicyToken tmpSpt = SecurityPolicy.transportToken.copy();
            tmpSpt.setProcessTokenMethod(this);
            spt.setChildToken(tmpSpt);

            tmpSpt = SecurityPolicy.algorithmSuite.copy();
            tmpSpt.setProcessTokenMethod(new AlgorithmSuiteProcessor());
            spt.setChildToken(tmpSpt);

            tmpSpt = SecurityPolicy.layout.copy();
            tmpSpt.setProcessTokenMethod(new LayoutProcessor());
            spt.setChildToken(tmpSpt);

            tmpSpt = SecurityPolicy.includeTimestamp.copy();
            tmpSpt.setProcessTokenMethod(this);
            spt.setChildToken(tmpSpt);

            tmpSpt = SecurityPolicy.supportingTokens.copy();
            tmpSpt.setProcessTokenMethod(this);
            spt.setChildToken(tmpSpt);
        }

        public Object doTransportBinding(SecurityProcessorContext spc)
        {
            DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName()
                                                + ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
            // Children must exist at START, before the binding's nested policy is read, because
            // nested assertions are looked up among the current token's children.
            if (spc.getAction() == SecurityProcessorContext.START && !m_initialized)
            {
                try
                {
                    initializeTransportBinding(spc.readCurrentSecurityToken());
                    m_initialized = true;
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                    // Returning false aborts the binding.
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        public Object doTransportToken(SecurityProcessorContext spc)
        {
            DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName()
                                                + ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
            if (spc.getAction() == SecurityProcessorContext.START)
            {
                SecurityPolicyToken spt = spc.readCurrentSecurityToken();
                // HttpsToken is added on the first TransportToken START, before its nested policy
                // is read.
                if (spt.getChildToken(SecurityPolicy.httpsToken.getTokenName()) == null)
                {
                    try
                    {
                        SecurityPolicyToken tmpSpt = SecurityPolicy.httpsToken.copy();
                        tmpSpt.setProcessTokenMethod(new HttpsTokenProcessor());
                        spt.setChildToken(tmpSpt);
                    }
                    catch (NoSuchMethodException e)
                    {
                        e.printStackTrace();
                        return Boolean.FALSE;
                    }
                }
                // Current engine data is the TransportToken pushed for this complex assertion;
                // previous is the enclosing TransportBinding. The token is linked at START and
                // filled in by its nested assertions afterwards.
                TransportToken token = (TransportToken) spc.readCurrentPolicyEngineData();
                ((TransportBinding) spc.readPreviousPolicyEngineData()).setTransportToken(token);
            }
            return Boolean.TRUE;
        }

        public Object doIncludeTimestamp(SecurityProcessorContext spc)
        {
            // No engine data is pushed for IncludeTimestamp, so the current data is the enclosing
            // binding.
            if (spc.getAction() == SecurityProcessorContext.START)
            {
                ((TransportBinding) spc.readCurrentPolicyEngineData()).setIncludeTimestamp(true);
            }
            return Boolean.TRUE;
        }

        /**
         * A SupportingTokens nested in the binding is read by the library's processor and kept on
         * the binding rather than at the top level.
         */
        private SupportingTokensProcessor m_supportingTokens = new SupportingTokensProcessor();

        public Object doSupportingTokens(SecurityProcessorContext spc)
        {
            // The library processor runs first. At START its new engine data is linked to the
            // enclosing binding, not to the root.
            Object result = m_supportingTokens.doSupportingTokens(spc);
            if (spc.getAction() == SecurityProcessorContext.START)
            {
                SupportingToken token = (SupportingToken) spc.readCurrentPolicyEngineData();
                ((TransportBinding) spc.readPreviousPolicyEngineData()).setSupportingToken(token);
            }
            return result;
        }
    }
}
