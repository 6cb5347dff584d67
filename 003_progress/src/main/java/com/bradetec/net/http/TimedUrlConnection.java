package com.bradetec.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Reads the response of a URL connection with a time limit. The response is
 * read on a helper thread (one per calling thread, kept by the caller's
 * handle and reused); the caller waits at most the timeout for it.
 */
public class TimedUrlConnection
{
    /**
     * Implemented by threads (or one-time handles) that send URL requests: keeps
     * their response reading thread.
     */
    public interface ITimedUrlConnectionUserHandle
    {
        public ResponseInfoThread getResponseThread();

        public void setResponseThread(ResponseInfoThread responseThread);

        public int getThreadId();
    }

    /**
     * Reads one response at a time for its user.
     */
    public static final class ResponseInfoThread extends Thread
    {
        private URLConnection m_connection = null;
        private HttpResponseInfo m_result = null;
        private Exception m_error = null;
        /**
         * Starts true, so a new thread waits until startRead gives it a connection.
         */
        private boolean m_done = true;
        private boolean m_cancelled = false;

        ResponseInfoThread(int userId)
        {
            super("HTTP Response Reader " + userId);
            setDaemon(true);
        }

        /**
         * The old result and error are cleared before m_done goes false, so awaitResult never
         * returns a previous read's outcome.
         */
        synchronized void startRead(URLConnection connection)
        {
            m_connection = connection;
            m_result = null;
            m_error = null;
            m_done = false;
            notifyAll();
        }

        /** Waits for the read; false on timeout. */
        synchronized boolean awaitResult(long timeout) throws InterruptedException
        {
            // A timeout of 0 or less waits without limit, because wait(0) waits until notified.
            // Example: a timeout of 5000 ms, woken after 3000 ms, waits 2000 ms more.
            long end = System.currentTimeMillis() + timeout;
            // The loop re-checks m_done, which covers spurious wakeups and notifies that come from
            // cancel.
            while (!m_done)
            {
                long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0)
                {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        /** Stops the thread once its current read (if any) ends. */
        public synchronized void cancel()
        {
            m_cancelled = true;
            notifyAll();
        }

        public void run()
        {
            while (true)
            {
                URLConnection connection;
                synchronized (this)
                {
                    // An interrupt while idle ends the thread.
                    while (m_done && !m_cancelled)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    // A cancel only ends the thread between reads; a read already started always
                    // runs to the end first.
                    if (m_done && m_cancelled)
                    {
                        return;
                    }
                    // The connection is taken under the lock, but the blocking read runs outside
                    // it, so awaitResult and cancel are never held up by it.
                    connection = m_connection;
                }
                HttpResponseInfo result = null;
                Exception error = null;
                try
                {
                    if (connection instanceof HttpURLConnection)
                    {
                        HttpURLConnection http = (HttpURLConnection) connection;
                        int code = http.getResponseCode();
                        result = new HttpResponseInfo(connection, code, http.getResponseMessage());
                    }
                    else
                    {
                        connection.getInputStream();
                        result = new HttpResponseInfo(connection, HttpURLConnection.HTTP_OK, "OK");
                    }
                }
                catch (Exception e)
                {
                    error = e;
                }
                synchronized (this)
                {
                    m_result = result;
                    m_error = error;
                    m_done = true;
                    m_connection = null;
                    notifyAll();
                }
            }
        }
    }

    private ResponseInfoThread threadFor(ITimedUrlConnectionUserHandle user)
    {
        ResponseInfoThread thread = user.getResponseThread();
        // A new thread replaces one that is missing, dead, or still busy with a read that timed
        // out. The old one is cancelled so it exits after that read.
        if (thread == null || !thread.isAlive() || !thread.m_done)
        {
            // a thread still busy with a timed out read is left to finish on its own
            if (thread != null)
            {
                thread.cancel();
            }
            thread = new ResponseInfoThread(user.getThreadId());
            thread.start();
            user.setResponseThread(thread);
        }
        return thread;
    }

    /**
     * Reads the response within the timeout (ms, 0 for none).
     * @return the response; code 610 (no response) if none came in time or reading failed
     */
    public HttpResponseInfo getResponseInfo(URLConnection connection, int timeout, ITimedUrlConnectionUserHandle user)
        throws InterruptedException
    {
        try
        {
            return getResponseInfoWithExceptions(connection, timeout, user);
        }
        catch (IOException e)
        {
            // Read failures and timeouts both come back as 610; only an InterruptedException
            // reaches the caller.
            return new HttpResponseInfo(610);
        }
    }

    /**
     * Reads the response within the timeout (ms, 0 for none).
     * @return the response; code 610 if none came in time
     * @throws IOException if reading the response failed
     */
    public HttpResponseInfo getResponseInfoWithExceptions(URLConnection connection, int timeout, ITimedUrlConnectionUserHandle user)
        throws IOException, InterruptedException
    {
        ResponseInfoThread thread = threadFor(user);
        thread.startRead(connection);
        if (!thread.awaitResult(timeout))
        {
            // Disconnecting closes the connection, so the helper's blocked read may end early.
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
            return new HttpResponseInfo(610);
        }
        // The result and error are read under the same lock they were written with, so they form
        // one consistent pair.
        synchronized (thread)
        {
            if (thread.m_error instanceof IOException)
            {
                throw (IOException) thread.m_error;
            }
            if (thread.m_error != null)
            {
                // Exceptions other than IOException are wrapped, with the original kept as the
                // cause.
                IOException ioe = new IOException(thread.m_error.getMessage());
                ioe.initCause(thread.m_error);
                throw ioe;
            }
            return thread.m_result;
        }
    }
}
