/*
 * Replies with the owner ids and application ids of each prepared transaction branch, but only
 * when the request's version string is exactly "3.5"; any other version gets no reply. The reply
 * repeats the version and gives the number of branches. For each branch it then writes a counted
 * list of owner ids, then a counted list of appids.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.xa.TxnAdminInfo;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetPreparedBranchesInfo implements IMessageHandler {
	private static String INFO_VERSION_3_5 = "3.5";
	private AgentRegistrar	m_reg;

	GetPreparedBranchesInfo (AgentRegistrar reg) {
		m_reg = reg;
	}

	public void handleMessage(Session s, Envelope env) {
		Message req = env.getMessage();
		Message rep = new Message();
		String version;

		try {
			version = req.readUTF();
			
			if(version.compareTo(INFO_VERSION_3_5) == 0) {

				AddrUtil.getUidFromAdmin(env.getSubject());

				Vector txnAdminInfos = m_reg.getTransactionMgr().getPreparedBranchesInfo();
				int len = txnAdminInfos.size();
				rep.writeUTF(INFO_VERSION_3_5);
				rep.writeInt(len);
	
				Enumeration enu = txnAdminInfos.elements();
				while(enu.hasMoreElements()) {
					TxnAdminInfo info = (TxnAdminInfo)enu.nextElement();
					Vector owners = info.getOwnerIds();
					Vector appids = info.getOwnerAppids();
	
					// Each list is prefixed by its own size, so a reader consumes the owners and
					// appids of one branch before moving to the next.
					rep.writeInt(owners.size());
					for(int ownerIndex = 0; ownerIndex < owners.size(); ownerIndex++) {
						rep.writeUTF((String)owners.elementAt(ownerIndex));
					}
	
					rep.writeInt(appids.size());
					for(int appidIndex = 0; appidIndex < appids.size(); appidIndex++) {
						rep.writeUTF((String)appids.elementAt(appidIndex));
					}
				}
				s.reply(rep, env);
			}
		} catch (IOException e) {
			if (!Broker.isInShutdown()) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		} catch (Exception e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}

	}
}
