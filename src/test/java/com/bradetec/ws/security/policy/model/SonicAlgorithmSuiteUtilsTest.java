package com.bradetec.ws.security.policy.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.ws.security.policy.model.AlgorithmSuite;
import org.junit.jupiter.api.Test;

class SonicAlgorithmSuiteUtilsTest
{
    @Test
    void theStandardAesSuitesAreNamedAsThemselves() throws Exception
    {
        for (String name : new String[] {"Basic256", "Basic128", "Basic256Rsa15", "Basic128Rsa15"}) {
            AlgorithmSuite suite = new AlgorithmSuite();
            suite.setAlgorithmSuite(name);
            assertEquals(name, SonicAlgorithmSuiteUtils.getAlgorithmSuiteName(suite));
        }
    }
}
