/*
 * Schedules Runnables by absolute millisecond deadline in a TreeMap keyed by time, where each key
 * holds the list of targets due at that time. A driver thread calls waitForNextTimer to block
 * until the earliest deadline, then executeReadyTimers to run every target due by now. Each
 * addition may call notifyAll so that a waiter sees a sooner deadline. size counts targets rather
 * than keys.
 */
package progress.message.broker;

public class TimerHeap {
	private final java.util.TreeMap timers = new java.util.TreeMap();
	private int size;

	public final void addAbsolute(Runnable target, long atTime) {
		addInternal(target, atTime);
	}

	public final void addRelative(Runnable target, long delay) {
		addInternal(target, System.currentTimeMillis() + delay);
	}

	private synchronized void addInternal(Runnable target, long atTime) {
		java.util.LinkedList list = new java.util.LinkedList();			
		list.add(target);
		// put replaces any list already stored at this time, so the old targets are appended
		// behind the new one; two adds at 1000 give a single list of two.
		java.util.LinkedList previous = (java.util.LinkedList) timers.put(new Long(atTime), list);
		if(previous != null) list.addAll(previous);
		++size;
		// wake waiters when the earliest deadline may have changed
		if(size == 1 || previous == null && ((Long) timers.firstKey()).longValue() == atTime) notifyAll();
	}

	public synchronized int size() { return size; }

	public final synchronized long timeToNext() { 
		if(timers.isEmpty()) return -1;
		return Math.max(0, ((Long) timers.firstKey()).longValue() - System.currentTimeMillis()); 
	}

	public synchronized void waitForNextTimer() throws InterruptedException {
		while(true) {
			if(timers.isEmpty()) {
				wait();
				continue;
			}
			long nextTime = ((Long) timers.firstKey()).longValue();
			long now = System.currentTimeMillis();
			if(now >= nextTime)	return;
			// Sleeps only until the earliest deadline, and a notifyAll from an earlier addition
			// wakes it to check again.
			wait(nextTime - now);
		}
	}

	public final void executeReadyTimers() {
		java.util.LinkedList timedList = null;
		synchronized(this) {
			if(timers.isEmpty()) return;
			long now = System.currentTimeMillis(); 
			Long firstTime = (Long) timers.firstKey(); 
			if(firstTime.longValue() > now) return; 
			timedList = new java.util.LinkedList();
			while(firstTime.longValue() <= now) {
				timedList.addAll((java.util.LinkedList) timers.remove(firstTime));  
				if(timers.isEmpty()) break; 
				firstTime = (Long) timers.firstKey(); 
			}
			size -= timedList.size();
		}
		// Targets run after the lock is released, so other threads can add timers while they
		// execute.
		java.util.Iterator iter = timedList.iterator();
		while(iter.hasNext()) { 
			Runnable r = (Runnable) iter.next();
			try {
				r.run();
			}
			catch(Throwable e) {
				// A throwing target is printed and skipped so that the remaining due targets still
				// run.
				e.printStackTrace();
			}
		}
	}
}
