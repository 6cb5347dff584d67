package progress.message.broker;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.DraDestUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;

/**
 * Transient data class used to decide which ACL check should be performed for HTTP routes and
 * under which subject. This class is not thread safe and is meant to be used only once.
 */
public class RoutingSubjectResolver extends DebugObject {

	private final IMgram m_mgram;
	private final String m_remoteNode;
	private final ISubject m_subject;
	
	private String m_overrideRNN = null;
	private int m_aclCheckMode = USE_NORMAL_SUBJECT;
	private String m_aclSubjectForDisplay = null;

	public static final int USE_OVERRIDE_PROPERTY = 1;
	public static final int USE_CONFIGURED_NODE_URL = 2;
	public static final int USE_NORMAL_SUBJECT = 0;

	
	public static abstract class ResolverError extends Exception {
		private static final long serialVersionUID = 1L;

		public ResolverError(String text) {
			super(text);
		}
		public ResolverError(String text, Throwable cause) {
			super(text, cause);
		}
	}
	
	public static class ConflictingHttpOverrides extends ResolverError {
		private static final long serialVersionUID = 1L;
		private final String[] overrides;
		
		public ConflictingHttpOverrides(Set<String> overrides) {
			super("Batch contains conflicting values for the X-HTTP-DestinationURL JMS property");
			this.overrides = overrides.toArray(new String[overrides.size()]);
		}
		
		public String[] getOverrides() {
			return overrides;
		}
	}
	
	// -------------------------------------------------------------------------
	
	public RoutingSubjectResolver(IMgram mgram,	ISubject subject, String remoteNode) {
		super(DebugState.GLOBAL_DEBUG_ON ? "RoutingSubjectResolver" : null);
		m_mgram = mgram;
		m_remoteNode = remoteNode;
		m_subject = subject;
	}
	
	/**
	 * Resolve the subject to be used for ACL privilege checking when delivering mgram m_mgram, with
	 * remote node m_remoteNode and local subject m_subject.
	 * @return new ISubject object that should be used for the ACL check; will either be m_subject
	 * itself, or a new ISubject corresponding to m_remoteNode or a URL.
	 * @throws ConflictingHttpOverrides if a batch message has arrived containing a different value of
	 * the X-HTTP-DestinationURL JMS property in its batch records. 
	 */
	public ISubject resolve() throws ConflictingHttpOverrides {

		if (DEBUG)
			debug( " Entering getACLSubject() for subject: " + m_subject.getJMSName() + " rnn : " + m_remoteNode);

		// Check remote subject string
		if (m_remoteNode == null || m_remoteNode.equals("")) {
			if (DEBUG)
				debug(" getACLSubject returning local subject: " + m_subject);
			return m_subject;
		}

		// Remote node name is not a valid URL - use Subject mangle
		if (!MgramURLHelper.isValidRemoteHttpNode(m_remoteNode)) {
			ISubject s = DraDestUtil.getRemoteSubject(m_subject, m_remoteNode);
			if (DEBUG)
				debug(" getACLSubject returning sonic dra subject: " + s);
			return s;
		}
		
		// Subject is itself a URL
		if (DraDestUtil.isSubjectURL(m_subject)) {
			ISubject s = DraDestUtil.getRemoteSubject(m_subject, m_remoteNode);
			if (DEBUG)
				debug(" getACLSubject returning http url subject: " + s);
			return s;
		}

		// Check message for override value
		String httpOverrideDestination = getHttpOverrideDestination();

		if (httpOverrideDestination != null) {
			if (DEBUG)
				debug(" getACLSubject get override subject: " + httpOverrideDestination);
			// The effective node may differ from m_remoteNode; only then is it kept in
			// m_overrideRNN, so a null override node means the original node stands.
			String reqEffectiveRNN = MgramURLHelper.getEffectiveRNN(m_remoteNode, httpOverrideDestination);

			if (DEBUG)
				debug(" getACLSubject get effectiveRNN: " + reqEffectiveRNN );

			ISubject s = getHttpOverrideSubject(httpOverrideDestination, reqEffectiveRNN );

			// A null subject, including one from a malformed URL, falls through to the configured
			// node URL rather than failing.
			if (s != null) {
				m_aclCheckMode = USE_OVERRIDE_PROPERTY;
				if (!reqEffectiveRNN.equals(m_remoteNode))
					m_overrideRNN = reqEffectiveRNN;
				if (DEBUG)
					debug(" getACLSubject USE_OVERRIDE_PROPERTY subject: " + s);
				// Display form is node, "::", then URL, used when reporting which subject was
				// checked.
				m_aclSubjectForDisplay = reqEffectiveRNN + "::" + httpOverrideDestination;
				return s;
			}
		}

		// Get the destination URL for this rnn.
		String nodeURL = MgramURLHelper.getHttpNodeURL(m_remoteNode);

		if (nodeURL != null) {
			if (DEBUG)
				debug(" getACLSubject get node URL: " + nodeURL);

			ISubject s = getHttpOverrideSubject(nodeURL, m_remoteNode);
			if (s != null) {
				m_aclCheckMode = USE_CONFIGURED_NODE_URL;
				if (DEBUG)
					debug(" getACLSubject USE_CONFIGURED_NODE_URL subject: " + s);
				m_aclSubjectForDisplay = m_remoteNode + "::" + nodeURL;
				return s;
			}
		}

		// Fall back to the plain remote subject
		ISubject s = DraDestUtil.getRemoteSubject(m_subject, m_remoteNode);
		if (DEBUG)
			debug(" getACLSubject finally return default subject: " + s);
		return s;
	}

	// -------------------------------------------------------------------------
	
	int getACLCheckingMode() {
		return m_aclCheckMode;
	}
	
	String getOverrideRNN() {
		return m_overrideRNN;
	}
	
	String getACLSubjectForDisplay() {
		return m_aclSubjectForDisplay;
	}
	
	/**
	 * Each check mode maps to its own not-authorized code so the reply shows which subject was
	 * refused; any other mode gives the generic code.
	 */
	short getNotAuthorizedErrorCode() {
		if (m_aclCheckMode == USE_OVERRIDE_PROPERTY) {
			return -29;
		}
		else if (m_aclCheckMode == USE_CONFIGURED_NODE_URL) {
			return -30;
		}
		else {
			// generic access control error code
			return -6;
		}
	}
	
	// -------------------------------------------------------------------------
	
	private String getHttpOverrideDestination()
		throws ConflictingHttpOverrides {
		
		if (!MgramURLHelper.isValidRemoteHttpNode(m_remoteNode))
			return null;
		
		// Type 27 is handled as a batch: every record must carry the same override value,
		// collected in a set so duplicates count once.
		if (m_mgram.getType() == 27) {
			Iterator<?> it = m_mgram.getBatchHandle().getBatchIterator();
			Set<String> overrides = new HashSet<String>();

			while (it.hasNext()) {
				IMgram mgram = (IMgram) it.next();
				// A record without an override still adds its value, so a mix of null and one URL
				// counts as two values and conflicts.
				overrides.add(MgramURLHelper.getHttpOverrideDestination(mgram));
			}

			// More than one distinct value cannot be checked under a single subject, so the whole
			// batch is rejected.
			if (overrides.size() > 1)
				throw new ConflictingHttpOverrides(overrides);
			else {
				// An empty batch has no override, and the node URL or plain remote subject is used
				// instead.
				if (overrides.size() == 0)
					return null;
				else
					return overrides.iterator().next();
			}
		}
		else {
			return MgramURLHelper.getHttpOverrideDestination(m_mgram);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private static ISubject getHttpOverrideSubject(String destinationURL, String remoteNodeName) {
		// Turns a malformed URL into a null result so callers treat it as "no subject" and try the
		// next option.
		ISubject subj = null;
		try {
			subj = MgramURLHelper.getHttpOverrideSubject(destinationURL, remoteNodeName);
		}
		catch (MalformedURLException e) {
			// a malformed URL yields no override subject
			subj = null;
		}
		return subj;
	}
}
