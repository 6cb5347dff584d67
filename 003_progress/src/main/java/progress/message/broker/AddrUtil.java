package progress.message.broker;

import progress.message.util.ArrayUtil;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * The <code>AddrUtil</code> library provides a unified place from which to
 * manage agent-related address generation.
 */

public final class AddrUtil {

	static boolean SUBJECT_CACHE_LOADED = false;
	static int s_ISYS = 0;
	static int s_USERS = 0;
	static int s_broker = 0;
	static byte[] s_sCode = null;

	private static class AgentRegistrarHolder {
		private static final AgentRegistrar AGENT_REGISTRAR = AgentRegistrar.getAgentRegistrar();
	}
	
	/**
	 * Builds a 'directed-to-client' address. If <code>reuseAddrParam</code>
	 * is not null it is reused, otherwise a new 30 byte buffer is allocated
	 * and its fixed parts are filled in.
	 * 
	 * @param id a pre-existing <code>long</code> client-id.
	 * @param operation an operation code.
	 * @param reuseAddrParam the byte array into which to place the generated address, or null.
	 * @return the address in the form of an array of bytes.
	 */
	
	static byte[] directedAddr(long id, int operation, byte[] reuseAddrParam) {
		byte[] reuseAddr = reuseAddrParam;

		// The three subject codes are computed on the first call only and then reused by every
		// later call.
		if (SUBJECT_CACHE_LOADED == false) {
		    SUBJECT_CACHE_LOADED = true;
		    s_ISYS = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
		    s_USERS = SubjectUtil.computeSCode("USERS", 0, "USERS".length());
		    s_broker = SubjectUtil.computeSCode(Config.BROKER_UID,0,Config.BROKER_UID.length());
		}
		// Only a freshly allocated buffer gets the fixed parts (bytes 0-9 and 26-29). A reused
		// buffer must come from an earlier call, because only bytes 10-25 are rewritten below.
		if (reuseAddr == null) {
			reuseAddr = new byte[30];
			
			// Layout is a short at offset 0, then 4-byte ints at offsets 2, 6, 10, 14, 18, 22 and
			// 26. The last int ends at 26 + 4 = 30, which sets the buffer size.
			ArrayUtil.writeShort(reuseAddr, 0, (short) 7);
			ArrayUtil.writeInt(reuseAddr, 2, s_ISYS);
			ArrayUtil.writeInt(reuseAddr, 6, s_USERS);
			ArrayUtil.writeInt(reuseAddr, 26, s_broker);
		}
		// The low 32 bits of the client id are the uid and the high 32 bits are the appid.
		int UserId = clientIdToUid(id);
		int AppId = clientIdToAppid(id);
			
		ArrayUtil.writeInt(reuseAddr, 10, operation);
		ArrayUtil.writeInt(reuseAddr, 14, UserId);
		ArrayUtil.writeInt(reuseAddr, 18, AppId);
		ArrayUtil.writeInt(reuseAddr, 22, AgentRegistrarHolder.AGENT_REGISTRAR.getCollectiveSCode());
		
		return reuseAddr;
	}
	
	public static final long stringToClientId(String uid, String appid) {
		return SessionConfig.stringToClientId(uid,appid);
	}
	
	/**
	 * Given an {@link ISubject} that represents an administrative
	 * message address, extracts the entity 'uid' so that it can be
	 * used to perform an operation on the entity's behalf.
	 */

	static int getUidFromAdmin(ISubject s) throws EInvalidAdminAddress {
		// A match vector shorter than 3 entries is reported as an invalid admin address.
		try { return s.getMatchVector()[2]; }
		catch(IndexOutOfBoundsException e) {
			throw new EInvalidAdminAddress();
		}
	}
	
	/**
	 * Given an {@link ISubject} that represents an administrative
	 * message address, extracts the entity 'id' so that it can be
	 * used to perform an operation on the entity's behalf.
	 */
	
	static long getIdFromAdmin(ISubject s) throws EInvalidAdminAddress {
		int [] mv = s.getMatchVector();
		
		try { 
			// mv[3] is the high word and mv[2] the low word. The mask stops sign extension: with
			// mv[2] = -1, the low word becomes 0xFFFFFFFF instead of filling all 64 bits.
			return (((long)mv[3] << 32) |
				        (mv[2] &  0xffffffffL)); 
		} catch(IndexOutOfBoundsException e) {
			throw new EInvalidAdminAddress();
		}
	}

	public static long getIdFromDirectedSubject(ISubject sub) 
			throws EInvalidClientAddress  {
		int [] mv = sub.getMatchVector();
		
		try { 
			// Same packing as getIdFromAdmin, but a directed subject keeps the id one position
			// later, in entries 3 and 4.
			return (((long)mv[4] << 32) |
				        (mv[3] &  0xffffffffL)); 
		} catch(IndexOutOfBoundsException e) {
			throw new EInvalidClientAddress();
		}
	}
	
	public static int clientIdToUid(long clientId) {
		return (int)clientId;
	}
	
	public static int clientIdToAppid(long clientId) {
		// The unsigned shift brings the high word down; the int cast then keeps exactly those 32
		// bits.
		return (int) (clientId >>> 32);
	}
	
	/**
	 * Returns an actual subscription string representing the swizzle string
	 * for the indicated client.
	 * @throws EClientNotRegistered if the client is not yet registered.
	 */
	
	public static final String getSwizzleString(long clientId) throws EClientNotRegistered {
		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
		IClientContext cc = reg.getClient(clientId);
		return SessionConfig.getDirectedSubject(cc.getUid(),
			cc.getAppid(), reg.getCollective(), Config.BROKER_UID, "Swizzle");
	}
	
}
