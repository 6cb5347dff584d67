/*
 * Mutable holder that pairs a namespace prefix with its URI and an optional schema location URL.
 */
package com.bradetec.ws.util.xml;

import java.net.URL;

public class Namespace {

	public Namespace() {
		super();
	}
	
	/**
	 * Fills prefix and URI only, so the schema location stays null until it is set.
	 */
	public Namespace(String prefix, String uri) {
		m_prefix = prefix;
		m_namespaceUri = uri;
	}

	public String getPrefix() {
		return m_prefix;
	}

	public void setPrefix(String prefix) {
		m_prefix = prefix;
	}

	public String getNamespaceUri() {
		return m_namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		m_namespaceUri = namespaceUri;
	}

	public URL getSchemaLocation() {
		return m_schemaLocation;
	}

	public void setSchemaLocation(URL schemaLocation) {
		m_schemaLocation = schemaLocation;
	}

    private String m_prefix;
    private String m_namespaceUri;
    private URL m_schemaLocation;
}
