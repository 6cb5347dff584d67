package progress.message.broker;

/**
 * Utility properties for routing commands
 */
public abstract class RoutingUtil {
	// required 'command' entry in the command message
	public static final String SETROUTING = ".setStaticRouting";
	public static final String	DELROUTING = ".delStaticRouting";
	public static final String	GETROUTINGS = ".getStaticRouting";

	public static final String	DELDYNROUTES = ".delDynamicRoutes";
	public static final String	GETDYNROUTES = ".getDynamicRoutes";
}
