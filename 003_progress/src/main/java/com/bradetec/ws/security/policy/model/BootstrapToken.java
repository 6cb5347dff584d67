/*
 * Empty Binding subclass that gives bootstrap policy content its own type.
 */
package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Binding;

public class BootstrapToken extends Binding {

}
