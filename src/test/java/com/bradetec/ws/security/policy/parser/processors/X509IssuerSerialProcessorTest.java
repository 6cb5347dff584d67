package com.bradetec.ws.security.policy.parser.processors;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.bradetec.ws.security.policy.model.X509IssuerSerial;
import com.bradetec.ws.security.policy.model.X509Token;
import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;
import org.junit.jupiter.api.Test;

class X509IssuerSerialProcessorTest
{
    /** Starts an X509IssuerSerial assertion inside the given X509Token, as the policy parser does. */
    private static X509IssuerSerial start(X509IssuerSerialProcessor processor, SecurityPolicyToken token, X509Token x509Token)
    {
        SecurityProcessorContext spc = new SecurityProcessorContext();
        spc.pushSecurityToken(token);
        spc.pushPolicyEngineData(x509Token);
        X509IssuerSerial issuerSerial = new X509IssuerSerial();
        spc.pushPolicyEngineData(issuerSerial);
        spc.setAction(SecurityProcessorContext.START);
        processor.doX509IssuerSerial(spc);
        return issuerSerial;
    }

    @Test
    void eachX509TokenGetsItsOwnIssuerSerial() throws Exception
    {
        X509IssuerSerialProcessor processor = new X509IssuerSerialProcessor();
        SecurityPolicyToken token = SecurityPolicy.x509IssuerSerial.copy();
        token.setProcessTokenMethod(processor);
        X509Token first = new X509Token();
        X509Token second = new X509Token();

        X509IssuerSerial firstIssuerSerial = start(processor, token, first);
        X509IssuerSerial secondIssuerSerial = start(processor, token, second);

        assertSame(firstIssuerSerial, first.getX509IssuerSerial());
        assertSame(secondIssuerSerial, second.getX509IssuerSerial());
    }
}
