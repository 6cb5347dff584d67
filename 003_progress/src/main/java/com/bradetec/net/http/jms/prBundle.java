/*
 * Resource bundle of translatable messages for this package, read through prAccessor; its table
 * maps the duplicate-message warning key to text with three numbered placeholders.
 */
package com.bradetec.net.http.jms;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

  double versionNumber=1.0;
  Locale theLocale;

  @Override
  public Object[][] getContents() { return contents; }

  private static final Object[][] contents = {
	  { "HTTP4JMS_DUPLICATE_MESSAGE_ID" , new TranslatableString ( "[{2}] Warning: duplicate message discarded by HTTP-for-JMS protocol handler ({0}=\"{1}\")." , "" , 400.0 , "" , true ) } 
    
  };
}
