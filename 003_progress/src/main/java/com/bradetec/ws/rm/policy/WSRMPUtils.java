/*
 * Turns WS-RM policy assertions into RMPolicy objects from three input forms: a generic XmlObject
 * read by child element names, a typed XMLBeans RMAssertion, or an Apache Policy run through an
 * RMPolicyProcessor. Each converter starts from a default RMPolicy and overwrites only the values
 * it finds. For the generic form, private helpers pick the first matching child element and parse
 * its Milliseconds attribute as a long. getRMAssertion and getRMAssertions locate the assertion
 * elements that the converters then read.
 */
package com.bradetec.ws.rm.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.wsp.WSPUtils;

import org.apache.ws.policy.Policy;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.x2004.x09.policy.OperatorContentType;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;
import org.xmlsoap.schemas.ws.x2005.x02.rm.policy.RMAssertionDocument;

public class WSRMPUtils {
	
	/**
	 * Returns null unless WSPUtils.isSingleton accepts the document; only then is the single All
	 * operator searched for the first RM policy assertion.
	 */
	static public XmlObject getRMAssertion(PolicyDocument pdoc){
		XmlObject rma=null;	
		
		if (WSPUtils.isSingleton(pdoc)){
			OperatorContentType all=WSPUtils.getSingletonAll(pdoc);
			rma=WSPUtils.getFirstAssertion(all,WSRMPConstants.QN_RM_POLICY);
		}
		return rma;
	}
	
	static public XmlObject[] getRMAssertions(OperatorContentType content){
		XmlObject[] assertions=null;
		// Selects every child element with the RM policy name through an XPath string built by
		// WSPUtils.
		assertions=content.selectPath(WSPUtils.childElementXPath(WSRMPConstants.QN_RM_POLICY));
		return assertions;
	}
	
	/**
	 * A null input yields a fresh default policy, and absent children or attributes leave defaults
	 * untouched. Unlike the typed overload, this one never sets RMPolicyRequired.
	 */
	static public RMPolicy convertRMPolicy(XmlObject rma) {
		RMPolicy rmpol=new RMPolicy();
		if (rma==null) return rmpol;
		
		XmlObject ai= getAcknowledgementInterval(rma);
		// Checking for the attribute first avoids parsing an absent value, but non-numeric text
		// still makes Long.parseLong throw NumberFormatException.
		if (ai!=null && ai.selectAttribute("", "Milliseconds")!=null) {
			rmpol.setAcknowledgementInterval(getMillisecondsAttrValue(ai));
		}
		XmlObject bri= getBaseRetransmissionInterval(rma);
		if (bri!=null && bri.selectAttribute("", "Milliseconds")!=null) {
			rmpol.setBaseRetransmissionInterval(getMillisecondsAttrValue(bri));
		}
		rmpol.setExponentialBackoff(getExponentialBackoff(rma));
		
		XmlObject it= getInactivityTimeout(rma);
		if (it!=null && it.selectAttribute("", "Milliseconds")!=null) {
			rmpol.setInactivityTimeout(getMillisecondsAttrValue(it));
		}
		
		return rmpol;
	}
	
	/**
	 * Any non-null assertion marks the policy required, and ExponentialBackoff becomes true by the
	 * element's presence alone, whatever its content.
	 */
	static public RMPolicy convertRMPolicy(RMAssertionDocument.RMAssertion rma) {
		RMPolicy rmpol=new RMPolicy();
		if (rma==null) return rmpol;
		
		rmpol.setRMPolicyRequired(true);
		RMAssertionDocument.RMAssertion.AcknowledgementInterval ai= rma.getAcknowledgementInterval();
		if (ai!=null && ai.getMilliseconds()!=null) {
			rmpol.setAcknowledgementInterval(ai.getMilliseconds().longValue());
		}
		RMAssertionDocument.RMAssertion.BaseRetransmissionInterval bri= rma.getBaseRetransmissionInterval();
		if (bri!=null && bri.getMilliseconds()!=null) {
			rmpol.setBaseRetransmissionInterval(bri.getMilliseconds().longValue());
		}
		RMAssertionDocument.RMAssertion.ExponentialBackoff eb=rma.getExponentialBackoff();
		if (eb!=null) {
			rmpol.setExponentialBackoff(true);
		}
		RMAssertionDocument.RMAssertion.InactivityTimeout it= rma.getInactivityTimeout();
		if (it!=null && it.getMilliseconds()!=null) {
			rmpol.setInactivityTimeout(it.getMilliseconds().longValue());
		}
		
		return rmpol;
	}
	
	/**
	 * If setup or processPolicy returns false, the default RMPolicy created above is returned;
	 * otherwise the policy built in the processor's context replaces it.
	 */
	static public RMPolicy convertRMPolicy(Policy rma) {
		RMPolicy rmpol=new RMPolicy();
		if (rma==null) return rmpol;
		
		RMPolicyProcessor processor=new RMPolicyProcessor();
		if (processor.setup()){
			if (processor.processPolicy(rma)){
				rmpol = processor.rmProcessorContext.readCurrentRMPolicy();
				if (rmpol.isRMPolicyRequired()) {
					DebugObjects.getPolicyDebug().debug ("Policy present and required: " + rmpol.toString());
				}
			}
		}
		
		return rmpol;
	}
	
	static private String getTextContent(XmlObject xobj){
		XmlCursor c=xobj.newCursor();
		//todo check when there might be no child element.
		c.toFirstChild();
		String text=c.getTextValue();
		// Disposing the cursor after reading lets XMLBeans release the resources it holds.
		c.dispose();
		return text;
	}
	
	
	static private long getAttributeLongValue(XmlObject attr){
		String textValue=getTextContent(attr);
		return Long.parseLong(textValue);
	}
	
	
	static private long getMillisecondsAttrValue(XmlObject xobj) {
		XmlObject attrObj= xobj.selectAttribute("", "Milliseconds");
		return getAttributeLongValue(attrObj);
	}
	
	
	static private XmlObject getAcknowledgementInterval(XmlObject xobj){
		XmlObject[] aiObjs=xobj.selectChildren(WSRMPConstants.QN_ACK_INTERVAL);
		return retrieveObject(aiObjs);
	}
	
	static private XmlObject getBaseRetransmissionInterval(XmlObject xobj){
		XmlObject[] briObjs=xobj.selectChildren(WSRMPConstants.QN_BASE_RTX_INTERVAL);
		return retrieveObject(briObjs);	
	}
	
	// ExponentialBackoff is a flag: true if the element is present.
	static private boolean getExponentialBackoff(XmlObject rma){
		XmlObject[] ebObjs=rma.selectChildren(WSRMPConstants.QN_EXP_BACKOFF);
		if (ebObjs.length>0) return true;
		return false;
	}
	
	static private XmlObject getInactivityTimeout(XmlObject xobj){
		XmlObject[] itObjs=xobj.selectChildren(WSRMPConstants.QN_INACTIVITY_TIMEOUT);
		return retrieveObject(itObjs);
	}
	
	/**
	 * When several children match, only the first counts; for example, two AcknowledgementInterval
	 * elements yield the first one, and a null or empty array yields null.
	 */
	static private XmlObject retrieveObject(XmlObject[] itObjs){
		if (itObjs!=null && itObjs.length>0){
			return itObjs[0];
		} 
		return null;	
	}
}
