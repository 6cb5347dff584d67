/*
 * Provides the text table that prAccessor looks up for the error messages of EvsTCPNetworkLink.
 * Each row maps a lookup key to a TranslatableString that carries the same text and the component
 * name EvsTcpNetworkLink, and getContents hands the whole table to the resource base class.
 */
package com.bradetec.blackbird.evs.nio.nwlink.tcp;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * prAccessor requests this bundle by its fully qualified class name, so renaming or moving the
 * class breaks every message lookup.
 */
class prBundle extends ProgressResources 
{
    /**
     * version number of the <code>contents</code> table.
     */
    double versionNumber = 1.0;
    Locale theLocale;
    
    /**
     * A public no-argument constructor lets the bundle be created from its class name alone.
     */
    public prBundle() {}
    
    /**
     * returns the table of the translatable text.
     */
    public Object[][] getContents() {return contents;}
    
    /**
     * Each key must match a string passed to prAccessor.getString in EvsTCPNetworkLink exactly,
     * including case, as in "Invalid link type". The 13 rows cover every key used there, and each
     * key appears only once.
     */
    private static final Object[][] contents = 
    {
                 
  		{"server channel create", new TranslatableString("server channel create", "EvsTcpNetworkLink",  100, "",true)},                                           
 		{"server channel bind", new TranslatableString("server channel bind", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"server channel blocking mode change", new TranslatableString("server channel blocking mode change", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"server channel socket properties set", new TranslatableString("server channel socket properties set", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"client channel create", new TranslatableString("client channel create", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"channel blocking mode change", new TranslatableString("channel blocking mode change", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"channel socket properties set", new TranslatableString("channel socket properties set", "EvsTcpNetworkLink", 100, "",true)},                                           
  		{"Invalid link type", new TranslatableString("Invalid link type", "EvsTcpNetworkLink", 100, "",true)},                                           
  		{"connect", new TranslatableString("connect", "EvsTcpNetworkLink", 100, "",true)},                                           
  		{"accept", new TranslatableString("accept", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"read", new TranslatableString("read", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"write", new TranslatableString("write", "EvsTcpNetworkLink",  100, "",true)},                                           
  		{"close", new TranslatableString("close", "EvsTcpNetworkLink",  100, "",true)}
    };
}
