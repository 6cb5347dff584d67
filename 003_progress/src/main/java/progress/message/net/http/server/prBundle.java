/*
 * Resource table that maps message keys for HTTP sub-protocol factory errors to translatable
 * templates, served through prAccessor.
 */
package progress.message.net.http.server;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
  double versionNumber = 1.0;
  Locale theLocale;

  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy.
    return contents;
  }

  /**
   * Each entry pairs a key with a TranslatableString; in these templates {0} stands for the class
   * or protocol named in the error.
   */
  private static final Object contents[][] = {
    {
      "HTTP_X_FACTORY_CLASS_NOT_FOUND", new TranslatableString("[{1}] Unable " +
      "to locate class: [{0}].", "HttpConnectionHandler", 80D, "", true)
    },
    {
      "HTTP_X_FACTORY_CLASS_NOT_SPECIFIED", new TranslatableString(
      "[{1}] No factory specified for protocol: [{0}].  Please check" +
      " configuration file.", "HttpConnectionHandler", 100D, "", true)
    },
    {
      "HTTP_X_FACTORY_CLASS_NO_SUCH_METHOD", new TranslatableString(
      "[{1}] Proper constructor not specified for protocol: [{0}].  " +
      "Please ensure handler's constructor is correct.",
      "HttpConnectionHandler", 100D, "", true)
    }
  };
}
