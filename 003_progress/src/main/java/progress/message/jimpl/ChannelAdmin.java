package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * Administration of channels (large transfers split over many messages,
 * which can be resumed): the channel support is loaded separately through
 * ChannelAdminFactory.
 */
public interface ChannelAdmin
{
    /**
     * The enumeration and restore methods may also throw IOException; the single-channel and
     * boolean queries throw only JMSException.
     */
    public Enumeration getUnfinishedChannels(Connection connection) throws JMSException, IOException;

    public Enumeration getUnfinishedChannelIDs(Connection connection) throws JMSException, IOException;

    public boolean hasUnfinishedChannel(String channelID, Connection connection) throws JMSException;

    public boolean hasUnfinishedChannels(Connection connection) throws JMSException;

    public Channel restoreChannel(String channelID, Connection connection) throws JMSException, IOException;

    /**
     * Both this method and connect take the message and connection to work with.
     */
    public void initChannelFromMessage(Message message, Connection connection) throws JMSException;

    /**
     * Returns the channel this admin works on, the one passed to
     * ChannelAdminFactory.createChannelAdmin(Channel) when created that way.
     */
    public Channel getChannel();

    public void connect(Message message, Connection connection) throws JMSException;

    public void preSend() throws JMSException;

    public void internalCompleteConnection() throws JMSException;

    public void connectionMade() throws JMSException;
}
