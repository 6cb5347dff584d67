package progress.message.msg;

import java.util.LinkedList;
import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * An operation mgram: its operation type and the mgrams it carries.
 */
public interface IOperationHandle
{
    void addMgram(IMgram m);
    LinkedList getMgramList();
    /**
     * Three sizes of the carried mgrams: in memory, on the network and in stored form.
     */
    int getMgramListMemoryLength();
    int getMgramListNetworkLength();
    int getMgramListSerializedLength();
    int getOperationType();
    /**
     * Both MAC steps use the message key of the given protection.
     */
    void macMgramListHeadersWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    void macMgramListMessagesWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    void setOperationType(int operationType);
}
