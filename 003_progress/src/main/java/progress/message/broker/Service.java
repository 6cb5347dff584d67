/*
 * A broker service with a lifecycle of shutdown, initialized, started and stopped, driven by
 * command messages whose subjects are built from the class name, instance and host. register must
 * run first: it opens the session, binds one handler per command and then runs init and start.
 * Every state change goes through set_state, which publishes the new state on the shared ANNOUNCE
 * subject. Subclasses hook in by overriding serviceInit, serviceStart, serviceStop and
 * serviceDestroy, which the base_ methods call only on a real transition.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

public class Service
{
    public static final String COMMAND = "$ISYS.service.command";
    public static final String ANNOUNCE = "$ISYS.service.announce";

    // Activation States
    public static final byte STATE_INITIALIZED = 0;
    public static final byte STATE_STARTED = 1;
    public static final byte STATE_STOPPED = 2;
    public static final byte STATE_SHUTDOWN = 3;
    public static final byte STATE_EXIT = 4;

    private Session session;
    private Connection connect;
    /**
     * Starts at STATE_SHUTDOWN, the only state from which base_init does work, so a new object
     * must pass through init before it can start.
     */
    private byte state = STATE_SHUTDOWN;
    /**
     * Empty until setEditor gives a non-null value; the info command replies with it.
     */
    private String configClassName = "";

    private String instance;
    private String className;
    private String hostname = "<unknown>";

    public Service(String instance)
    {
        this(instance, null);
    }

    public Service(String instance, String classNameParam)
    {
        // Dots become slashes so that class name, instance and host each stay one segment of the
        // dot-separated command subject; instance "a.b" becomes "a/b".
        String className = classNameParam;
        if (className == null)
            className = this.getClass().getName();
        if (instance == null)
            instance = "";

        this.instance = instance.replace('.', '/');
        this.className = className.replace('.', '/');
        try
        {
            // The host name is followed by ':' and the broker port; if the local host cannot be
            // resolved, the hostname is plain "localhost" with no port.
            hostname = InetAddress.getLocalHost().getHostName().replace('.', '/') + ':' + Config.PORT;
        }
        catch (UnknownHostException e) { hostname = "localhost"; }
    }

    /**
     Use the info command to retrieve this editor.
    */
    public void setEditor(String configClassName)
    {
        if (configClassName != null)
            this.configClassName = configClassName;
    }

    /**
     * announce_state publishes nothing while session is null, so state changes before this call
     * are never broadcast. The class handler is bound first, then the command handlers, and only
     * then do base_init and base_start run and announce.
     */
    public void register(Connection connection) throws EGeneralException
    {
        this.connect = connection;
        this.session = new Session(connection);

        // Register the class handler.
        String jSubject = this.getCommandSubject2("java");
        // Unlike the command handlers added through registerHandler, a failure here is not caught
        // and leaves register with an EGeneralException before any state change.
        ProgressJMSClassHandler jHandler = new ProgressJMSClassHandler(jSubject);
        this.connect.addMessageHandler(jHandler);
        this.session.subscribe(jSubject);

        registerHandler(new InitHandler(), this.getCommandSubject2("init"));
        registerHandler(new StartHandler(), this.getCommandSubject2("start"));
        registerHandler(new StopHandler(), this.getCommandSubject2("stop"));
        registerHandler(new ShutdownHandler(), this.getCommandSubject2("shutdown"));
        registerHandler(new RestartHandler(), this.getCommandSubject2("restart"));
        registerHandler(new ExitHandler(), this.getCommandSubject2("exit"));
        registerHandler(new InfoHandler(), this.getCommandSubject2("info"));
        // This one listens on the shared ANNOUNCE subject rather than a per-service command
        // subject, so it answers state requests sent to every service.
        registerHandler(new AnnounceHandler(), Service.ANNOUNCE);

        this.base_init();
        this.base_start();
    }

    protected Session getSession()
    {
        return session;
    }

    protected void serviceInit()
    {
        // Creating objects and bindings should be done here.
    }

    protected void serviceStart()
    {
        // Run threads, timers, and other tasks here.
    }

    protected void serviceStop()
    {
        // Stop threads, timers, and other tasks here.
    }

    protected void serviceDestroy()
    {
        // Free objects and bindings created in serviceInit().
    }

    protected void setConfigPath(String ConfigFilePath)
    {
        // nothing to do here
    }

    protected void serviceRestart()
    {
        // From STOPPED, base_shutdown runs serviceDestroy; from INITIALIZED, base_stop does
        // nothing and base_shutdown starts and stops before destroying. Either way init and start
        // then run again, each announcing its state.
        base_stop();
        base_shutdown();
        base_init();
        base_start();
    }

    protected void serviceAbort()
    {
        // The exit command throws this Error out of the message handler unless a subclass
        // overrides serviceAbort.
        throw new Error("Unsupported usage");
    }

    void base_init()
    {
        // Init commands in any other state are ignored, so a repeated init does not rerun
        // serviceInit.
        if (this.state != STATE_SHUTDOWN)
            return;
        this.serviceInit();
        set_state(STATE_INITIALIZED);
    }

    void base_start()
    {
        if (this.state == STATE_STARTED)
            return;
        // From SHUTDOWN it initializes first; from STOPPED it restarts without another
        // serviceInit.
        if (this.state == STATE_SHUTDOWN)
            base_init();
        this.serviceStart();
        set_state(STATE_STARTED);
    }

    void base_stop()
    {
        if (this.state != STATE_STARTED)
            return;
        this.serviceStop();
        set_state(STATE_STOPPED);
    }

    /**
     * Shutdown walks the state forward to STOPPED before destroying: from INITIALIZED it starts
     * and then stops, so serviceStart and serviceStop both run before serviceDestroy. In SHUTDOWN
     * state the checks fall through and nothing happens.
     */
    void base_shutdown()
    {
        if (this.state == STATE_INITIALIZED)
            base_start();
        if (this.state == STATE_STARTED)
            base_stop();
        if (this.state != STATE_STOPPED)
            return;
        this.serviceDestroy();
        set_state(STATE_SHUTDOWN);
    }

    protected void set_state(byte new_state)
    {
        // The state is stored before the broadcast, so a failed announce still leaves the new
        // state in place.
        this.state = new_state;
        announce_state();
    }

    void announce_state()
    {
        // Broadcast state of service
        try
        {
            // Layout: class name, instance and hostname as UTF strings, then the state byte;
            // AnnounceHandler replies with the same layout.
            Message msg = new Message(Service.ANNOUNCE);

            msg.writeUTF(className);
            msg.writeUTF(instance);
            msg.writeUTF(hostname);
            msg.writeByte(state);

            // On Shutdown, we may have a null session, because init/start didn't happen
            // Also, we sometimes get an exception on shutdown because the InPort 
            // has been closed.
            if (session != null)
            {
                try 
                {
                    session.publish(msg);
                }
                catch( ENetworkFailure enf )
                {
                    // ignore broker going down
                    if ( !Broker.isInShutdown() )
                    {
                        // A network failure outside broker shutdown propagates out of set_state to
                        // whoever caused the transition.
                        throw enf;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Only a failure building or writing the message lands here; it is logged as a warning
            // and not rethrown.
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
    }

    public static String getCommandSubject(String className, String instance, String hostname, String operation)
    {
        // For example className "pkg/Svc", instance "inst", hostname "host:1" and operation "stop"
        // give "$ISYS.service.command.pkg/Svc.inst.host:1.stop".
        return COMMAND + '.' + className + '.' + instance + '.' + hostname + '.' + operation;
    }

    public String getCommandSubject2(String operation)
    {
        return getCommandSubject(className, instance, hostname, operation);
    }

    private class InitHandler extends MessageHandler implements IMessageHandler
    {
        InitHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            // Each command handler calls one lifecycle method of the enclosing service and ignores
            // the message content.
            base_init();
        }
    }

    private class StartHandler extends MessageHandler implements IMessageHandler
    {
        StartHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            base_start();
        }
    }

    private class StopHandler extends MessageHandler implements IMessageHandler
    {
        StopHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            base_stop();
        }
    }

    private class ShutdownHandler extends MessageHandler implements IMessageHandler
    {
        ShutdownHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            base_shutdown();
        }
    }

    private class RestartHandler extends MessageHandler implements IMessageHandler
    {
        RestartHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            serviceRestart();
        }
    }

    private class ExitHandler extends MessageHandler implements IMessageHandler
    {
        ExitHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            serviceAbort();
        }
    }

    private class InfoHandler extends MessageHandler implements IMessageHandler
    {
        InfoHandler()
        {
            super(null);
        }

        public void handleMessage(Session session, Envelope envelope)
        {
            try
            {
				// The reply holds only the config class name; if writing or replying fails the
				// error is swallowed and the requester gets no reply.
				Message reply = new Message();
                reply.writeUTF(Service.this.configClassName);
				session.reply(reply,envelope);
            }
            catch (IOException e) {}
        }
    }

    private void registerHandler(MessageHandler handler, String subjectName)
    {
        // Binds the handler to its subject, adds it to the connection and subscribes; a failure is
        // logged and register goes on, so the service can run with that command unsubscribed.
        try
        {
            handler.replaceHandler(handler);
            handler.bind(subjectName);
            connect.addMessageHandler(handler);
            session.subscribe(subjectName);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
    }

    private class AnnounceHandler extends MessageHandler implements IMessageHandler
    {
        AnnounceHandler()
        {
            super(null);
        }

        // this is sent as a request/reply.
        public void handleMessage(Session session, Envelope envelope)
        {
            try
            {
                // Only requests are answered; plain publishes on ANNOUNCE, including this
                // service's own announcements, are ignored.
                if (envelope.isRequest())
                {
                    Message reply = new Message();
                    reply.writeUTF(Service.this.className);
                    reply.writeUTF(Service.this.instance);
                    reply.writeUTF(Service.this.hostname);
                    reply.writeByte(Service.this.state);
                    session.reply(reply, envelope);
                }
            }
            catch (IOException e) {}
        }
    }
}
