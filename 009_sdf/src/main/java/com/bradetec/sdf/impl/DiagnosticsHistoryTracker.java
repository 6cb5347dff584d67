/*
 * Keeps a fixed ring of caller-supplied objects, each stamped with the time it was last handed
 * out. getHistoryItem returns the object in the next slot for the caller to fill, records the time
 * and moves the pointer forward modulo the ring size. m_itemCounter tells appendHistory whether
 * the ring has wrapped. appendHistory then prints the label and the live entries from oldest to
 * newest.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class DiagnosticsHistoryTracker implements IDiagnosticsHistoryTracker, IDiagnosticsConstants {
	
	public static void main(String[] args) throws Exception {
		// The demo uses 20 slots and 59 handouts, so it prints only the last 20 values, "39"
		// through "58", starting from slot 19.
		TestItem[] prototype = new TestItem[20];
		for (int i = 0; i < 20; i++) prototype[i] = new TestItem();
		DiagnosticsHistoryTracker tracker = new DiagnosticsHistoryTracker("My Tracker", prototype);
		
		for (int i = 0; i < 59; i++) {
			TestItem item = (TestItem) tracker.getHistoryItem();
			item.m_value = new Integer(i).toString();
		}
		
		StringBuffer buf = new StringBuffer();
		tracker.appendHistory(buf, true);
		System.out.println(buf);
	}

	/**
	 * One formatter is shared by all trackers, and its pattern is applied in the static block
	 * below, so formatTime must lock it.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
		 
    static {
    	SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    
	/**
	 * Holds one entry per prototype element; the ring size is fixed by the prototype length.
	 */
	private HistoryItem[] m_history;
	/**
	 * Points to the slot that will be handed out next; once the ring has wrapped, that slot also
	 * holds the oldest entry.
	 */
	private int m_currentPointer;
	private String m_label;
	/**
	 * Counts every handout and is never capped; comparing it with the ring size tells whether
	 * older entries have been overwritten.
	 */
	private long m_itemCounter;
	
	DiagnosticsHistoryTracker(String label, Object[] prototype) {
		m_label = label;
		m_itemCounter = 0;
		m_currentPointer = 0;
		
		int sz = prototype.length;
		m_history = new HistoryItem[sz];
		for (int i = 0; i < sz; i++) {
			m_history[i] = new HistoryItem(prototype[i]);
		}
	}
	
	/**
	 * The same object comes back each time its slot comes round, so callers overwrite its contents
	 * rather than replacing it.
	 */
	public Object getHistoryItem() {
		Object result = m_history[m_currentPointer].getProviderObject();
		
		// mark timestamp
		m_history[m_currentPointer].setTimestamp();
		
		m_currentPointer = (m_currentPointer + 1)%m_history.length;
		m_itemCounter++;
		return result;
	}
	
	public synchronized void appendHistory(StringBuffer outcomeBuffer) {
		this.appendHistory(outcomeBuffer, true);
	}
	
	public synchronized void appendHistory(StringBuffer outcomeBuffer, boolean localtime) {
		outcomeBuffer.append(NEWLINE + m_label);

		if (m_itemCounter == 0) {
			outcomeBuffer.append(" *** No items ***" + NEWLINE);
			return;
		}
		
		outcomeBuffer.append(NEWLINE);
		
		int tmp;
		int tail;
		// Before wrapping, entries sit in slots 0 to counter-1. After wrapping, with 3 slots and 5
		// handouts for example, the pointer is 2 and the loop prints slots 2, 0 and 1.
		if(m_itemCounter <= m_history.length) {
			tail = 0;
			tmp = (int) m_itemCounter;
		} else {
			tail = m_currentPointer;
			tmp = m_history.length;
		}
		
	    for (int i = 0; i < tmp; i++) {
	    	long ts = m_history[tail].getTimestamp();
	    	// When localtime is false the stamp is the raw millisecond count followed by "UTC",
	    	// not a formatted date.
	    	String stamp = localtime ? formatTime(ts) + " " : ts + "UTC ";
	    	outcomeBuffer.append(stamp + m_history[tail].getProviderObject() + NEWLINE);
	    	tail = (tail + 1)%m_history.length;
	    }

	}
	
	private static String formatTime(long time) {
		synchronized(SIMPLE_DATE_FORMAT) {
			return SIMPLE_DATE_FORMAT.format(new Date(time));
		}
	}
	
	private class HistoryItem {
		private Object m_providerObject;
		private long m_timestamp;

		HistoryItem(Object providerObject) {
			m_providerObject = providerObject;
		}
		
		Object getProviderObject() {
			return m_providerObject;
		}
		
		long getTimestamp() {
			return m_timestamp;
		}
		
		void setTimestamp() {
			m_timestamp = System.currentTimeMillis();
		}
	}

  /**
   * appends a string formatted representation of each key/value pair in the given HashMap to the
   * given StringBuffer.
   * @param aHashMap
   * @param enviromentBuffer
   */
    public void appendMap(HashMap aHashMap, StringBuffer enviromentBuffer) {

        // Entries appear in HashMap iteration order, one "key value" per line, and a dashed
        // separator line follows them; the tracker's own state is not used.
        Set keys = aHashMap.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = aHashMap.get(key);
            enviromentBuffer.append(key).append(" ").append(value).append(NEWLINE);
        }
        enviromentBuffer.append("------------------------------------------"+NEWLINE);
    }

	/**
	 * Used only by main; toString returns the stored value so that appendHistory prints it.
	 */
	static class TestItem {
		String m_value;
		
		public String toString() {
			return m_value;
		}
	}
}
