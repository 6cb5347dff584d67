package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.wsp.OperationContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class OperationContextLogTest
{
    /**
     * Writes the event to an in-memory log and decodes it again. The cast means both the add and
     * the sync event must read back as an OperationContextAddEvt.
     */
    private static OperationContext readBack(LogEvent written) throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        written.write2log(log, 1 << 16);
        return new OperationContext((OperationContextAddEvt) LogEvent.readFromLog(new ByteArrayInputStream(log.toByteArray())));
    }

    @Test
    void anOperationContextReadBackFromTheLogKeepsItsSigningFields() throws Exception
    {
        // The getters show the constructor's argument order: key, then reply, alias, password and
        // correlation id.
        OperationContext back = readBack(new OperationContextAddEvt(new OperationContext("op1", "reply", "alias", "secret", "corr-7")));
        assertEquals("op1", back.getKey());
        assertEquals("alias", back.getSigningCertAlias());
        assertEquals("secret", back.getSigningCertPassword());
        assertEquals("corr-7", back.getJMSCorrelationID());
    }

    @Test
    void anOperationContextSyncRecordReadBackFromTheLogKeepsItsSigningFields() throws Exception
    {
        OperationContext back = readBack(new SyncOperationContextEvt(new OperationContext("op2", "reply", "alias", "secret", "corr-8")));
        assertEquals("op2", back.getKey());
        assertEquals("alias", back.getSigningCertAlias());
        assertEquals("corr-8", back.getJMSCorrelationID());
    }
}
