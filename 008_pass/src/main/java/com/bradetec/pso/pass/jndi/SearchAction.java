package com.bradetec.pso.pass.jndi;

import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Callback invoked for each result of a search,
 * collecting into the given state list.
 */
public interface SearchAction {
	
	/**
	 * Called once per search result; the implementation adds whatever it collects to the state
	 * list.
	 */
	void action(ArrayList _state, SearchResult _result) throws NamingException;

}
