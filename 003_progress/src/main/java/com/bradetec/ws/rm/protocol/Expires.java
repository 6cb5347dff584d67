package com.bradetec.ws.rm.protocol;

import java.util.Calendar;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.types.Duration;

/*
 * All time units in Expires is in milliseconds(ms).
 * The default time is MAX_LONG, which is 9223372036854775807.
 *
 */
public class Expires implements IElement
{
	
	private Constants RMConstants;
	/**
	 * Long.MAX_VALUE means "never expires"; 0 is also read back as never expiring by getExpires.
	 */
	private long expires = Long.MAX_VALUE;
	private MessageElement expiresElement;

	/** Creates a new instance of Expires */
	public Expires(MessageElement e)
	{
        expiresElement = e;
		
	    boolean doesNotExpire = false;
		long timeInMS = 0;
		// Expects the element text to be an xsd:duration string such as "PT1H".
		Duration myDur = new Duration((String) e.getValue());
		int year = myDur.getYears(); 
		int month = myDur.getMonths();
		int day = myDur.getDays();
		int hour = myDur.getHours();
		int minute = myDur.getMinutes();
		double second = myDur.getSeconds();
		// An all-zero duration such as "PT0S" means no expiry.
		if (year != 0 //get the year
				|| month != 0 //get the month
            	|| day != 0 //get the day
            	|| hour != 0 //get the hour
            	|| minute != 0 //get the minute
            	|| second != 0.0 //get the second
            )
		{
			// A negative duration maps to 0, which getExpires then reports as Long.MAX_VALUE.
			if( myDur.isNegative() ) 
		    {
		    	timeInMS  = 0; // Too late, the session is expired already.
		    }
			else
			{
				Calendar calendar = Calendar.getInstance();
				// Adding units to the current date yields calendar-aware lengths, so "P1M" gives
				// the length of the coming month in ms.
				long previousTimeInMS = calendar.getTime().getTime(); 
				if( year != 0 ) calendar.add(Calendar.YEAR,year);	    
				if( month != 0 ) calendar.add(Calendar.MONTH,month);	    
				if( day != 0 ) calendar.add(Calendar.DATE,day);
				if( hour != 0 ) calendar.add(Calendar.HOUR,hour);	     
				if( minute != 0 ) calendar.add(Calendar.MINUTE,minute);	     
				if( second != 0.0 ) 
				    calendar.add(Calendar.SECOND,new Double(second).intValue());
	        
            	timeInMS = calendar.getTime().getTime() - previousTimeInMS;
			}
		}
		else
		{
		    doesNotExpire = true;
		}
		
		
		
		
		if( doesNotExpire )
		{
			expires = Long.MAX_VALUE;
		}
		else
		{
			expires = timeInMS;//mill seconds;
		}
	}
	
	public Expires(Constants constants)
	{
		RMConstants = constants;
		expires = Long.MAX_VALUE;
		expiresElement = new MessageElement(RMConstants.getNSURI(), "Expires");
	}
	
	/**
	 * With no constants given, the element is in the 2005/02 namespace, the default
	 * wherever the version is not known.
	 */
	public Expires(long nr)
	{
		RMConstants = Constants.FEB2005_CONSTANTS;
	    expires = Long.MAX_VALUE;
		expiresElement = new MessageElement(RMConstants.getNSURI(), "Expires");
		this.setExpires(nr);
	}
	
	public long getExpires()
	{
		return (expires == 0 ? Long.MAX_VALUE : expires);
	}
	
    public MessageElement getSoapElement() throws SOAPException
    {
    	String val = "PT0S";
    	
    	// Long.MAX_VALUE and 0 are both written as "PT0S", the no-expiry form the parsing
    	// constructor reads back.
    	if (expires != Long.MAX_VALUE && expires != 0)
    	{
    		// All time units in Expires is in milliseconds.
    		// The default time is MAX_LONG, which is 9223372036854775807.
			boolean isNegativeExpire = false; 
			
			long expiresInMS          = expires;
    		if (expires < 0) {
    			isNegativeExpire = true;
				expiresInMS = - expires;
    		}
    			
			if(expiresInMS > 0)
			{
				long expireTimeInMilliSecond 	= expiresInMS;
				long remainSecond 				= 0;
				Duration myDuration = new Duration();
				// Rounds milliseconds up to whole seconds; e.g. 90001 ms gives 91 s, written as
				// PT1M31S.
				remainSecond = (expireTimeInMilliSecond + 999)/ 1000;     
				// Days are the largest unit written, so a year shows as about 365 days.
				long   day = remainSecond / 86400;
				remainSecond = remainSecond % 86400;
				long  	hour  = remainSecond/3600;
				remainSecond = remainSecond % 3600;
				long  	minute = remainSecond/60; 
				remainSecond = remainSecond % 60;
				double 	second = remainSecond;
				myDuration.setDays((int)day);
				myDuration.setHours((int)hour);
				myDuration.setMinutes((int)minute);
				myDuration.setSeconds(second);
				myDuration.setNegative(isNegativeExpire);
				val = myDuration.toString();
			}
    	}

    	// Replaces any earlier content, so the element holds a single duration text node.
    	expiresElement.removeContents();
    	expiresElement.addTextNode(val);
    	return expiresElement;
    }

    public MessageElement toSOAPEnvelope(MessageElement envelope) throws SOAPException
    {
        envelope.addChild(this.getSoapElement());
        return envelope;
    }
    public final void setExpires(long nr)
    {
        expires = nr;
    }

    public void addChildElement(MessageElement element)
    {
    }

} // end class Expires
