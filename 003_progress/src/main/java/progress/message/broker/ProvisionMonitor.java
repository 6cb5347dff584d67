/*
 * Periodically calls checkProvisioning on a pluggable ProvisionControl whose class is named by
 * Config.PROVISION_SPI_CLASSNAME, and publishes the latest boolean result in a static flag read
 * through isProvisioning. activate or classNameAttributeCreated load the class and start a
 * ProvisionCheckThread. That thread runs one check per configured interval and sleeps for the rest
 * of it, while a CheckInterruptor on a shared Timer fires at the same fixed rate to interrupt it.
 * The thread reloads the control object when the configured class name changes and reschedules the
 * interruptor when the interval changes. shutdown and classNameAttributeDeleted cancel the timer
 * and stop the thread.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.provision.spi.ProvisionControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class ProvisionMonitor extends DebugObject
{
    // result of the last provision check, shared by all monitors
    private static volatile boolean s_provisioning = true;    
    public static final String PROVISION_MONITOR_KEY = "PROVISION_MONITOR";
    /**
     * Set by the system property passed to Boolean.getBoolean, or by the constructor when the
     * instance debug flag is on. Once set, it stays true for every monitor in the process.
     */
    public static boolean DEBUG = 
    	  Boolean.getBoolean("SonicProvisionDebug");
    
    // Monitor state
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_CHECK_PROVISION_STARTED = 1;
    public static final int STATE_CHECK_PROVISION_STOPED  = 2;

    /**
     * Set by activate and cleared by shutdown; classNameAttributeCreated starts checks only while
     * it is true.
     */
    private volatile boolean m_activated = false;
    /**
     * Keeps startProvisionCheck from starting a second thread. stopProvisionCheck moves it to
     * STATE_CHECK_PROVISION_STOPED, so a later start is allowed again.
     */
    private int m_monitorState = STATE_UNKNOWN;
    private ProvisionCheckThread m_provisionCheckThread = null;
    /**
     * Created on each start and shared with the check thread, which schedules its interruptor on
     * it; cancelled and dropped on stop.
     */
    private Timer m_timer = null;
    
    /**
     * Name of the class last passed to loadProvisionControl. Each round, the check thread compares
     * it with the config to detect a change. It is written both from monitor calls and from the
     * check thread, hence volatile.
     */
    private volatile String m_provisionSPIClassName = null; // the class name for the current provision SPI implementation

    public ProvisionMonitor()
    {
        super(
            (DebugState.GLOBAL_DEBUG_ON 
                ? "SonicProvisionDebug"
                : null));
        if (super.DEBUG || DEBUG)
        {
            DEBUG=true;
        }
        
        if( DEBUG ) System.out.println( "!!! new ProvisionMonitor" );
    }

    /**
     * Load failures are logged as warnings and leave the monitor active with the state unchanged,
     * so a later classNameAttributeCreated can still start checking.
     */
    public synchronized void activate()
    {
        m_activated = true;


        // load the configured provision object,
        // create the Timer and start the ProvisionCheckThread.
        try
        {
            startProvisionCheck();
        }
        catch(ClassNotFoundException e)
        {
    BrokerComponent.getComponentContext().logMessage(
        "Activate provision monitor."+
        " Provision check is not started"+
        " because the provision class is not found: "+
        Config.PROVISION_SPI_CLASSNAME,
        e,
        Config.WARNING
        );
        }
        catch(InstantiationException e)
        {
    BrokerComponent.getComponentContext().logMessage(
        "Activate provision monitor."+
        " Provision check is not started"+
        " because fail to instantiate provision object: "+
        Config.PROVISION_SPI_CLASSNAME,
        e,
        Config.WARNING
        );
        }
        catch(IllegalAccessException e)
        {
    BrokerComponent.getComponentContext().logMessage(
        "Activate provision monitor."+
        " Provision check is not started"+
        " because illegal access to the provision class: "+
        Config.PROVISION_SPI_CLASSNAME,
        e,
        Config.WARNING
        );
        }
        catch(RuntimeException e)
        {
    BrokerComponent.getComponentContext().logMessage(
        "Activate provision monitor."+
        " Provision check is not started"+
        " because RuntimeException:",
        e,
        Config.WARNING
        );
            e.printStackTrace();
    }
    }

    /**
     * Works when nothing was started, since stopProvisionCheck null-checks the timer and the
     * thread.
     */
    public synchronized void shutdown()
    {
        // kill the thread and cancel the timer.
        stopProvisionCheck();
        m_activated = false;
    }

    /**
     * Returns the result of the most recent completed check from any monitor. It is true before
     * the first check and keeps the last value after checking stops.
     */
    public static boolean isProvisioning()
    {
        return s_provisioning;
    }

  /**
   * Not synchronized itself; every caller shown holds this monitor. It does nothing when checking
   * has already started or when the configured name is null or blank. The control object is loaded
   * before the Timer is created, so a load failure leaves no timer or thread behind and the state
   * unchanged.
   */
  private void startProvisionCheck()
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
        if (m_monitorState == STATE_CHECK_PROVISION_STARTED)
        {
            // already started provisioning check
            return;
        }

        // check config if provisioning check is needed.
        if (
            (Config.PROVISION_SPI_CLASSNAME == null) || 
            (Config.PROVISION_SPI_CLASSNAME.trim().length()==0)
        )
        {
            // missing config of the ProvisionSPI classname, skip the provision check.
            return ;
        }

        ProvisionControl provisionControlObj = loadProvisionControl();
        m_timer = new Timer();
            
        // configure and start the provision check thread.
        String threadName = "PROVISION_"+m_provisionSPIClassName;            
        m_provisionCheckThread = new ProvisionCheckThread(threadName,provisionControlObj);
        m_provisionCheckThread.startProvisionCheckThread();
        m_monitorState = STATE_CHECK_PROVISION_STARTED;
  }
      
    /**
     * The name is recorded before loading. The class is loaded through this class's own loader,
     * needs an accessible no-argument constructor for newInstance, and is initialized before it is
     * returned.
     */
    private ProvisionControl loadProvisionControl()
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        ClassLoader classLoader = getClass().getClassLoader();
        m_provisionSPIClassName  = Config.PROVISION_SPI_CLASSNAME;
        // load the provision class with the class loader
        Class privisionControlClass = classLoader.loadClass(m_provisionSPIClassName );
        ProvisionControl provisionControlObj = 
            (ProvisionControl)privisionControlClass.newInstance();
    
        provisionControlObj.initialize();
        return provisionControlObj;
    }

  /**
   * Cancelling the Timer also discards the tasks scheduled on it. The thread is then flagged and
   * interrupted, and it closes its own control object as it leaves; this method does not wait for
   * it to end.
   */
  private synchronized void stopProvisionCheck()
    {
        if(m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }

        if(m_provisionCheckThread!=null)
        {
            m_provisionCheckThread.shutdownProvisionCheckThread();
            m_provisionCheckThread=null;
        }
        m_monitorState = STATE_CHECK_PROVISION_STOPED;
    }

    /**
     * A no-op before activate, when checking has already started, or when the configured name is
     * blank; load failures are logged as warnings.
     */
    public synchronized void classNameAttributeCreated()
    {
        if( ! m_activated ) return;
        
        if( DEBUG )
            System.out.println( "@@@@ attributeCreated start provision check" );
        
        // start the provision check thread and its timer
        try
        {
            startProvisionCheck();
        }
        catch(ClassNotFoundException e)
        {
BrokerComponent.getComponentContext().logMessage(
    "Create attribute PROVISION_SPI_CLASSNAME."+
    " Provision check is not started"+
    " because the provision class is not found: "+
    Config.PROVISION_SPI_CLASSNAME,
    e,
    Config.WARNING
    );
        }
        catch(InstantiationException e)
        {
BrokerComponent.getComponentContext().logMessage(
    "Create attribute PROVISION_SPI_CLASSNAME."+
    " Provision check is not started"+
    " because fail to instantiate provision object: "+
    Config.PROVISION_SPI_CLASSNAME,
    e,
    Config.WARNING
    );
        }
        catch(IllegalAccessException e)
        {
BrokerComponent.getComponentContext().logMessage(
    "Create attribute PROVISION_SPI_CLASSNAME."+
    " Provision check is not started"+
    " because illegal access to the provision class: "+
    Config.PROVISION_SPI_CLASSNAME,
    e,
    Config.WARNING
    );
        }
        catch(RuntimeException e)
        {
BrokerComponent.getComponentContext().logMessage(
    "Create attribute PROVISION_SPI_CLASSNAME."+
    " Provision check is not started"+
    " because RuntimeException:",
    e,
    Config.WARNING
    );
            e.printStackTrace();
    }
    }

    /**
     * Not synchronized here, but stopProvisionCheck takes this monitor itself.
     */
    public void classNameAttributeDeleted()
    {
        // cancel the timer and kill the thread
        stopProvisionCheck();
    }
    
    //--------------------------    
    class CheckInterruptor extends TimerTask 
    {
        /**
         * Runs on the Timer thread once per interval and interrupts the check thread unless its
         * current round began within the last 1000 ms. A sleeping thread wakes and starts its next
         * round at once. If the thread is inside checkProvisioning, its interrupt flag stays set
         * unless something clears it, and the later sleep then throws immediately.
         */
        public void run()
        {
            if( DEBUG )System.out.println("-- Reminder run at -- "+ new Date() );
            long delta = System.currentTimeMillis() - m_provisionCheckThread.l_intervalStartTime;
            if( delta > 1000 )
            {
                // interrupt after interval on each run of the check
                m_provisionCheckThread.interrupt();
            }
        }
    }
      
    //--------------------------
    // ProvisionCheckThread class: execute the provision check in background
    // run checkProvisioning method of the configured ProvisionControl
    class ProvisionCheckThread extends Thread
    {
        /**
         * Replaced when the class name changes and closed when the thread shuts down. It is null
         * after a failed reload; each round then logs a warning instead of checking.
         */
        private ProvisionControl l_provisionControlObj = null;
        /**
         * Written by shutdownProvisionCheckThread from another thread and read by the loop, hence
         * volatile.
         */
        private volatile boolean l_shutdown = false;

        // start configuration of the interrupt interval (minutes)
        private int l_interval = -1; // default not set
        /**
         * The interval in milliseconds; for example, 5 minutes gives 5*60*1000 = 300000.
         */
        private long l_intervalMillis; // use as ms
        private TimerTask l_intervalInterruptor = null;
        /**
         * Written by the check thread at the start of each round and read by CheckInterruptor on
         * the Timer thread.
         */
        private volatile long l_intervalStartTime;
        
        public ProvisionCheckThread(
            String threadName,
            ProvisionControl provisionControlObj
        )
        {
            super(threadName);
            if( DEBUG )System.out.println( "!!! new ProvisionCheckThread "+threadName );
        
            l_provisionControlObj = provisionControlObj;
        }
      
        public void startProvisionCheckThread()
        {
            start();
        }
      
        /**
         * Cancels any earlier interruptor and schedules a fresh one at the configured rate, with
         * its first run one interval from now. Timer.scheduleAtFixedRate requires a positive
         * period.
         */
        private void setupIntervalInterruptor()
        {
            // the interval is configured in minutes
            l_interval = Config.PROVISION_SPI_INTERVAL;
            l_intervalMillis = l_interval*60*1000;

            closeIntervalInterruptor();

            l_intervalInterruptor = new CheckInterruptor();
            // set the provision check job to run at intervals
            m_timer.scheduleAtFixedRate(
                l_intervalInterruptor, 
                l_intervalMillis, 
                l_intervalMillis
                );

            if(DEBUG)System.out.println(l_intervalMillis + " -- setup check reminder. ");    
        }

        /**
         * Cancelling an already-cancelled TimerTask has no effect, so this can be called
         * repeatedly; the reference is replaced at the next setup.
         */
        private void closeIntervalInterruptor()
        {
            if(l_intervalInterruptor != null)
            {
                l_intervalInterruptor.cancel();
            }
        }

        /**
         * Each round reloads the control object if the configured name changed and reschedules the
         * interruptor if it is stopped or the interval changed. It then runs the check, stores the
         * result and sleeps out the rest of the interval. For an interval of 300000 ms and a check
         * taking 2000 ms, the thread sleeps 298000 ms. A check that takes longer than the interval
         * skips the sleep and cancels the interruptor, so the next round schedules a new one from
         * that moment. A set l_shutdown ends the loop through the finally block.
         */
        public void run()
        {
            boolean checkReturned = false;
            boolean interruptorRunning = false;
            
            while(! l_shutdown)
            {
                try
                {
                    // if the m_provisionSPIClassName is not changed. 
                    // keep using the current provision object
            if(
                    ! m_provisionSPIClassName.equals(
                        Config.PROVISION_SPI_CLASSNAME
                        )
                )
            {
                        // if the m_provisionSPIClassName changes,
                        // pause the old interruptor
                        closeIntervalInterruptor();
                        // With the flag cleared, the interruptor is scheduled again further down
                        // in this same round.
                        interruptorRunning = false;
                try
                {
                    // load a new provision object based on the new config
                    closeProvisionControlObj();
                    // If this load fails, the field stays null from the close above, and the new
                    // name is already recorded. Later rounds therefore log the missing
                    // implementation and do not retry until the configured name changes again.
                    l_provisionControlObj = loadProvisionControl();
                }
                catch(ClassNotFoundException e)
                {

                    BrokerComponent.getComponentContext().logMessage(
                        "Modified attribute PROVISION_SPI_CLASSNAME."+
                        " Provision check is not executed"+
                        " because the provision class is not found: "+
                        Config.PROVISION_SPI_CLASSNAME,
                        e,
                        Config.WARNING
                        );

                }
                catch(InstantiationException e)
                {
                    BrokerComponent.getComponentContext().logMessage(
                        "Modified attribute PROVISION_SPI_CLASSNAME."+
                        " Provision check is not executed"+
                        " because fail to instantiate provision object: "+
                        Config.PROVISION_SPI_CLASSNAME,
                        e,
                        Config.WARNING
                        );
                }
                catch(IllegalAccessException e)
                {
                    BrokerComponent.getComponentContext().logMessage(
                        "Modified attribute PROVISION_SPI_CLASSNAME."+
                        " Provision check is not executed"+
                        " because illegal access to the provision class: "+
                        Config.PROVISION_SPI_CLASSNAME,
                        e,
                        Config.WARNING
                        );
                }
                catch(RuntimeException e)
                {
                    BrokerComponent.getComponentContext().logMessage(
                        "Modified attribute PROVISION_SPI_CLASSNAME."+
                        " Provision check is not executed"+
                        " because RuntimeException:",
                        e,
                        Config.WARNING
                        );
                    e.printStackTrace();
                }
            }// end provision class changed

            // Comparing with the config every round lets an interval change take effect at the
            // start of the next round.
            if(
                !interruptorRunning ||
                l_interval != Config.PROVISION_SPI_INTERVAL
                )
            {
                setupIntervalInterruptor();
                interruptorRunning = true;                        
            }

                    checkReturned = false;
                    // Used both for the sleep calculation and for CheckInterruptor's 1000 ms
                    // guard.
                    l_intervalStartTime = System.currentTimeMillis();
                    
            if(l_provisionControlObj == null)
            {
                BrokerComponent.getComponentContext().logMessage(
                "Provision check is not executed"+
                " because there is no ProvisionControl implementation.",
                Config.WARNING
                );
            }
            else
            {
                    // Static and volatile, so every monitor and every reader thread sees the
                    // latest result.
                    s_provisioning =
              l_provisionControlObj.checkProvisioning();
            }
        
                    // wait until the time reaches an interval
                    // or stop the interruptor, if the execution takes too much time
                    long durationOfCheckProvisioning = 
                                System.currentTimeMillis() - l_intervalStartTime;
                    checkReturned = true;
                    // After shutdown the sleep is skipped and the finally block ends the thread.
                    if(! l_shutdown)
                    {
                        if(durationOfCheckProvisioning < l_intervalMillis)
                        {
                            // An interrupt from CheckInterruptor or from shutdown ends this sleep
                            // early with InterruptedException.
                            Thread.sleep(l_intervalMillis - durationOfCheckProvisioning);
                        }
                        else if(durationOfCheckProvisioning > l_intervalMillis)
                        {                        
                            // if the checkProvisioning method takes longer than the interval
                            // stop the interruptor; it is set up again before the next check
                            closeIntervalInterruptor();
                            interruptorRunning = false;
                        }
                    }
                        }
            catch(InterruptedException e)
            {
                        // The interrupt is logged only when it arrived before checkProvisioning
                        // returned; an interrupted sleep simply starts the next round.
                        if(!checkReturned)
                        {
                            BrokerComponent.getComponentContext().logMessage(
                                getName() + ": checkProvisioning is interrupted ",
                    e,
                    Config.INFO
                );
            }
        }
            finally
        {
                    // Checked here so shutdown takes effect whichever way the round ended;
                    // returning from finally ends run.
                    if(l_shutdown)
                    {
              if( DEBUG ) System.out.println( "Stop privision check thread: " + getName() );
                        closeIntervalInterruptor();
                    	interruptorRunning = false;
                        closeProvisionControlObj();
                        return;
                    } 
                }
                
            } // end while (not shutdown)
        }

        /**
         * Setting the field to null after close keeps the object from being used or closed twice.
         */
        private void closeProvisionControlObj()
        {
            if(l_provisionControlObj != null)
            {
                // tell the ProvisionControlObj to release resources
                l_provisionControlObj.close();
                l_provisionControlObj = null;
            } 
        }
        
        /**
         * The flag is set before the interrupt, so the woken thread sees it in its finally block.
         */
        public void shutdownProvisionCheckThread()
        {
            l_shutdown = true;
            interrupt();
        }
    }    
}
