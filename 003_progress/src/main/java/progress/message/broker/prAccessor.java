package progress.message.broker;

import java.text.MessageFormat;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * accessor for PRBundle
 */
public class 
prAccessor 
{
	/**
	 * The bundle is loaded on first use of getString or format, not when prAccessor itself is
	 * loaded.
	 */
	private static class ProgressResourcesHolder {
		private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource("progress.message.broker.prBundle"); //$NON-NLS-1$
	}

	/**
	 * get the resource with a key
     */
	public final static String getString( String key )
	{
		return PRAccessorUtil.getString(key,ProgressResourcesHolder.PRO_RES_BUNDLE );
	}
        
        /**
          * pass objects to be formatted into the message's text
          */
          public final static String format( String key, Object ... args) {
               // The resource text is a MessageFormat pattern, and args fill its numbered
               // placeholders.
               return MessageFormat.format(getString(key), args);
          }
	
	
}
