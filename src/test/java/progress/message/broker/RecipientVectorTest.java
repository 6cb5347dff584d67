package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import progress.message.zclient.Label;

class RecipientVectorTest
{
    /** A recipient read back with its subject filter id keeps that id in a clone of the vector. */
    @Test
    void cloneKeepsGivenSubjectFilterId()
    {
        RecipientVector v = new RecipientVector();
        v.addElement(12345L, "NodeA", "SampleQ1", 42L, new Label());

        RecipientVector copy = (RecipientVector) v.clone();

        assertEquals(42L, ((RecipientWrap) copy.m_data[0]).getSubjectFilterId());
    }
}
