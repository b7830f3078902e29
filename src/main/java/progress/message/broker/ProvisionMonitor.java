/*
 * Loads a ProvisionControl implementation named by Config.PROVISION_SPI_CLASSNAME, then runs a
 * background thread that calls its checkProvisioning over and over and publishes the latest result
 * in a static flag read through isProvisioning. activate and classNameAttributeCreated start the
 * check, and shutdown and classNameAttributeDeleted stop it. All four go through the start and
 * stop methods, which share the monitor state, the Timer and the thread reference. While running,
 * the thread notices changes to the configured class name or interval on each pass, reloads the
 * control object or reschedules a timer task, and that task interrupts the thread when more than
 * one second has passed since the current pass began.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.provision.spi.ProvisionControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * The ProvisionMonitor is responsible for starting/stopping the provisioning thread.
 * Whether the broker is provisioning can be checked thru ProvisionMonitor.isProvisioning().
 */
public class ProvisionMonitor extends DebugObject
{
    /**
     * Public and static, so once any instance turns it on in its constructor, debug output stays
     * on for every instance and for the inner classes.
     */
    public static boolean DEBUG = Boolean.getBoolean("SonicProvisionDebug");

    public static final String PROVISION_MONITOR_KEY      = "PROVISION_MONITOR";
    public static final int STATE_UNKNOWN                 = -1;
    public static final int STATE_CHECK_PROVISION_STARTED = 1;
    public static final int STATE_CHECK_PROVISION_STOPED  = 2;
    /**
     * Starts as true, so isProvisioning reports true until the first checkProvisioning call
     * returns, and it keeps the last result after the check is stopped.
     */
    private static volatile boolean s_provisioning        = true;

    //members
    private volatile boolean m_activated                  = false;
    /**
     * Only STATE_CHECK_PROVISION_STARTED blocks a new start; after a stop the state is
     * STATE_CHECK_PROVISION_STOPED, which lets startProvisionCheck run again.
     */
    private int m_monitorState                            = STATE_UNKNOWN;
    private ProvisionCheckThread m_provisionCheckThread   = null;
    private Timer m_timer                                 = null;
    /**
     * The class name the current control object was loaded from; the check thread compares it with
     * Config.PROVISION_SPI_CLASSNAME on each pass, and loadProvisionControl rewrites it from that
     * thread too, hence volatile.
     */
    private volatile String m_provisionSPIClassName       = null;

    public ProvisionMonitor() {
        // The debug name is passed to DebugObject only when global debugging is on, otherwise
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? "SonicProvisionDebug" : null);
        if (super.DEBUG || DEBUG) {
            DEBUG = true;
        }
        if(DEBUG) {
            System.out.println("!!! new ProvisionMonitor");
        }
    }

    /**
     * If start provision check failed, there will be warning message to log.
     */
    public synchronized void activate()
    {
        // Set before trying to start, so a later classNameAttributeCreated can still start the
        // check if this attempt returned early for lack of a class name or failed.
        m_activated = true;

        try {
            startProvisionCheck();
        } catch(ClassNotFoundException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Activate provision monitor. " +
              "Provision check is not started because the provision class is not found: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(InstantiationException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Activate provision monitor. " +
              "Provision check is not started because fail to instantiate provision object: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(IllegalAccessException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Activate provision monitor. " +
              "Provision check is not started because illegal access to the provision class: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(RuntimeException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Activate provision monitor. " +
              "Provision check is not started because RuntimeException:",
              e, 2);    
            e.printStackTrace();
        }
    }

    public synchronized void shutdown()
    {
        stopProvisionCheck();
        // Cleared after stopping, so classNameAttributeCreated calls arriving after shutdown no
        // longer restart the check.
        m_activated = false;
    }

    public static boolean isProvisioning()
    {
        return s_provisioning;
    }

    /**
     * If PROVISION_SPI_CLASSNAME is not set
     * or provisionCheck mechanism is running, this method returns immediately.
     * 
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private void startProvisionCheck()
      throws ClassNotFoundException,
             InstantiationException, 
             IllegalAccessException
    {
        // Makes repeated activate or classNameAttributeCreated calls do nothing while a check is
        // running.
        if (m_monitorState == STATE_CHECK_PROVISION_STARTED) {
            return;
        }

        // A null or blank name leaves the state unchanged and creates no Timer or thread, so a
        // later call can still start once the name is set.
        if (Config.PROVISION_SPI_CLASSNAME == null ||
                Config.PROVISION_SPI_CLASSNAME.trim().length() == 0) {
            return;
        }

        // Any loading or initialization failure propagates from here before the Timer or thread
        // exists, leaving the state not started.
        ProvisionControl provisionControlObj = loadProvisionControl();
        // The Timer must exist before the thread is built, because the thread starts at once and
        // schedules its interruptor task on m_timer.
        m_timer = new Timer();
        String threadName = "PROVISION_" + m_provisionSPIClassName;
        // The constructor calls start, so the thread may already be running before the reference
        // and the state below are assigned.
        m_provisionCheckThread = new ProvisionCheckThread(threadName, provisionControlObj);
        m_monitorState = STATE_CHECK_PROVISION_STARTED;
    }

    /**
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private ProvisionControl loadProvisionControl()
      throws ClassNotFoundException, 
             InstantiationException, 
             IllegalAccessException
    {
        // The class is loaded through this class's own loader; newInstance needs an accessible
        // no-argument constructor, and a class not implementing ProvisionControl fails the cast
        // with a ClassCastException, a RuntimeException the callers log.
        ClassLoader classLoader = this.getClass().getClassLoader();
        // Recorded before loading, so after a failed load the names match and the check thread
        // does not retry the same class on every pass.
        m_provisionSPIClassName = Config.PROVISION_SPI_CLASSNAME;
        Class privisionControlClass = classLoader.loadClass(m_provisionSPIClassName);
        ProvisionControl provisionControlObj = (ProvisionControl)privisionControlClass.newInstance();
        // initialize runs once per loaded object, before its first checkProvisioning; close is
        // later called on it by closeProvisionControlObj.
        provisionControlObj.initialize();    
        return provisionControlObj;
    }

    private synchronized void stopProvisionCheck()
    {
        if(m_timer != null) {
            // Cancelling the Timer also discards the scheduled CheckInterruptor task.
            m_timer.cancel();
            m_timer = null;
        }
        if(m_provisionCheckThread != null) {
            // Sets the thread's shutdown flag and interrupts it; the thread closes its own control
            // object in its finally block, so this call does not wait for it.
            m_provisionCheckThread.shutdownProvisionCheckThread();
            m_provisionCheckThread = null;
        }
        // Set even when nothing was running, so a later startProvisionCheck is free to start
        // again.
        m_monitorState = STATE_CHECK_PROVISION_STOPED;
    }

    /**
     * Called when PROVISION_SPI_CLASSNAME is created; if the monitor is activated,
     * provisionCheck will be started.
     */
    public synchronized void classNameAttributeCreated() {
        // Attribute creation before activate, or after shutdown, is ignored; activate reads the
        // name itself when it runs.
        if (!m_activated)
            return;

        if (DEBUG) {
            System.out.println("@@@@ attributeCreated start provision check");
        }
        try {
            startProvisionCheck();
        } catch(ClassNotFoundException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Create attribute PROVISION_SPI_CLASSNAME" +
              ". Provision check is not started because the provision class is not found: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(InstantiationException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Create attribute PROVISION_SPI_CLASSNAME" +
              ". Provision check is not started because fail to instantiate provision object: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(IllegalAccessException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Create attribute PROVISION_SPI_CLASSNAME" +
              ". Provision check is not started because illegal access to the provision class: " +
              Config.PROVISION_SPI_CLASSNAME,
              e, 2);    
        } catch(RuntimeException e) {
            BrokerComponent.getComponentContext().logMessage(
              "Create attribute PROVISION_SPI_CLASSNAME" +
              ". Provision check is not started because RuntimeException:",
              e, 2);    
            e.printStackTrace();
        }
    }

    /**
     * Called when PROVISION_SPI_CLASSNAME is deleted; provisionCheck will be stopped.
     */
    public void classNameAttributeDeleted() {
        // Runs whether or not the monitor is activated; stopProvisionCheck does its own locking.
        stopProvisionCheck();
    }

    /**
     * Remind ProvisionCheckThread to stop provision check
     */
    class CheckInterruptor extends TimerTask {
        //break checkProvision
        public void run() {
            if (DEBUG) {
                System.out.println("-- Reminder run at -- " + new Date());
            }

            // Time since the current pass began. Example: with a 5 minute interval the task fires
            // every 300000 ms; a pass that started 300000 ms ago is interrupted, one that started
            // 400 ms ago is left alone.
            long delta = System.currentTimeMillis() - m_provisionCheckThread.l_intervalStartTime;
            if (delta > 1000) {
                // An interrupt during Thread.sleep ends the wait early without logging, because
                // checkReturned is already true, and the loop begins the next pass.
                m_provisionCheckThread.interrupt();
            }
        }
    }

    /**
     * CheckProvision thread, it does not stop until l_shutdown is set to true.
     */
    class ProvisionCheckThread extends Thread {
        private ProvisionControl l_provisionControlObj = null;
        private boolean l_result = true;
        private volatile boolean l_shutdown = false;
        /**
         * Compared on each pass with Config.PROVISION_SPI_INTERVAL to detect a change that needs
         * rescheduling.
         */
        private int l_interval = -1;                  // in minutes
        private long l_intervalMillis;                // in milliseconds
        private TimerTask l_intervalInterruptor = null;
        /**
         * Written by the check thread and read by CheckInterruptor on the Timer thread, hence
         * volatile.
         */
        private volatile long l_intervalStartTime;

        public ProvisionCheckThread(String threadName, 
                                    ProvisionControl provisionControlObj) {
            super(threadName);
            if (DEBUG) {
                System.out.println("!!! new ProvisionCheckThread " + threadName);
            }
            l_provisionControlObj = provisionControlObj;
            // Started from the constructor, so run can execute before the enclosing monitor stores
            // this object in m_provisionCheckThread.
            start();
        }

        private void setupIntervalInterruptor() {
            l_interval = Config.PROVISION_SPI_INTERVAL;
            // Minutes to milliseconds in int arithmetic: an interval of 5 gives 300000.
            l_intervalMillis = l_interval * 60 * 1000;  //interval is in minutes

            // Cancels any previous task so only one interruptor per thread stays scheduled.
            closeIntervalInterruptor();
            l_intervalInterruptor = new CheckInterruptor();
            // First run after one full interval, then once per interval, on the monitor's shared
            // Timer.
            m_timer.scheduleAtFixedRate(l_intervalInterruptor, l_intervalMillis, l_intervalMillis);
            if (DEBUG) {
                System.out.println(l_intervalMillis + " -- setup check reminder. ");
            }
        }

        private void closeIntervalInterruptor() {
            if (l_intervalInterruptor != null) {
                l_intervalInterruptor.cancel();
            }
        }

        /**
         * If PROVISION_SPI_INTERVAL is changed after ProvisionCheckThread is issued, remind
         * provison check thread to reset interval.
         */
        public void run() {
            boolean checkReturned = false;
            boolean interruptorRunning = false;
            // Each pass reloads the control object if the class name changed, reschedules the
            // interruptor if needed, runs one check, then sleeps for the rest of the interval.
            while (! l_shutdown) {
                try {
                    //check provision
                    if (! m_provisionSPIClassName.equals(Config.PROVISION_SPI_CLASSNAME)) { //changed
                        // Reached when the configured class name differs from the loaded one; a
                        // failed reload is logged and leaves l_provisionControlObj null, so later
                        // passes log that no implementation exists.
                        closeIntervalInterruptor();
                        interruptorRunning = false;

                        try {
                            closeProvisionControlObj();
                            l_provisionControlObj = loadProvisionControl();                            
                        } catch(ClassNotFoundException e) {
                            BrokerComponent.getComponentContext().logMessage(
                              "Modified attribute PROVISION_SPI_CLASSNAME" +
                              ". Provision check is not executed because the provision class is not found: " +
                              Config.PROVISION_SPI_CLASSNAME,
                              e, 2);    
                        } catch(InstantiationException e) {
                            BrokerComponent.getComponentContext().logMessage(
                              "Modified attribute PROVISION_SPI_CLASSNAME" +
                              ". Provision check is not executed because fail to instantiate provision object: " +
                              Config.PROVISION_SPI_CLASSNAME,
                              e, 2);    
                        } catch(IllegalAccessException e) {
                            BrokerComponent.getComponentContext().logMessage(
                              "Modified attribute PROVISION_SPI_CLASSNAME" +
                              ". Provision check is not executed because illegal access to the provision class: " +
                              Config.PROVISION_SPI_CLASSNAME,
                              e, 2);    
                        } catch(RuntimeException e) {
                            BrokerComponent.getComponentContext().logMessage(
                              "Modified attribute PROVISION_SPI_CLASSNAME" +
                              ". Provision check is not executed because RuntimeException:",
                              e, 2);    
                            e.printStackTrace();
                        }
                    }

                    //provision check interval
                    if (! interruptorRunning ||
                            l_interval != Config.PROVISION_SPI_INTERVAL) { //changed 
                        // Runs on the first pass, after a class reload, after an overrunning
                        // check, or when the configured interval differs from l_interval.
                        setupIntervalInterruptor(); 
                        interruptorRunning = true; 
                    } 

                    //check provision
                    checkReturned = false;
                    // Start of this pass, read by CheckInterruptor to decide whether to interrupt.
                    l_intervalStartTime = System.currentTimeMillis();
                    if (l_provisionControlObj == null) {
                        BrokerComponent.getComponentContext().logMessage(
                          "Provision check is not executed because there is no ProvisionControl implementation.",
                          2);    
                    } else {
                        // The latest result becomes what isProvisioning returns; with no control
                        // object loaded the previous value stays.
                        s_provisioning = l_provisionControlObj.checkProvisioning();
                    }

                    //wait
                    long durationOfCheckProvisioning = System.currentTimeMillis() - l_intervalStartTime; 
                    // From here an interrupt only shortens the wait, so the catch below does not
                    // log it.
                    checkReturned = true;   //avoid logging interrupt exception.
                    if (! l_shutdown) {
                        // Sleeps the rest of the interval: a 2000 ms check with a 300000 ms
                        // interval sleeps 298000 ms.
                        if (durationOfCheckProvisioning < l_intervalMillis) {
                            Thread.sleep(l_intervalMillis - durationOfCheckProvisioning);
                        } else if (durationOfCheckProvisioning > l_intervalMillis) { 
                            // A check that overran the interval gets no sleep; the interruptor is
                            // cancelled so the next pass reschedules it from a fresh start.
                            closeIntervalInterruptor();
                            interruptorRunning = false;
                        }
                    }
                } catch(InterruptedException e) {
                    // Logged only when the interrupt arrives before the check returned.
                    if (!checkReturned) {
                        BrokerComponent.getComponentContext().logMessage(getName() +
                          ": checkProvisioning is interrupted ", e, 3);    
                    }
                } finally {
                    // Shutdown is detected here whether the pass ended normally or by interrupt;
                    // the thread then cancels its task, closes the control object and leaves the
                    // loop.
                    if (l_shutdown) {
                        if (DEBUG) {
                            System.out.println("Stop privision check thread: " + getName());
                        }
                        closeIntervalInterruptor();
                        interruptorRunning = false;
                        closeProvisionControlObj();
                        break;
                    }
                }
            }// end while
        }//end run

        private void closeProvisionControlObj() {
            if (l_provisionControlObj != null) {
                // Clearing the field keeps close from being called twice on the same object.
                l_provisionControlObj.close();
                l_provisionControlObj = null;
            }
        }

        public void shutdownProvisionCheckThread() {
            // The flag is set before the interrupt so the woken thread sees it in its finally
            // block and exits.
            l_shutdown = true;
            interrupt();
        }
    }
}
