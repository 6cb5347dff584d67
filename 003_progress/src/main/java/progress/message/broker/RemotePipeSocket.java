/*
 * Extends PipeSocket so that the acceptor, address and port queries answer for a separate ISocket
 * rather than for the pipe. Each of these getters delegates to m_remoteSocket, which must be set
 * by a constructor or by setRemoteSocket before they are called.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;

public class RemotePipeSocket extends PipeSocket
{
    private ISocket m_remoteSocket;
    public RemotePipeSocket(ISocket remoteSocket)
    {
        m_remoteSocket = remoteSocket;
    }

    public RemotePipeSocket(ISocket remoteSocket, PipeSocket to) throws IOException
    {
        // The peer pipe is handed to PipeSocket, while the remote socket supplies only the address
        // details.
        super(to);
        m_remoteSocket = remoteSocket;
    }

    /**
     * Replacing the socket changes what all later address and port queries report.
     */
    public void setRemoteSocket(ISocket s)
    {
        m_remoteSocket = s;
    }
    

    @Override
	public String getAcceptorName()
    {
        return m_remoteSocket.getAcceptorName();
    }

    @Override
    public String getRemoteAddress()
    {
        return m_remoteSocket.getRemoteAddress();
    }

    @Override
    public String getLocalAddress()
    {
        return m_remoteSocket.getLocalAddress();
    }

    @Override
    public int getPort()
    {
        return m_remoteSocket.getPort();
    }
    
    @Override
    public ProgressInetAddress getInetAddress()
    {
        return m_remoteSocket.getInetAddress();
    }
        
    @Override
    public int getLocalPort()
    {
    	return m_remoteSocket.getLocalPort();
    }
    
}
