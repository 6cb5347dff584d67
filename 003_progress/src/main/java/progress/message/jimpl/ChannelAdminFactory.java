package progress.message.jimpl;

import progress.message.jclient.Channel;

/**
 * Creates the ChannelAdmin of the separately installed channel support,
 * which is loaded by class name; without it the class is not found and the
 * callers report that channel support is missing.
 */
public final class ChannelAdminFactory
{
    /**
     * The class is found by this name at run time, so renaming or moving it makes both create
     * methods throw ClassNotFoundException.
     */
    static final String CHANNEL_ADMIN_CLASS = "progress.message.jimpl.channel.ChannelAdminImpl";

    /**
     * Keeps no state; each create call looks the class up again through Class.forName.
     */
    private static final ChannelAdminFactory s_factory = new ChannelAdminFactory();

    private ChannelAdminFactory() {
    }

    public static ChannelAdminFactory getChannelAdminFactory() {
        return s_factory;
    }

    public ChannelAdmin createChannelAdmin()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Needs a public no-argument constructor; otherwise newInstance throws
        // InstantiationException or IllegalAccessException.
        return (ChannelAdmin)loadClass().newInstance();
    }

    /**
     * Creates a ChannelAdmin for an existing channel.
     */
    public ChannelAdmin createChannelAdmin(Channel channel)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class c = loadClass();
        try {
            return (ChannelAdmin)c.getConstructor(new Class[] { Channel.class })
                                   .newInstance(new Object[] { channel });
        } catch (NoSuchMethodException e) {
            // Constructor problems become InstantiationException so callers handle one type. Only
            // the text of the underlying exception is kept, not the exception itself.
            throw new InstantiationException(e.toString());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new InstantiationException(String.valueOf(e.getTargetException()));
        }
    }

    private static Class loadClass() throws ClassNotFoundException {
        return Class.forName(CHANNEL_ADMIN_CLASS);
    }
}
