/*
 * Binds replication connection configuration to generated bean bases, and only the connection type
 * changes behaviour. Its primary and backup address setters pass each address through
 * URLUtil.unwrapIPv6Address before handing it to the inherited setter. The other types only
 * forward their constructors.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractReplicationConnectionsBean;
import com.bradetec.mx.util.URLUtil;

public class ReplicationConnectionsBean extends AbstractReplicationConnectionsBean
	implements IReplicationConnectionsBean
{

	public ReplicationConnectionsBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public static class ReplicationConnectionSetType extends AbstractReplicationConnectionSetType 
		implements IReplicationConnectionSetType
	{
		public ReplicationConnectionSetType( IMgmtBase parent, String type, boolean _new) throws MgmtException 
		{
			super(parent,type,_new);
		}
	}
    
    public static class ReplicationConnectionType extends AbstractReplicationConnectionType 
		implements IReplicationConnectionType
	{
		public ReplicationConnectionType( IMgmtBase parent, String type, boolean _new) throws MgmtException 
		{
			super(parent,type,_new);
		}
		
		@Override
		public void setBackupAddr(String addr) throws MgmtException 
		{
		    // The conversion runs before the inherited setter, so whatever that setter stores or
		    // checks is the converted address, not the caller's string.
		    addr = URLUtil.unwrapIPv6Address(addr);
		    super.setBackupAddr(addr);
		}

		@Override
		public void setPrimaryAddr(String addr) throws MgmtException 
		{
		    // Converted the same way as the backup address, so both addresses are stored in the
		    // same form.
		    addr = URLUtil.unwrapIPv6Address(addr);
		    super.setPrimaryAddr(addr);
		}

	}
}
