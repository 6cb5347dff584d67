package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SubjectTest
{
    @Test
    void anEmptySubjectIsSerializedWithAnEmptyString()
    {
        assertEquals(3, new Subject().getSerializedLength());
    }
}
