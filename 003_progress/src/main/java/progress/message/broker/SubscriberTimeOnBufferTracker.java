package progress.message.broker;

import java.util.ArrayList;
import java.util.List;

import progress.message.zclient.ITimeOnBufferTracker;

/**
 * Reports the longest time any message has spent at the head of a tracked buffer since the last
 * reset, with one listener per buffer.
 */
public class SubscriberTimeOnBufferTracker implements ITimeOnBufferTracker
{

    IClientContext m_cc = null;
    private final List<SubscriberBufferListener> m_limiterListeners;
    public SubscriberTimeOnBufferTracker(IClientContext cc)
    {
        m_cc = cc;
        m_limiterListeners = new ArrayList<SubscriberBufferListener>();
    }

    @Override
    public long getAndResetMaxTimeMs() {
        // Takes the maximum over all listeners and resets each recorded maximum; e.g. listeners at
        // 120 ms and 45 ms give 120.
        long max = 0L;
        for (SubscriberBufferListener listener : m_limiterListeners)
        {
            long currMax = listener.getMaxTimeMs();
            max = currMax > max ? currMax : max;
            listener.reset();
        }
        return max;
    }

    public IBufferListener createListener() {
        SubscriberBufferListener listener = new SubscriberBufferListener();
        m_limiterListeners.add(listener);
        return listener;
    }

    //This calculation requires the caller to invoke one of the callback methods
    //whenever the head of the buffer changes
    public class SubscriberBufferListener implements IBufferListener {
        volatile  long m_maxTimeAtHeadMs = 0L;
        long m_currentMsgEnqueueTime = 0L;

        @Override
        public void onNewMessageAtHead()
        {
            long now = System.currentTimeMillis();
            updateMaxTimeMs(now);
            // The update must run first, so the outgoing head's time is recorded before the
            // enqueue time is replaced.
            m_currentMsgEnqueueTime = now;
        }

        @Override
        public void onEmpty() {
            long now = System.currentTimeMillis();
            updateMaxTimeMs(now);
            // 0 marks the buffer as empty, and updateMaxTimeMs then adds nothing until a new head
            // arrives.
            m_currentMsgEnqueueTime = 0L;
        }

        public long getMaxTimeMs() {
            // Folds in the age of the current head, so a message stuck without any callback still
            // counts.
            updateMaxTimeMs(System.currentTimeMillis());
            return m_maxTimeAtHeadMs;
        }

        public void reset() {
            m_maxTimeAtHeadMs = 0L;
        }

        /**
         * Calculates the max time in buffer and saves its value.
         *
         * This calculation requires that it be updated any time a new message
         * appears at the head of the buffer or when it is emptied
         * @param now current time
         */
        private void updateMaxTimeMs(long now) {
            long currentMessageTimeAtHeadMs = 0;
            if (m_currentMsgEnqueueTime > 0) {
                // Must have data in buffer to calculate existing head of
                // buffer time.
                // m_currentMsgEnqueueTime=0 means there was no message in the buffer
                currentMessageTimeAtHeadMs = now-m_currentMsgEnqueueTime;
            }
            if (currentMessageTimeAtHeadMs>m_maxTimeAtHeadMs) {
                m_maxTimeAtHeadMs = currentMessageTimeAtHeadMs;
            }
        }
    }
}
