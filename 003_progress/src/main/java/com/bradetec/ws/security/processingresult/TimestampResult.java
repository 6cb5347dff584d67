package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.security.action.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * represents the information on the wsu:Timestamp element encountered in the inbound message.
 */
public class TimestampResult {
    
    private static boolean doDebug = false;
    
    private Calendar m_created;
    private Calendar m_expires;
    
    public TimestampResult(Calendar created, Calendar expires) {
        m_created = created;
        m_expires = expires;
    }

    /**
     * Gets the time when the Timestamp was created.
     * 
     * @return the time when the Timestamp was created.
     */
    public Calendar getCreated() {
        return m_created;
    }

    /**
     * Gets the time when the Timestamp was expired.
     * 
     * @return the time when the Timestamp was expired.
     */
    public Calendar getExpires() {
        return m_expires;
    }
    
    
    
    public boolean validate(Timestamp timestamp) {
        return verifyTimestamp(getCreated(), 
            getExpires(), 
            (timestamp == null ? -1 : timestamp.getTTL()));        
    }
    
    /**
     * Inspects the created and expire times of a Timestamp against the
     * current time and <code>timeToLive</code> to determine whether it is valid.
     * The timestamp is valid if its expire time is not before current time, and its
     * created time is after current time minus timeToLive (for a positive timeToLive)
     * or after created time plus timeToLive (otherwise).
     * 
     * @param     createdTime
     *            The Calendar object representing the (GMT) create time in 
     *            Timestamp.
     * 
     * @param     expiredTime
     *            The Calendar object representing the (GMT) expire time in Timestamp.
     * 
     * @param     timeToLive 
     *            The time in seconds that this message is still useful.
     * 
     * @return verified true if valid; false otherwise.
     */
    private boolean verifyTimestamp(Calendar createdTime, Calendar expiredTime, 
        long timeToLive) 
    {
        // createdTime and expiredTime must not be null, otherwise the calls below throw
        // NullPointerException.
        Calendar rightNow = Calendar.getInstance();
        Calendar validCreation = Calendar.getInstance();
        long validCreationTime = validCreation.getTimeInMillis();
        if (timeToLive > 0) {
            // With a positive TTL, the cut-off is now minus TTL. For example, with TTL=300 at
            // 12:05:00, a message created at or before 12:00:00 is rejected.
            validCreationTime -= (timeToLive * 1000);
        } else {
            // With a TTL of zero or below, the cut-off is created plus TTL. A TTL of 0 gives a
            // cut-off equal to created, and the strict after() test below then always fails.
            validCreationTime = createdTime.getTimeInMillis() + (timeToLive * 1000);
        }
        validCreation.setTimeInMillis(validCreationTime);
        
        if (doDebug) {
            System.out.println("TimestampInfo: Preparing to verify the timestamp");
            SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'" );
            zulu.setTimeZone(TimeZone.getTimeZone("GMT"));
            System.out.println("TimestampInfo: Current time is " + zulu.format(rightNow.getTime()));
            System.out.println("TimestampInfo: Not valid if created before " + zulu.format(validCreation.getTime()));
            System.out.println("TimestampInfo: Timestamp created = " + zulu.format(createdTime.getTime()));
            System.out.println("TimestampInfo: Timestamp expires = " + zulu.format(expiredTime.getTime()));
        }
    
        // A message is rejected if it is past its expiry, or if its creation time is not strictly
        // after the cut-off. Both failures log the same message.
        if ((rightNow.after(expiredTime)) || !createdTime.after(validCreation)) {
            if (doDebug) {
                System.out.println("TimestampInfo: The message was created too long ago");
            }
            return false;
        } else {
            if (doDebug) {
                System.out.println("TimestampInfo: Timestamp validation SUCCEEDED.");
            }
            return true;
        }
    }
}
