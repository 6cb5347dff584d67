/*
 * Converts ACL action values between their config form, such as "SEND_ACL", and their display
 * label, such as "Send", for a model-objects view binding. A single static table holds both
 * directions. As a result, viewValueToModel, modelValueToView and convertValue all do the same
 * lookup and accept whichever form they are given.
 */
package com.bradetec.mq.gui.config.policy;

import java.util.Hashtable;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

public class ACLActionConverter implements ViewValueConverter {

	/**
	 * Keyed by both forms: the five config names map to labels and the five labels map back. So
	 * "Route" gives "ROUTING_USER_ACL", and "ROUTING_USER_ACL" gives "Route".
	 */
	static Hashtable<String, String> valueConversion;
	static {
		valueConversion = new Hashtable<String, String>(10);
		valueConversion.put("SEND_ACL", "Send");
		valueConversion.put("RECEIVE_ACL", "Receive");
		valueConversion.put("PUBLISH_ACL", "Publish");
		valueConversion.put("SUBSCRIBE_ACL", "Subscribe");
		valueConversion.put("ROUTING_USER_ACL", "Route");

		valueConversion.put("Send", "SEND_ACL");
		valueConversion.put("Receive", "RECEIVE_ACL");
		valueConversion.put("Publish", "PUBLISH_ACL");
		valueConversion.put("Subscribe", "SUBSCRIBE_ACL");
		valueConversion.put("Route", "ROUTING_USER_ACL");
	}

	static String convertValue(String  configVal) {
		return (String) valueConversion.get(configVal);
	}
	
	/**
	 * Non-string values, null included, raise ViewValueConversionException. A string missing from
	 * the table yields null instead of an error.
	 */
	public Object viewValueToModel(Object value) throws ViewValueConversionException {
		if (value instanceof String) {
			return valueConversion.get(value);
		}
		throw new ViewValueConversionException("Incorrect type for view value, expected string, got " + value);
	}

	public Object modelValueToView(Object value) throws ViewValueConversionException {
		if (value instanceof String) {
			return valueConversion.get(value);
		}
		throw new ViewValueConversionException("Incorrect type for view value, expected string, got " + value);
	}

	public String[] getViewStringValues() {
		return null;
	}

	public boolean isViewValueToModelSupported() {
		return true;
	}
	public Class getModelClass() {
		// The String class is looked up once and cached in stringClass, which getViewClass shares.
		return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
	}

	public Class getViewClass() {
		return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
	}
	
	static Class classForName(String name) {
	    try {
	        return Class.forName(name);
	    } catch(ClassNotFoundException e) {
	        // A class that cannot be found is rethrown as NoClassDefFoundError, with the original
	        // exception as its cause.
	        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	    }
	}
	
    static Class stringClass;
}
