/*
 * Collects the SOAPBodyElement children of a SOAP body into an array in document order, skipping
 * any other child node, so callers can index body entries by position.
 */
package com.bradetec.wsdl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;

public class SOAPUtils
{
	static SOAPBodyElement[] getSOAPBodyElements(SOAPBody body){
		Iterator bodyElements = body.getChildElements();
		ArrayList list = new ArrayList ();
		while (bodyElements.hasNext()){
			Object next = bodyElements.next();
			if (next instanceof SOAPBodyElement){
				list.add(next);
			}
		}
		SOAPBodyElement [] elems = new SOAPBodyElement[list.size()];
		list.toArray(elems);
		return elems;
	}
}
