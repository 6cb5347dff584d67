/*
 * Builds, loads, combines and inspects WS-Policy documents in two forms: XmlBeans PolicyDocument
 * trees and Apache policy library Policy objects. Policy text is located through a WSDLContext. It
 * is either embedded in the WSDL and found by wsu:Id, or external, in which case it is found by
 * xml:base in the WSDL or fetched from its URL. The text is then parsed into one form or the
 * other. Several PolicyDocument helpers expect the normalized shape Policy/ExactlyOne/All and
 * check it with isNormalized first. XPath strings for XmlBeans selectPath are built on demand and
 * kept in one static cache shared by all callers.
 */
package com.bradetec.wsp;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.util.xml.Namespace;
import com.bradetec.ws.util.xml.SaxonSerializationUtils;
import com.bradetec.ws.util.xml.XMLUtils;
import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsdl.extensions.wsp.WSPPolicyReference;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.SequenceExtent;

import org.apache.ws.policy.Assertion;
import org.apache.ws.policy.Policy;
import org.apache.ws.policy.PrimitiveAssertion;
import org.apache.ws.policy.XorCompositeAssertion;
import org.apache.ws.policy.util.DOMPolicyReader;
import org.apache.ws.policy.util.PolicyFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyReferenceDocument;

public class WSPUtils {
	/**
	 * Security policy namespaces that getSPVersion searches for; a policy may use at most one of
	 * them.
	 */
	private static final String WSSP_2002_URI = 
			"http://schemas.xmlsoap.org/ws/2002/12/secext";
	private static final String WSSP_2005_URI = 
		"http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";

	/**
	 * Version codes returned by getSPVersion; the two known versions equal their namespace years,
	 * and SP_UNKNOWN means neither namespace occurs.
	 */
	public static final int SP_UNKNOWN = 0;
	public static final int SP_2002 = 2002;
	public static final int SP_2005 = 2005;
	
	/**
	 * Builds Policy/ExactlyOne/All with one empty All, a normalized policy holding a single
	 * alternative with no assertions; both isNormalized and isSingleton return true for it.
	 */
	public static PolicyDocument newNormalizedPolicyDocument() {
		PolicyDocument pdoc = PolicyDocument.Factory.newInstance();
		PolicyDocument.Policy policy = pdoc.addNewPolicy();
		OperatorContentType xone = 
				policy.addNewExactlyOne();
		xone.addNewAll();
		return pdoc;
	}

	/**
	 * Builds a bare Policy element with no operators; mergeContent uses it as a scratch container
	 * and collapse(PolicyDocument[]) uses it as the root.
	 */
	public static PolicyDocument newPolicyDocument() {
		PolicyDocument pdoc = PolicyDocument.Factory.newInstance();
		pdoc.addNewPolicy();
		return pdoc;
	}
	
	/**
	 * Builds Policy/ExactlyOne with no All children: normalized, but with zero alternatives, which
	 * merge fills by adding one All per combination.
	 */
	public static PolicyDocument newNullPolicyDocument() {
		PolicyDocument pdoc = PolicyDocument.Factory.newInstance();
		PolicyDocument.Policy policy = pdoc.addNewPolicy();
		policy.addNewExactlyOne();
		return pdoc;
	}

	/**
	 * Parses XML straight into the XmlBeans policy type; unlike getPolicy, it neither checks the
	 * security policy namespace version nor normalizes.
	 */
	public static PolicyDocument getPolicyDocument(String xml)  
		throws 
			ParserConfigurationException, 
			SAXException, 
			XmlException,
			IOException {
		return PolicyDocument.Factory.parse(xml);
	}
	
	/**
	 * Resolves uri against the WSDL location of wctx through getPolicySource and parses the
	 * returned text, which may hold several concatenated Policy elements or be empty.
	 */
	public static PolicyDocument getPolicyDocumentFromURL(
			WSDLContext wctx,
			String uri) 
		throws 
			ParserConfigurationException, 
			SAXException, 
			XmlException,
			IOException, 
			PolicyException {
		String policyString = getPolicySource(wctx, wctx.getWSDLUri(), uri);
		return PolicyDocument.Factory.parse(policyString);
	}
	
	/**
	 * Parses into DOM and rejects policies whose elements use the 2002 security policy namespace.
	 * It then reads the root element with the policy library and returns the normalized form. A
	 * mix of 2002 and 2005 namespaces fails earlier, inside getSPVersion.
	 */
	public static Policy getPolicy(String xml)  
		throws 
			ParserConfigurationException, 
			SAXException, 
			IOException,
			PolicyException		
	{
		Document doc = getPolicyAsDOM(xml);		
		int spVersion = getSPVersion(doc);
		if(spVersion == WSPUtils.SP_2002) {
			throw new SecurityPolicy2002Exception();
		}
		// 3 selects the DOM policy reader
		DOMPolicyReader policyReader = (DOMPolicyReader)PolicyFactory.getPolicyReader(3);
        Policy policy = policyReader.readPolicy(doc.getDocumentElement());
        // normalize the policy
        return (Policy)policy.normalize();		
	}
	
	/**
	 * Reads line by line with the platform default charset and rejoins lines with \n, so CR/LF
	 * endings become \n and a final newline is always added. An empty stream yields an empty
	 * string. The reader, and with it the stream, is closed on normal completion.
	 */
	public static String getStreamContentsAsString(InputStream in) 
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringWriter out = new StringWriter();
		String inputLine;
		while ((inputLine = reader.readLine()) != null) {
        	out.write(inputLine);
        	out.write("\n");
		}
		reader.close();
		return out.toString();
	}
	
	/**
	 * Opens the URL connection and reads it fully through getStreamContentsAsString, which closes
	 * the stream.
	 */
	public static String getURLContentsAsString(URL url) 
			throws IOException {
		return getStreamContentsAsString(url.openStream());
	}
	
	/**
	 * Relies on URL.equals, which compares protocol, host, port, file and fragment and may resolve
	 * host names; a policy URL carrying a fragment the WSDL URL lacks is therefore not treated as
	 * embedded.
	 */
	private static boolean isEmbeddedPolicyUri(
			URL wsdlUrl, 
			URL policyUrl) 
			throws MalformedURLException {
		return wsdlUrl.equals(policyUrl);
	}
	
	/**
	 * Searches the WSDL text for a wsp:Policy whose xml:base is a prefix of the policy URL without
	 * its fragment and whose wsu:Id equals that fragment. Returns null when nothing matches, so
	 * getPolicySource can fall back to fetching the URL. Any failure is wrapped in
	 * PolicyException.
	 */
	private static String getEmbeddedXmlBase(
			String doc, 
			URL policyUrl) throws PolicyException {
		try {
			String id = policyUrl.getRef();
			ArrayList nspaces = new ArrayList();
			nspaces.add(new Namespace("wsu", 
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
			nspaces.add(new Namespace("wsp", 
				"http://schemas.xmlsoap.org/ws/2004/09/policy"));
			XMLUtils util = new XMLUtils();
			util.setNamespaces(nspaces);
			String baseurl = policyUrl.toExternalForm();
			baseurl = baseurl.substring(0, baseurl.lastIndexOf('#'));
			String expr = "//wsp:Policy[starts-with(" + xpathLiteral(baseurl) + 
					", @xml:base) and @wsu:Id = " + xpathLiteral(policyUrl.getRef()) + 
					"]";
			
			SequenceExtent v = util.computeXPath(doc, expr);
			
			int xpLen = v.getLength();
			if(xpLen == 0) {
				return null;
			}
			return WSPUtils.appendNodeData(xpLen, v, id);
		} catch (Exception e) {
			throw new PolicyException(e);
		} 
	}

	/**
	 * Turns text into an XPath string literal. It uses double quotes when the text has no double
	 * quote, otherwise single quotes when it has no single quote, and otherwise a concat() that
	 * splices each double quote in as '"'. Example: a"b'c gives concat("a", '"', "b'c"). A null
	 * argument becomes the literal "null".
	 */
	private static String xpathLiteral(String text) {
		String value = String.valueOf(text);
		if(value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		if(value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		StringBuffer buf = new StringBuffer("concat(");
		int start = 0;
		int quote;
		// Each pass emits the text before the next double quote as a double-quoted piece, followed
		// by a single-quoted double quote, then moves past that quote.
		while((quote = value.indexOf('"', start)) >= 0) {
			buf.append('"').append(value.substring(start, quote)).append("\", '\"', ");
			start = quote + 1;
		}
		buf.append('"').append(value.substring(start)).append("\")");
		return buf.toString();
	}

	/**
	 * Serializes one Saxon node, with its subtree, to a string through the shared serialization
	 * helper.
	 */
	private static String serialize(NodeInfo item) {
		StringWriter sw = new StringWriter();
		SaxonSerializationUtils.serializeNodeToWriter(item, sw);
		return sw.toString();
	}

	/**
	 * Finds every wsp:Policy whose wsu:Id is the fragment of policyUrl and returns their
	 * serialized text joined together. Zero matches give an empty string rather than null.
	 */
	private static String getEmbeddedByRef(
			String doc, 
			URL policyUrl) throws PolicyException {
		try {
			String id = policyUrl.getRef();
			ArrayList nspaces = new ArrayList();
			nspaces.add(new Namespace("wsu", 
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
			nspaces.add(new Namespace("wsp", 
				"http://schemas.xmlsoap.org/ws/2004/09/policy"));
			XMLUtils util = new XMLUtils();
			util.setNamespaces(nspaces);
			String expr = "//wsp:Policy[@wsu:Id=" + xpathLiteral(id) + "]";
			SequenceExtent v = util.computeXPath(doc, expr);
			int xpLen = v.getLength();
			return appendNodeData(xpLen, v, id);
		} catch (Exception e) {
			throw new PolicyException(e);
		} 
	}

	/**
	 * Concatenates the serialized form of the first xpLen items of v, in order. An item that is
	 * not a node, such as an atomic value, aborts with a PolicyException naming the id.
	 */
	private static String appendNodeData(
			int xpLen, 
			SequenceExtent v, 
			String id) throws PolicyException {
		String result = "";
		for(int i = 0; i < xpLen; i++) {
			Item item = v.itemAt(i);
			if(!(item instanceof NodeInfo)) {
				throw new PolicyException(
						"Policy reference does not refer to a node; id=" + 
						id, null);
			}
			result += serialize((NodeInfo)item);
		}
		return result;
	}

	/**
	 * Locates policy text for policyUri resolved against baseLocation. When the resolved URL
	 * equals the WSDL URL, the policy is looked up by wsu:Id in the WSDL. Otherwise the WSDL is
	 * searched first by xml:base and Id, and only if that finds nothing is the policy URL fetched
	 * and searched by Id. wctx.getWSDLInputStream is called and read fully on each call.
	 */
	static String getPolicySource(
			WSDLContext wctx, 
			String baseLocation, 
			String policyUri) 
		throws 
			PolicyException, 
			XmlException, 
			IOException {
		try {
			URL wsdlUrl = new URL(baseLocation);
			URL policyUrl = new URL(wsdlUrl, policyUri);
			if(isEmbeddedPolicyUri(wsdlUrl, policyUrl)) {
				// the Policy is embedded in the WSDL document.
				String wsdl = 
					getStreamContentsAsString(wctx.getWSDLInputStream());
				return getEmbeddedByRef(wsdl, policyUrl);
			} else {
				// the Policy is in an external document.
				// First, look in the master WSDL.
				String wsdl = 
					getStreamContentsAsString(wctx.getWSDLInputStream());
				String policy = getEmbeddedXmlBase(wsdl, policyUrl);
				if(policy != null) {
					return policy;
				}
				
				try {
					// Fetch errors here, including unknown hosts, are IOExceptions and are
					// reported as an unresolvable external policy URL.
					String policyDoc = getURLContentsAsString(policyUrl);
					policy = getEmbeddedByRef(policyDoc, policyUrl);
					return policy;
				} catch (IOException e) {
					throw new PolicyException(
						"Unable to resolve external policy URL: ",
						e);
				}
			}
		} catch (UnknownHostException e) {
			throw new PolicyException(
				"Unable to resolve PolicyURI: " + e.getMessage(),
				e);
		} catch (Exception e) {
			throw new PolicyException(e);
		}
	}

	/**
	 * True only for a normalized policy whose single ExactlyOne holds exactly one All, the shape
	 * getSingletonAll reads.
	 */
	public static boolean isSingleton(PolicyDocument pdoc) {
		if(!isNormalized(pdoc)) {
			return false;
		}
		PolicyDocument.Policy policy = pdoc.getPolicy();
		OperatorContentType xone = policy.getExactlyOneArray(0);
		OperatorContentType [] alls = xone.getAllArray();
		if(alls.length != 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first ExactlyOne without checking the shape; if there is none, indexing the
	 * empty array throws ArrayIndexOutOfBoundsException.
	 */
	private static OperatorContentType getNormalizedExactlyOne(PolicyDocument pdoc) {
		PolicyDocument.Policy policy = pdoc.getPolicy();
		OperatorContentType [] xones = policy.getExactlyOneArray();
		return xones[0];
	}

	/**
	 * Selects the child elements of op with the given name, using the cached XPath from
	 * childElementXPath.
	 */
	public static XmlObject[] getAssertionsByQName(OperatorContentType op, QName qname) {
		String xpath = childElementXPath(qname);
		return op.selectPath(xpath);
	}
	
	/**
	 * Returns the All at index in the first ExactlyOne without a normalization check; an
	 * out-of-range index throws from XmlBeans.
	 */
	public static OperatorContentType getNormalizedAllByIndex(PolicyDocument policy, int index) {
		OperatorContentType xone = getNormalizedExactlyOne(policy);
		return xone.getAllArray(index);		
	}
	
	public static int getNormalizedAllCount(PolicyDocument policy, int index) {
		OperatorContentType xone = getNormalizedExactlyOne(policy);
		return xone.getAllArray().length; 	
	}
	
	/**
	 * Wraps the current All array in a list iterator; the array is taken at call time, so Alls
	 * added later to the same ExactlyOne are not visited.
	 */
	public static Iterator getNormalizedAllIterator(PolicyDocument policy) {
		OperatorContentType xone = getNormalizedExactlyOne(policy);
		OperatorContentType [] alls = xone.getAllArray();
		ArrayList list = new ArrayList();
		for(int i = 0; i < alls.length; i++) {
			list.add(alls[i]);
		}
		return list.iterator();
	}

	/**
	 * testing for a normalized document is an imperfect heuristic
	 * @return true if ([EXACTLYONE ALL ...])
	 */
	public static boolean isNormalized(PolicyDocument pdoc) {
		// Rejects any All, nested Policy or PolicyReference directly under Policy, and requires
		// exactly one ExactlyOne. It also rejects any ExactlyOne or PolicyReference directly under
		// that ExactlyOne. The content of each All is not inspected.
		PolicyDocument.Policy policy = pdoc.getPolicy();
		OperatorContentType [] alls = policy.getAllArray();
		if(alls.length > 0) {
			return false;
		}
		OperatorContentType [] policys = policy.getPolicyArray();
		if(policys.length > 0) {
			return false;
		}
		PolicyReferenceDocument.PolicyReference [] policyrefs = policy.getPolicyReferenceArray();
		if(policyrefs.length > 0) {
			return false;
		}
		OperatorContentType [] xones = policy.getExactlyOneArray();
		if(xones.length != 1) {
			return false;
		}
		OperatorContentType xone = xones[0];
		xones = xone.getExactlyOneArray();
		if(xones.length > 0) {
			return false;
		}
		policyrefs = xone.getPolicyReferenceArray();
		if(policyrefs.length > 0) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Appends the element children of from to the end of to. Both are copied into scratch policy
	 * documents and turned into DOM, and from's elements are imported into to's DOM. The result is
	 * parsed back and written into to with set. Text and comment nodes of from are skipped.
	 * Example: to holding B and from holding A leaves to holding B, then A.
	 */
	private static void mergeContent(OperatorContentType from, OperatorContentType to) 
		throws XmlException {
		PolicyDocument fromPolicyDocument = WSPUtils.newPolicyDocument();
		fromPolicyDocument.getPolicy().set(from); //deep copy
		Document fromDomDocument = (Document)fromPolicyDocument.newDomNode();

		PolicyDocument toPolicyDocument = WSPUtils.newPolicyDocument();
		toPolicyDocument.getPolicy().set(to);
		Document toDomDocument = (Document)toPolicyDocument.newDomNode();
		
		// getOwnerDocument returns null when called on a Document node, so the document itself
		// serves as the owner for importNode.
		Document toOwnerDocument = toDomDocument.getOwnerDocument();
		if(toOwnerDocument == null) {
			toOwnerDocument = toDomDocument;
		}
		
		NodeList fromChildNodes = fromDomDocument.getDocumentElement().getChildNodes();
		for(int i = 0; i < fromChildNodes.getLength(); i++) {
			Node fromChildNode = fromChildNodes.item(i);
			if(fromChildNode.getNodeType() == Node.ELEMENT_NODE) {
				Node fromChildNodeImported = 
					toOwnerDocument.importNode(fromChildNode, true);
				toDomDocument.getDocumentElement().appendChild(
					fromChildNodeImported);
			}
		}
		
		// Reparsing carries the DOM edits back into an XmlBeans object, whose Policy content then
		// replaces the content of to.
		PolicyDocument tempTo = PolicyDocument.Factory.parse(
				toDomDocument, new XmlOptions().setSaveNamespacesFirst());
		to.set(tempTo.getPolicy());
	}
	/**
	 * 
	 * This assumes that both left and right are normalized.
	 * 
	 */
	public static PolicyDocument merge(PolicyDocument left, PolicyDocument right) 
			throws XmlException {
		// If one side is null, the other argument itself is returned, not a copy. Otherwise the
		// result has one All per pair of alternatives, in left-major order, each holding the left
		// assertions followed by the right ones. For example, 2 left and 3 right alternatives give
		// 6 Alls. If either side has no Alls, the result has an empty ExactlyOne.
		if(left == null && right == null) {
			return null;
		} else if(right == null) {
			return left;
		} else if(left == null) {
			return right;
		} else if(!isNormalized(left)) {
			throw new IllegalArgumentException("Product-left policy not normalized");
		} else if(!isNormalized(right)) {
			throw new IllegalArgumentException("Product-right policy not normalized");
		} else {
			PolicyDocument result = newNullPolicyDocument();
			OperatorContentType resultExactlyOne = getNormalizedExactlyOne(result);
			Iterator leftIterator = getNormalizedAllIterator(left);
			while(leftIterator.hasNext()) {
				OperatorContentType leftAll = (OperatorContentType)leftIterator.next();
				// A fresh right iterator is taken for each left alternative because the inner loop
				// exhausts it.
				Iterator rightIterator = getNormalizedAllIterator(right);
				while(rightIterator.hasNext()) {
					OperatorContentType rightAll = (OperatorContentType)rightIterator.next();
					OperatorContentType resultAll = resultExactlyOne.addNewAll();
					// The left All is copied in first, so mergeContent appends the right
					// assertions after it without touching left.
					resultAll.set((OperatorContentType)leftAll.copy());
					mergeContent(rightAll, resultAll);
				}
			}
			return result;
		}
	}

	/**
	 * 
	 * This assumes that all components are normalized.
	 * 
	 */
	public static PolicyDocument merge(PolicyDocument [] components) 
		throws XmlException {
		// Folds pairwise from the left, ((c0 x c1) x c2) and so on. A one-element array returns
		// that element as is, and null elements follow the null rules of the two-argument merge.
		if(components.length == 0) {
			return null;
		}
		PolicyDocument result = components[0];
		for(int i = 1; i <= components.length - 1; i++) {
			result = merge(result, components[i]);
		}
		return result;
	}

	/**
	 * This collapses, typically down the attachment chain.
	 */
	public static void collapse(PolicyDocument from, PolicyDocument to) {
		// Adds a copy of every alternative of from as a new All in the ExactlyOne of to, so to
		// ends up with the union of both lists. For example, from with 2 Alls and to with 1 gives
		// to 3 Alls. Only to is modified.
		if(!isNormalized(from)) {
			throw new IllegalArgumentException("Collapse-from policy not normalized");
		} 
		if(!isNormalized(to)) {
			throw new IllegalArgumentException("Collapse-to policy not normalized");
		}
		OperatorContentType toExactlyOne = getNormalizedExactlyOne(to);
		Iterator fromIterator = getNormalizedAllIterator(from);
		while(fromIterator.hasNext()) {
			OperatorContentType fromAll = (OperatorContentType)fromIterator.next();
			OperatorContentType toAll = toExactlyOne.addNewAll();
		    // we expect that we want to merge an ALL into an ALL...	
			toAll.set(fromAll);
		}
	}
	
	public static PolicyDocument collapse(PolicyDocument [] components) {
		// Nests each component's Policy content as a Policy inside a single All under a new
		// Policy. The result has an All directly under Policy, so isNormalized returns false for
		// it.
		PolicyDocument resultDoc = newPolicyDocument();
		PolicyDocument.Policy resultPolicy = resultDoc.getPolicy();
		OperatorContentType all = resultPolicy.addNewAll();
		for(int i = 0; i < components.length; i++) {
			PolicyDocument.Policy compPolicy = components[i].getPolicy();
			OperatorContentType child = all.addNewPolicy();
			child.set(compPolicy);
		}
		return resultDoc;
	}
	
	/**
	 * Gets a POLICY ALTERNATIVE from the policy expression
	 */
	public static OperatorContentType getPolicyAlternative(
			PolicyDocument policy,
			int index) {
		// Checks the full normalized shape first, then returns the All at index; an out-of-range
		// index throws from XmlBeans.
		if(!isNormalized(policy)) {
			throw new IllegalArgumentException("Policy must be normalized");
		}
		return getNormalizedAllByIndex(policy, index);
	}
	
	public static PolicyDocument[] dereference(
			WSDLContext wctx, WSPPolicyReference[] refs)
			throws ParserConfigurationException, XmlException, SAXException,
			PolicyException, IOException {		
		// Dereferences each reference through wctx, keeping the order of refs; the first failure
		// propagates and no partial array is returned.
		PolicyDocument[] docs = new PolicyDocument[refs.length];
		for(int i = 0; i < refs.length; i++) {
			docs[i] = refs[i].getPolicyDocument(wctx);			
		}
		return docs;
	}
	
	/**
	 * Visits the top-level All and ExactlyOne operators of the policy and descends through
	 * normalize(OperatorContentType); top-level nested Policy elements are not visited here.
	 */
	public void normalize(PolicyDocument pdoc) {
		PolicyDocument.Policy pol = pdoc.getPolicy();
		OperatorContentType[] alls = pol.getAllArray();
		this.normalizeAlls(alls);
		OperatorContentType[] xones = pol.getExactlyOneArray();
		normalizeXones(xones);		
	}

	// recursively visits the nested operators of the content
	public void normalize(OperatorContentType content) {
		OperatorContentType[] alls = content.getAllArray();
		normalizeAlls(alls);
		OperatorContentType[] xones = content.getExactlyOneArray();
		normalizeXones(xones);
		// Nested Policy operators are visited at this level as well, unlike at the document level.
		OperatorContentType[] pols = content.getPolicyArray();
		normalizeOperatorContentTypes(pols);
	}
	
	private void normalizeAlls(OperatorContentType[] alls) {
		normalizeOperatorContentTypes(alls);
	}

	private void normalizeXones(OperatorContentType[] xones) {
		normalizeOperatorContentTypes(xones);
	}

	/**
	 * Recursion depth equals the nesting depth of operators in the document.
	 */
	private void normalizeOperatorContentTypes(OperatorContentType[] data) {
		for(int i = 0; i < data.length; i++) {
			normalize(data[i]);
		}
	}

	public static XmlObject[] getAssertions(
			OperatorContentType content, 
			QName name) {   
		return content.selectPath(childElementXPath(name));
	}

	/**
	 * Selects every child element of content in namespaceURI, whatever its local name, through the
	 * ./temp:* query.
	 */
	public static XmlObject[] getAssertions(
			OperatorContentType content, 
			String namespaceURI) {   
		return content.selectPath(childElementXPath(namespaceURI));
	}

	/**
	 * Returns the first matching child in document order, or null when there is none.
	 */
	public static XmlObject getFirstAssertion(
			OperatorContentType content, 
			QName name) {   
		XmlObject [] assertions = getAssertions(content, name);
		if(assertions != null && assertions.length > 0) {
			return assertions[0];
		}
		return null;
	}

	/**
	 * Static cache shared by every XPath builder here. It is keyed by QName, namespace URI string,
	 * QName array, or an id prefixed with embeddedPolicy-. Entries are never removed, so the cache
	 * grows with each distinct key.
	 */
	private static HashMap m_xpathCache = new HashMap();

	/**
	 * Constructs an XPATH to look for the given element.
	 * @param name The element of interest
	 * @return string representation of the XPATH.
	 */
	public static String childElementXPath(javax.xml.namespace.QName name) {
		// Builds declare namespace p='uri' ./p:local; e.g. prefix sp, URI urn:x and local name
		// Token give declare namespace sp='urn:x' ./sp:Token, which appendLocalPart stores in the
		// cache.
		String xpath = (String)m_xpathCache.get(name);
		if(xpath == null) {
			StringBuffer buf = appendNameSpaceURI(name);
			// Closes the quote that appendNameSpaceURI left open and starts the child step.
			buf.append("' ./");
			xpath = appendLocalPart(buf, name);
		}
		return xpath;
	}
	
	public static String childElementXPath(String namespaceURI) {
		String xpath = (String)m_xpathCache.get(namespaceURI);
		if(xpath == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("declare namespace temp = '");
			buf.append(namespaceURI);
			buf.append("' ./temp:*");
			xpath = buf.toString(); 			
			m_xpathCache.put(namespaceURI, xpath);
		}
		return xpath;
	}
	
	/**
	 * Declares each prefix, then unions one child step per name, so for a:X and b:Y the result
	 * ends in ./a:X | ./b:Y. The array itself is the cache key, and arrays compare by identity, so
	 * only the same array instance finds the cached string.
	 */
	public static String childElementXPath(QName [] names) {
		String xpath = (String)m_xpathCache.get(names);
		if(xpath == null) {
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < names.length; i++) {
				buf.append("declare namespace ");
				buf.append(names[i].getPrefix());
				buf.append("='");
				buf.append(names[i].getNamespaceURI());
				buf.append("' ");
			}
			for(int i = 0; i < names.length; i++) {
				if(i != 0) {
					buf.append(" | ");
				}
				buf.append(" ./");
				buf.append(names[i].getPrefix());
				buf.append(":");
				buf.append(names[i].getLocalPart());
			}
			xpath = buf.toString(); 			
			m_xpathCache.put(names, xpath);
		}
		return xpath;
	}
	
	public static String childAttributeXPath(
			javax.xml.namespace.QName name) {
		String xpath = (String)m_xpathCache.get(name);
		if(xpath == null) {
			StringBuffer buf = appendNameSpaceURI(name);
			buf.append("' ./@");
			xpath = appendLocalPart(buf, name);
		}
		return xpath;
	}

	/**
	 * Leaves the quote after the URI open; each caller appends the closing quote and the path
	 * step.
	 */
	private static StringBuffer appendNameSpaceURI(javax.xml.namespace.QName name) {
		StringBuffer buf = new StringBuffer();
		buf.append("declare namespace ");
		buf.append(name.getPrefix());
		buf.append("='");
		buf.append(name.getNamespaceURI());
		return buf;
	}

	/**
	 * Finishes the XPath with the prefixed local name and caches it under the QName.
	 */
	private static String appendLocalPart(StringBuffer buf, javax.xml.namespace.QName name) {
		buf.append(name.getPrefix());
		buf.append(":");
		buf.append(name.getLocalPart());
		String xpath = buf.toString(); 			
		m_xpathCache.put(name, xpath);
		return xpath;		
	}
	
	/**
	 * Unlike the other builders, ends the declaration with a semicolon, so several declarations
	 * can be chained before the expression.
	 */
	public static String declareNamespaceXPath(String prefix, String uri) {
		StringBuffer buf = new StringBuffer();
		buf.append("declare namespace ");
		buf.append(prefix);
		buf.append("='");
		buf.append(uri);
		buf.append("'; ");
		return buf.toString();
	}
	
	public static String qname(String prefix, String lname) {
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append(":");
		buf.append(lname);
		return buf.toString();		
	}
	
	public static String embeddedPolicyXPath(String id) {
		String cacheKey = "embeddedPolicy-" + id;
		String xpath = (String)m_xpathCache.get(cacheKey);
		if(xpath == null) {
			StringBuffer buf = new StringBuffer();
			buf.append(declareNamespaceXPath("wsp", 
					"http://schemas.xmlsoap.org/ws/2004/09/policy"));
			buf.append(declareNamespaceXPath("wsu", 
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
			buf.append("//");
			buf.append(qname("wsp", "Policy"));
			buf.append("[@").append(qname("wsu", "Id"));
			buf.append("=" + xpathLiteral(id) + "]");
			xpath = buf.toString();
			m_xpathCache.put(cacheKey, xpath);		
		}
		return xpath;
	}
	
	/**
	 * Reads the first All of the first ExactlyOne with no shape check; when either is missing, the
	 * indexed XmlBeans getter throws.
	 */
	public static OperatorContentType getSingletonAll(PolicyDocument pdoc) {
		PolicyDocument.Policy policy = pdoc.getPolicy();
		OperatorContentType xone = policy.getExactlyOneArray(0);
		return xone.getAllArray(0);
	}

	/**
	 * Collects primitive assertions, type 1, from a composite tree into paList in depth-first
	 * order, logging each step. Primitive children are added without looking into their own terms,
	 * which walkAssertions handles. The indent grows by two spaces for each level that has terms.
	 */
	private static void listPrimitiveAssertions(
			Assertion assertion, 
			java.util.List paList,
			String prepend) {	
		
		DebugObjects.getPolicyDebug().debug(
				prepend + "Assertion " + assertion + " type: " 
				+ assertion.getType());
		
		// type 1 denotes a primitive assertion
		if(assertion.getType() == 1) {
			paList.add(assertion);
		} else {
			java.util.List terms = assertion.getTerms();

			if(!terms.isEmpty()) prepend = prepend.concat("  ");
			
			for(int i = 0; i < terms.size(); i++) {
				Assertion childAssertion = 
					(Assertion)terms.get(i);
				if(childAssertion.getType() == 1) {
					DebugObjects.getPolicyDebug().debug(
							prepend + "PrimitiveAssertion " + childAssertion + 
							" name: " + ((PrimitiveAssertion)childAssertion).getName());
					paList.add(childAssertion);
				} else {
					listPrimitiveAssertions(childAssertion, paList, prepend);
				}
			}
		}
	}
	
	/**
	 * Runs only when policy debugging is on. It logs the assertion, gathers its primitive
	 * assertions, and recurses into each primitive's terms with two more spaces of indent.
	 */
	public static void walkAssertions(Assertion assertion, String prepend) {
		if( !DebugObjects.getPolicyDebug().getDebug()) {
			return;
		}
		DebugObjects.getPolicyDebug().debug(
			prepend + "Walking assertion: " + assertion + " size: "
					+ assertion.size());
		java.util.List paList = new ArrayList(); // List of all PrimitiveAssertions
		listPrimitiveAssertions(assertion, paList, new String(prepend.concat("  ")));
		for(int i = 0; i < paList.size(); i++) {
			PrimitiveAssertion primitiveAssertion = 
				(PrimitiveAssertion)paList.get(i);
			java.util.List terms = primitiveAssertion.getTerms();
			for(int j = 0; j < terms.size(); j++) { 
				walkAssertions(
						(Assertion)terms.get(j), 
						new String(prepend.concat("  ")));				
			}
		}
	}

	//
	// methods which use policy library to execute commands
	//
	public static Policy getPolicyFromURL(WSDLContext wctx, String uri)   
		throws 
			ParserConfigurationException, 
			SAXException, 
			XmlException,
			IOException, 
			PolicyException {
		// Resolves and parses like getPolicy but without the security policy version check, so
		// policies using the 2002 namespace are accepted here.
		String policyString = getPolicySource(wctx, wctx.getWSDLUri(), uri);
		Document doc = getPolicyAsDOM(policyString);
        new ByteArrayInputStream(policyString.getBytes());
		DOMPolicyReader reader =
		    (DOMPolicyReader)PolicyFactory.getPolicyReader(3);
        Policy policy = reader.readPolicy(doc.getDocumentElement());
        return (Policy)policy.normalize();		
	}

	public static int getNumberOfPolicyAlternatives(
			Policy policy) {
		// A normalized Policy has an XorCompositeAssertion as its first term, whose terms are the
		// alternatives, so the count is that term count.
		if(!policy.isNormalized())
			throw new RuntimeException("Policy is not in normalized format");
		
		XorCompositeAssertion xor = 
			(XorCompositeAssertion)policy.getTerms().get(0);
		return xor.getTerms().size();
	}

	
	public static Policy[] getPolicyAlternatives(Policy policyParam) {
		Policy policy = policyParam;
		
		// Non-normalized input is normalized into a new local value before the alternatives are
		// read.
		if(!policy.isNormalized()){
			policy = (Policy)policy.normalize();
		}
		
		XorCompositeAssertion xor = 
			(XorCompositeAssertion)policy.getTerms().get(0);
		
		List listOfPolicyAlternatives = xor.getTerms();		
		
		int numberOfAlternatives = listOfPolicyAlternatives.size();
		
		Policy[] policies = new Policy[numberOfAlternatives];
		
		for(int i = 0; i  < listOfPolicyAlternatives.size(); i++) {
			Assertion policyAlternative = 
					(Assertion)listOfPolicyAlternatives.get(i);
			// Each alternative is wrapped in its own Policy and normalized, so 3 alternatives give
			// 3 single-alternative policies in the original order.
			Policy altPolicy = new Policy();
			altPolicy.addTerm(policyAlternative);
			policies[i] = (Policy)altPolicy.normalize();			
		}
		return policies;
	}	
	
	private static Document getPolicyAsDOM(String xml)   
		throws 
			ParserConfigurationException, 
			SAXException, 
			IOException {
		
		// Namespace awareness is required because getSPVersion matches elements by namespace URI.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        // do not resolve external entities of untrusted policy documents
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = null;

		ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
        doc = db.parse(in); 

        return doc;
	}		

	/**
	 * Returns SP_2002 if any element is in the 2002 namespace, SP_2005 if any is in the 2005
	 * namespace, and SP_UNKNOWN if neither occurs or doc is null. Elements from both namespaces
	 * throw SecurityPolicyException.
	 */
	private static int getSPVersion(Document doc) 
		throws 
			SecurityPolicyException {
		
		int spVersion = SP_UNKNOWN;
        
        if(doc != null) {
        	
        	// The * local name matches every element in the namespace anywhere in the document.
        	NodeList nodeList = doc.getElementsByTagNameNS(
        			WSSP_2002_URI, "*");
        	
        	if(nodeList.getLength() > 0) {
        		spVersion = SP_2002;
        		// check the namespace of the elements in this node list
        		checkPolicyNamespace(nodeList);
        	}
        	
        	nodeList = doc.getElementsByTagNameNS(WSSP_2005_URI, "*");
        	
        	if(nodeList.getLength() > 0) {
        		if(spVersion != SP_UNKNOWN) {
	        		// we have both an older 2002 SP namespace and also
	        		// a new 2005 namespace. This is prohibited.	        		
        			throw new SecurityPolicyException(
        				"Incompatible namespaces used in policy: " +
        				WSSP_2002_URI + " and " + WSSP_2005_URI);
        		} else {
        			spVersion = SP_2005;
        			checkPolicyNamespace(nodeList);
        		}
        	}        	
        }
		return spVersion;
	}

	/**
	 * Only logs, when policy debugging is on, the local name of each node in the list.
	 */
	private static void checkPolicyNamespace(NodeList nodeList) {
		if(DebugObjects.getPolicyDebug().getDebug()) {
			DebugObjects.getPolicyDebug().debug("Policy contains the following " +
					"elements that use the namespace " + WSSP_2002_URI);
			for(int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				DebugObjects.getPolicyDebug().debug(node.getLocalName());
			}
		}
	}
}
