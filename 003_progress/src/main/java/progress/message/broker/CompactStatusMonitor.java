/*
 * Holds one process-wide database compaction status and sends a management notification whenever
 * it changes. The single instance is created lazily through a holder class, and the status starts
 * as NOT_APPLICABLE. A setter compares by reference, so setting the current status again sends
 * nothing. Notifications use level 2 for a failed compaction and 3 for every other status, and
 * they are skipped when no broker component context exists.
 */
package progress.message.broker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.mq.mgmtapi.runtime.ICompactStatusConstants;

public class CompactStatusMonitor 
{
	/**
	 * The constructor is package-private, so in practice the status is one of the four constants
	 * below, with ids 1 to 4.
	 */
	public static class CompactStatus implements ICompactStatusConstants
	{
		final String name;
		final Integer id;
		
		CompactStatus(int id, String name)
		{
			this.id = new Integer(id); 
			this.name = name;
		}
		
		public Integer getId(){ return id;}
		public String getName(){ return name;}
		
		public static final CompactStatus NOT_APPLICABLE = new CompactStatus(1, "Not applicable");
		public static final CompactStatus IN_PROGRESS = new CompactStatus(2, "in progress");
		public static final CompactStatus COMPLETED_OK = new CompactStatus(3, "successfull");
		public static final CompactStatus COMPLETED_FAILED = new CompactStatus(4, "failed");		
		
	}
	CompactStatus currentStatus = CompactStatus.NOT_APPLICABLE;
	
	private CompactStatusMonitor()
	{
	}
	
	/**
	 * The nested holder class is first loaded, and the instance created, on the first getInstance
	 * call; the JVM's class initialization makes that creation happen once.
	 */
	private static class CompactStatusMonitorLazyHolder
	{
		private static final CompactStatusMonitor INSTANCE = new CompactStatusMonitor();
	}
	
	public static CompactStatusMonitor getInstance()
	{
		return CompactStatusMonitorLazyHolder.INSTANCE;
	}
	
	public static CompactStatus getStatus()
	{
		return getInstance().currentStatus;
	}
	
	public static void setStatus(CompactStatus status)
	{
		setStatus(status, null);
	}
	
	public static void setStatus(CompactStatus status, Throwable th)
	{
		// Compares by reference, which works because every status is one of the shared constants.
		if( getInstance().currentStatus != status  )
		{
			getInstance().currentStatus = status;
			fireNotification(status, th);
		}
	}
	
	static void fireNotification(CompactStatus status, Throwable th)
	{
		IComponentContext context = BrokerComponent.getComponentContext();
		// Without a component context the new status is still stored; only the notification is
		// skipped.
		if( context == null )
			return;
		
		// A failed compaction is sent with level 2, any other status with level 3.
		int level = 3;
		if( status == CompactStatus.COMPLETED_FAILED )
			level = 2;
		
		BrokerManagementNotificationsHelper.sendDbCompactNotification(status.id, status.name, th, level);
	}
}
