package com.bradetec.net.http;

import java.net.HttpURLConnection;

import progress.message.msg.IMgram;

/**
 * A lock a request thread waits on until the broker acknowledges (or answers)
 * the message it sent. It carries the outcome: an error type (an HTTP status
 * code, 200 until an error is set), a message, dead message queue details and the reply
 * mgram of a content reply.
 */
public class HttpLock
{
    private final long m_id;
    private int m_numWaiting = 0;
    private boolean m_acked = false;
    private IMgram m_mgram = null;

    private int m_errorType = HttpURLConnection.HTTP_OK;
    private String m_message = null;
    private int m_dmqReason = 0;
    private String m_dmqMessage = null;

    private boolean m_contentReplyExpected = false;
    private int m_contentReplyTimeout = 60;
    private boolean m_ptp = false;
    private String m_tempDest = null;

    public HttpLock(long id)
    {
        m_id = id;
    }

    public long getId()
    {
        return m_id;
    }

    /** One more thread is going to wait on this lock. */
    public synchronized void addWaiting()
    {
        m_numWaiting++;
    }

    public synchronized int getNumWaiting()
    {
        return m_numWaiting;
    }

    /**
     * Waits until the lock is acknowledged.
     * @return the reply mgram, or null
     */
    public synchronized IMgram waitForAck() throws InterruptedException
    {
        try
        {
            // Loops so that spurious wakeups do not end the wait; only ack or ackMgramReceipt set
            // m_acked.
            while (!m_acked)
            {
                wait();
            }
            return m_mgram;
        }
        finally
        {
            // The waiter count drops on every exit, including interruption.
            doneWaiting();
        }
    }

    /**
     * Waits until the lock is acknowledged or the timeout (ms) passes.
     * @return the reply mgram, or null (also on timeout)
     */
    public synchronized IMgram waitForAck(long timeout) throws InterruptedException
    {
        try
        {
            // The deadline is fixed once, so wakeups do not lengthen the total wait: with timeout
            // 5000 and a wakeup after 2000, the next wait is 3000. A timeout of 0 or less returns
            // at once, unlike wait(0), which would wait forever.
            long end = System.currentTimeMillis() + timeout;
            while (!m_acked)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    break;
                }
                wait(left);
            }
            // On timeout this is null unless a reply arrived; getAck tells the two cases apart.
            return m_mgram;
        }
        finally
        {
            doneWaiting();
        }
    }

    private void doneWaiting()
    {
        // Never goes below 0, even without a matching addWaiting.
        if (m_numWaiting > 0)
        {
            m_numWaiting--;
        }
    }

    /**
     * Acknowledges the lock with an outcome and wakes the waiters.
     */
    public synchronized void ack(int errorType, String message)
    {
        m_errorType = errorType;
        m_message = message;
        m_acked = true;
        // Uses notifyAll because several threads may wait on the same lock.
        notifyAll();
    }

    /**
     * Acknowledges the lock with the reply mgram of a content reply.
     */
    public synchronized void ackMgramReceipt(IMgram mgram)
    {
        // The error type is left as it was (200 unless set), so a content reply counts as success.
        m_mgram = mgram;
        m_acked = true;
        notifyAll();
    }

    public synchronized boolean getAck()
    {
        return m_acked;
    }

    public synchronized int getErrorType()
    {
        return m_errorType;
    }

    public synchronized void setError(int errorType)
    {
        m_errorType = errorType;
    }

    public synchronized String getMessage()
    {
        return m_message;
    }

    public synchronized void setMessage(String message)
    {
        m_message = message;
    }

    public synchronized int getDmqReason()
    {
        return m_dmqReason;
    }

    public synchronized void setDmqReason(int reason)
    {
        m_dmqReason = reason;
    }

    public synchronized String getDmqMessage()
    {
        return m_dmqMessage;
    }

    public synchronized void setDmqMessage(String message)
    {
        m_dmqMessage = message;
    }

    public boolean getContentReplyExpected()
    {
        return m_contentReplyExpected;
    }

    public void setContentReplyExpected(boolean expected)
    {
        m_contentReplyExpected = expected;
    }

    /** Time in seconds to wait for a content reply. */
    public int getContentReplyTimeout()
    {
        return m_contentReplyTimeout;
    }

    /**
     * This is in seconds, whereas waitForAck(long) takes milliseconds.
     */
    public void setContentReplyTimeout(int seconds)
    {
        m_contentReplyTimeout = seconds;
    }

    /** Whether the temporary reply destination is a queue (else a topic). */
    public boolean isPTP()
    {
        return m_ptp;
    }

    public void setPTP()
    {
        m_ptp = true;
    }

    public String getTempDest()
    {
        return m_tempDest;
    }

    public void setTempDest(String tempDest)
    {
        m_tempDest = tempDest;
    }

    public String toString()
    {
        return "HttpLock[id=" + m_id + ", acked=" + m_acked + ", error=" + m_errorType + ", waiting=" + m_numWaiting + "]";
    }
}
