/*
 * Holds a QoP name together with the type and name of the resource it applies to. clear() sets all
 * three to null.
 */
package progress.message.broker;

public class QoPHolder
{
	private String m_qopName= null;
	private String m_resourceType= null;
	private String m_resourceName= null;
	
	public QoPHolder(String qopName, String resourceType, String resourceName)
	{
		m_qopName = qopName;
		m_resourceType = resourceType;
		m_resourceName = resourceName;
	}
	
	public String getQoPName()
	{
		return m_qopName;
	}
	
	public String getResourceType()
	{
		return m_resourceType;
	}
	
	public String getResourceName()
	{
		return m_resourceName;
	}
	
	public void clear()
	{
		m_qopName = null;
		m_resourceType = null;
		m_resourceName = null;
	}
}
