package progress.message.broker.durable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.zclient.DebugObject;

/**
 * The Durable Operation Processor class. When a new Durable Operation
 * object is received, this class is given the task of processing the
 * operation. In general this consists of calling the operations doit
 * method and should not take really long to process.
 *
 */
public class DurableOpProcessor extends DebugObject implements Runnable
{
    /**
     * The list of ops that need to be processed.
     */
    private LinkedList m_ops = new LinkedList();

    /**
     * The previous list of ops that need to be processed.
     */
    private LinkedList m_prevOps = new LinkedList();

    /**
     * Has more objects been enqueued
     */
    private boolean m_opsEnqueued = false;

    /**
     * If the server is running
     */
    private boolean m_isRunning = false;

    /**
     * If true, the thread is shutdown
     */
    private boolean m_isShutdown = false;

    /**
     * The object used for synchronizing things
     */
    private Object m_runningSyncObject = new Object();

    /**
     * The thread
     */
    private Thread m_durableOpProcessor = null;

    /**
     * 5 Minutes
     */
    private static final int IDLE_TIMEOUT = ( 60 * 1000 * 5 );

    /**
     * DurableOpProcessor Constructor
     */ 
    public DurableOpProcessor()
    {
    }

    /**
     * Execute the processor
     */ 
    public void run()
    {
        // The thread is recorded under the lock so shutdown can interrupt it. A thread started
        // after shutdown exits at once.
        synchronized ( m_runningSyncObject )
        {
            m_durableOpProcessor = Thread.currentThread();
            if ( m_isShutdown )
                return;

            m_isRunning = true;
        }

        try
        {
            // The loop also ends when getTodoList returns null after an idle timeout. The next
            // performDurableOperation then starts a fresh thread.
            while ( !Broker.exiting && !Thread.currentThread().isInterrupted() && !m_isShutdown )
            {
                LinkedList todo = getTodoList();
                if ( todo == null )
                    break;

                if ( DEBUG )
                    debug( "Retrieved TODO list" );

                if ( !todo.isEmpty() )
                {
                    Iterator iter = todo.iterator();

                    while( iter.hasNext() )
                    {
                        // The iterator is never advanced. LinkedList's hasNext stays true while
                        // the list is non-empty, so this drains the list, leaving it empty for
                        // reuse as the next m_ops.
                        IDurableOperation op = (IDurableOperation)todo.removeFirst();
                        try
                        {
                            op.doit( null );
                        }
                        catch( IOException ioe )
                        {
                            // An IOException during broker exit sets the interrupt flag so the
                            // loop stops after this list. Otherwise the error is dropped.
                            if ( Broker.exiting )
                                Thread.currentThread().interrupt();
                        }
                        // postProcess runs even when doit threw an IOException.
                        op.postProcess();
                    }
                }
                else
                {
                    if ( DEBUG )
                        debug( "Retrieved TODO list empty" );
                }
            }
        }
	catch ( InterruptedException e )
	{
	}
	catch ( RuntimeException e )
	{
	}
	finally
	{
            if ( DEBUG )
                debug( "Exiting DurableOpProcessor" );
            synchronized ( m_runningSyncObject )
            {
                // Clearing the flag lets the next performDurableOperation start a new thread.
                m_isRunning = false;
            }
	}
    }

    /**
     * Start the Processor
     */
    public void startThread(  )
    {
        Thread t = new Thread( this );
        t.start(  );
    }

    /**
     * Shutdown the processor
     */
    public void shutdown(  )
    {
        synchronized ( m_runningSyncObject )
        {
            m_isShutdown = true;
	    // m_durableOpProcessor is set under this lock before m_isRunning becomes true, so it is
	    // non-null here.
	    if ( m_isRunning )
		m_durableOpProcessor.interrupt();
        }
    }

    /**
     * Perform the given operation
     *
     * @param op The Durable Operation to Perform
     */ 
    public void performDurableOperation( IDurableOperation op )
    {
        synchronized ( m_runningSyncObject )
        {
            if ( m_isShutdown || Broker.exiting )
                return;
        }
        
        // Guarded by this monitor, the same one getTodoList holds.
        synchronized( this )
        {
            m_ops.addLast( op );
            m_opsEnqueued = true;
        }

        boolean startThread = false;
        Thread durableOpProcessor = null;

        synchronized ( m_runningSyncObject )
        {
            // The running flag is claimed before the thread starts, so concurrent callers start at
            // most one thread.
            if ( !m_isRunning && !Broker.exiting && !m_isShutdown )
            {
                durableOpProcessor = m_durableOpProcessor;
                startThread = true;
                m_isRunning = true;
            }
        }

        if ( startThread )
        {
            // wait for prior durableOpProcessor thread to exit
            try
            {
                // A previous thread may still be finishing after clearing m_isRunning. If this
                // join is interrupted, no thread is started and the running flag is cleared.
                if (durableOpProcessor != null)
                    durableOpProcessor.join();
            }
            catch(InterruptedException e)
            {
                synchronized ( m_runningSyncObject )
                {
                    m_isRunning = false;
                }
                Thread.currentThread().interrupt();
                return;
            }

            if ( DEBUG )
                debug( "Starting durableOpProcessor" );
            startThread(  );
        }

	synchronized ( this )
	{
	    // Wakes a processor waiting in getTodoList.
	    notifyAll();
	}
    }

    /**
     * Get the Todo lists
     */
    private synchronized LinkedList getTodoList() throws InterruptedException
    {
        while ( m_ops.size() == 0 && !Broker.exiting &&
                !Thread.currentThread().isInterrupted() && !m_isShutdown )
        {
            // Wakes on notifyAll or after IDLE_TIMEOUT, 300000 ms.
            wait( IDLE_TIMEOUT );

            // A false flag after the wait means nothing was enqueued since the last swap. This is
            // treated as idle, and returning null ends the thread.
            if ( !m_opsEnqueued )
            {
                if ( DEBUG )
                    debug( "DurableOpProcessor timed out" );

                return null;
            }
        }
        if ( !Broker.exiting && !Thread.currentThread().isInterrupted() && !m_isShutdown )
        {
            // The lists are swapped instead of copied. The processor takes the filled list while
            // producers append to the drained one.
            LinkedList ret = m_ops;
            m_ops = m_prevOps;
            m_prevOps = ret;
            m_opsEnqueued = false;
            return ret;
        }
        return null;
    }
}
