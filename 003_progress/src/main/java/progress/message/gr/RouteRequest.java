/*
 * Groups RouteInfo entries under one request type and date so they can travel as a message.
 * getIMgram streams each RouteInfo and passes those bytes, with the type, date and count, to the
 * message factory, caching the result per payload version. fromIMgramPayload reads the other way:
 * it takes the type, date and count from the head of a payload and then reads that many RouteInfo
 * records.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.broker.Config;

public class RouteRequest extends DebugObject
{

    // Route Request types.
    public static final int ADVERTISE = 1;
    public static final int UPDATE = 2;
    public static final int REMOVE = 3;
    public static final int CLUSTERED_ADVERTISE = 4;
    public static final int CLUSTERED_REMOVE = 5;
	
    private int m_requestType;
    private Vector m_infoVector;
    private Date m_requestDate;
   
    //
    // m_versionedRequests caches the IMgram built for each payload
    // version, keyed by a Short holding the version.
    //
    private Hashtable m_versionedRequests = new Hashtable(4);	
	
    /**
     * Leaves m_requestType at 0, which matches none of the type constants, until fromIMgramPayload
     * sets it.
     */
    public RouteRequest()
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "RouteRequest" : null);
	m_requestDate = new Date();
	m_infoVector = new Vector();
    }
	
    public RouteRequest(int requestType)
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "RouteRequest" : null);
	m_requestType = requestType;
	m_requestDate = new Date();
	m_infoVector = new Vector();
    }

    public int getRequestType()
    {
	return m_requestType;
    }

    public void setRequestDate(Date d)
    {
	m_requestDate = d;
    }

    public Date getRequestDate()
    {
	return m_requestDate;
    }

    public void addInfo(RouteInfo ri)
    {
	m_infoVector.addElement(ri);
    }

    public void removeInfo(int index)
    {
	m_infoVector.removeElementAt(index);
    }

    public RouteInfo getInfo(int index)
    {
	return (RouteInfo)m_infoVector.elementAt(index);
    }

    public int getInfoCount()
    {
	return m_infoVector.size();
    }

    public IMgram getIMgram(short requiredVersion)
    {
	//
	// NOTE: once built for a version, the mgram is cached and
	// returned as is; later changes to the route infos are not
	// reflected in it.
	//
	Short version = new Short(requiredVersion);
	IMgram result =
	    (IMgram)m_versionedRequests.get(version);
                
	if (result != null) {
	    return result;
	}
                
	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(byteStream);
                
	try {
	    // The payload is the RouteInfo records back to back, with no count or separators; the
	    // count goes to the factory separately. A null name in any info makes writeUTF throw
	    // NullPointerException, which is not caught here.
	    for (int i = 0; i < m_infoVector.size(); i++) {
		RouteInfo ri = (RouteInfo)m_infoVector.elementAt(i);
		ri.writeToStream(dos, requiredVersion);
	    }
	    byte[] ba = byteStream.toByteArray();
	    
	    IMgram m =
		(MgramFactory.getMgramFactory()).buildRouteRequest(
				       0, m_requestType,
				       m_requestDate.getTime(),
				       m_infoVector.size(), ba);
	    
	    m_versionedRequests.put(version, m);
	    return m;
	}
	catch(IOException e)
	{
	    // On failure nothing is cached and null is returned, so a later call retries the build and
	    // callers must handle null.
	    BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	    return null;
	}
    }

    public void fromIMgramPayload(byte[] routeInfo, short receivedVersion)
    {
	try {
	    DataInputStream dis =
		new DataInputStream(new ByteArrayInputStream(routeInfo));

	    // Expects an int type, a long date and an int count, then that many RouteInfo records. The
	    // date is written into the existing Date object.
	    m_requestType = dis.readInt();
	    m_requestDate.setTime(dis.readLong());
	    int infoSize = dis.readInt();
	    // Replaces rather than appends, so reusing an instance does not mix old and new infos.
	    m_infoVector.removeAllElements();

	    // A count larger than the records present ends in an EOFException, which is an IOException
	    // and is handled below.
	    for (int i = 0; i < infoSize; i++) {
		RouteInfo ri = new RouteInfo();
		ri.readFromStream(dis, receivedVersion);
		m_infoVector.addElement(ri);
	    }
	}
	catch (IOException e)
	{
	    BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	    // A truncated payload is dropped: no infos and no request type, so callers ignore it.
	    m_requestType = 0;
	    // Clearing also discards any infos read before the failure.
	    m_infoVector.removeAllElements();
	}
    }
}
