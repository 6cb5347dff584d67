/*
 * Holds a Vector of broker names and a Vector of connect strings passed in together, and the
 * getters return those same Vector objects without copying them.
 */
package progress.message.broker;

import java.util.Vector;

public class BCSContainer
{ 
	private Vector broker_name_vector;
	private Vector connect_string_vector;
	
	public BCSContainer(Vector broker_names, Vector connect_strings)
	{ 
		broker_name_vector = broker_names;
		connect_string_vector = connect_strings;
	} 
	public Vector getBrokerVector()
	{ 
		return broker_name_vector;
	} 
	public Vector getConnectVector()
	{ 
		return connect_string_vector;
	} 
}
