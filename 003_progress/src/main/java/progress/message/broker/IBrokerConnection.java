/*
 * Contract for one broker-side connection: access to its socket, acceptor, sender and listener,
 * starting the listener, closing it and reporting a fatal error. It also has paired setters and
 * getters for the maximum, minimum and initial socket send and receive buffer sizes.
 */
package progress.message.broker;

import progress.message.net.ISocket;
import progress.message.zclient.Listener;
import progress.message.zclient.Sender;

public interface IBrokerConnection {
    public ISocket getSocket();

    public IAcceptor getAcceptor();
    
    public Sender getSender();

    public Listener getListener();

    public void startListener();

    public void close();

    /**
     * Socket send/receive buffer size settings
     */
    public void setMaxSendBufferSize(int size);

    public void setMaxRcvBufferSize(int size);

    public void setMinSendBufferSize(int size);

    public void setMinRcvBufferSize(int size);

    public void setInitialSendBufferSize(int size);

    public void setInitialRcvBufferSize(int size);

    public int getMaxSendBufferSize();

    public int getMaxRcvBufferSize();

    public int getMinSendBufferSize();

    public int getMinRcvBufferSize();

    public int getInitialSendBufferSize();

    public int getInitialRcvBufferSize();

    public void fatalError();
}
