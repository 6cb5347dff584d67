/*
 * Message table for this package. Each key maps to a TranslatableString whose text carries {0} and
 * {1} placeholders, and getContents hands the table to ProgressResources.
 */
package progress.message.net.http.server.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
  double versionNumber = 1.0;
  Locale theLocale;
  @Override
  public Object[][] getContents() { return contents; }
  /**
   * The two keys cover a factory class that cannot be found and a protocol with no factory
   * configured. In both, {0} holds the class or protocol name.
   */
  private static final Object[][] contents =
  {
  { "HTTP_X_FACTORY_CLASS_NOT_FOUND",new TranslatableString("[{1}] Unable to locate class: [{0}].", "HttpConnectionHandler", 80.0, "", true)},
  { "HTTP_X_FACTORY_CLASS_NOT_SPECIFIED",new TranslatableString("[{1}] No factory specified for protocol: [{0}].  Please check configuration file.", "HttpConnectionHandler", 100.0, "", true)},
  };
}
