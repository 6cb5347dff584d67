package progress.message.net.http.client.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
  double versionNumber = 1.0;
  Locale theLocale;
  @Override
  public Object[][] getContents() { return contents; }
  private static final Object[][] contents =
  {
  { "STR003",new TranslatableString("HTTP tunnel stream is closed.", "HttpConnectionSocket", 40.0, "", true)},
  };
}
