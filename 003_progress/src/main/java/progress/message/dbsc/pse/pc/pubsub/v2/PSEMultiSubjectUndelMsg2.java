/*
 * Persistent undelivered-message record that adds a set of subject ids to what PSEUndelMsg2
 * stores, kept as a short array that is its own stored object. Callers pass and get the ids as
 * collections of Short, which setUndelSubjectIds and getUndelSubjectIds convert to and from the
 * array. The array is fetched after this object loads, destroyed when replaced or when this object
 * is destroyed, and saved as field 1 of this class's ClassInfo before the superclass fields are
 * saved.
 */
package progress.message.dbsc.pse.pc.pubsub.v2;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

public class PSEMultiSubjectUndelMsg2 extends PSEUndelMsg2 implements IPSEUndelMsg, IPersistentHooks {

	private short[] _UndelSubjectIds;

	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

	public PSEMultiSubjectUndelMsg2(long connInfo, long mid, long seq, int msgsize, boolean redeliv, Date exp,
			boolean frb, boolean persistent, Collection undelSubjectIds, IPSEMessage theMessage) {
		super(connInfo, mid, seq, msgsize, redeliv, exp, frb, persistent, theMessage);
		setUndelSubjectIds(undelSubjectIds);

	}

	// Note: undelSubjectIds can not be null for multi subject messages.
	public final void setUndelSubjectIds(Collection undelSubjectIds) {
		short[] _UndelSubjectIds_array_ = null;
		if (!(ODIObjectState >= 0)) {
			ObjectStore.fetch(this);
		}
		// The old array is destroyed before the null check below, so even a null argument releases
		// it.
		if (_UndelSubjectIds != null) {
			ObjectStore.destroy(_UndelSubjectIds);
		}
		if (undelSubjectIds == null) {
			new EAssertFailure("undelSubjectIds must be non-null for multi subject messages.").printStackTrace();
		}

		// A null argument is only reported by the printed stack trace: the field becomes null and
		// getUndelSubjectIds then returns null.
		if (undelSubjectIds == null) {
			if (!((ODIObjectState & 2) == 0)) {
				ObjectStore.dirty(this);
			}
			_UndelSubjectIds = null;
			return;
		}

		// Each element must be a Short or the cast below throws ClassCastException; a collection
		// [4, 9] becomes {4, 9} in iterator order, and an empty collection becomes a zero-length
		// array.
		short[] val = new short[undelSubjectIds.size()];

		Iterator i = undelSubjectIds.iterator();
		int n = 0;
		while (i.hasNext()) {
			// The local records which array is already marked dirty, so dirty(val) runs once, on
			// the first element.
			if (val != _UndelSubjectIds_array_) {
				ObjectStore.dirty(val);
				_UndelSubjectIds_array_ = val;
			}
			val[n] = ((Short) i.next()).shortValue();
			n++;
		}
		if (!((ODIObjectState & 2) == 0)) {
			ObjectStore.dirty(this);
		}
		_UndelSubjectIds = val;
	}

	public HashSet getUndelSubjectIds() {
		short[] _UndelSubjectIds_array_ = null;
		if (!(ODIObjectState >= 0)) {
			ObjectStore.fetch(this);
		}
		if (_UndelSubjectIds == null) {
			return null;
		}
		// A fresh set is built on each call; duplicate ids collapse, so a stored {3, 3, 5} yields
		// two entries.
		HashSet ret = new HashSet(_UndelSubjectIds.length);
		for (int i = 0; i < _UndelSubjectIds.length; i++) {
			short[] ids = _UndelSubjectIds;
			if (ids != _UndelSubjectIds_array_) {
				ObjectStore.fetch(ids);
				_UndelSubjectIds_array_ = ids;
			}
			short ret_elem = ids[i];

			ret.add(new Short(ret_elem));
		}
		return ret;
	}

	public void postInitializeContents() {
		if (_UndelSubjectIds != null) {
			ObjectStore.fetch(_UndelSubjectIds);
		}
	}

	public void preFlushContents() {
	}

	public void preClearContents() {
	}

	public void preDestroyPersistent() {
		if (!(ODIObjectState >= 0)) {
			ObjectStore.fetch(this);
		}
		if (_UndelSubjectIds != null) {
			ObjectStore.destroy(_UndelSubjectIds);
			if (!((ODIObjectState & 2) == 0)) {
				ObjectStore.dirty(this);
			}
			_UndelSubjectIds = null;
		}
	}

	public String toStringAll() {
		if (!(ODIObjectState >= 0)) {
			ObjectStore.fetch(this);
		}
		String subids = super.toStringAll();
		subids += "\t" + "UndelSubIds: " + Arrays.toString(_UndelSubjectIds);
		return subids;
	}

	public void initializeContents(GenericObject militem) {
		_UndelSubjectIds = (short[]) militem.getArrayField(1, myOdiClassInfoInstance);
		super.initializeContents(militem);
	}

	public void flushContents(GenericObject militem) {
		ClassInfo mcl = myOdiClassInfoInstance;
		militem.setArrayField(1, _UndelSubjectIds, mcl);
		super.flushContents(militem);
	}

	public void clearContents() {
		_UndelSubjectIds = null;
		super.clearContents();
	}

	public PSEMultiSubjectUndelMsg2(ClassInfo info) {
		super(info);
	}

	private static final ClassInfo getClassInfoInstance() {
		return ClassInfo.get(progress.message.dbsc.pse.pc.pubsub.v2.PSEMultiSubjectUndelMsg2.class);
	}

}
