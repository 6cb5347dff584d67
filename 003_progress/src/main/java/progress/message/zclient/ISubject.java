package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A message subject: a string of levels separated by '.', with its match
 * vector (the subject code of each level). A subject may hold several
 * single subjects (a multi subject), each with its own tracking number, and
 * may belong to a subscription group.
 */
public interface ISubject
{
    /** @return the subject string; a multi subject gives its JMS name */
    String getSubjectString();

    /** @return the name of the destination as JMS shows it ("$Q." stripped from queues) */
    String getJMSName();

    /** @return the name used to look the subject up in the broker's tables */
    String getLookupName();

    /** @return the given level of the subject string (0 is the first) */
    String extractSubjectLevel(int level);

    /** @return true if the subject string (or its UTF form) is known */
    boolean isSubjectSet();

    /** @return the writeUTF form of the subject string */
    byte[] getSubjectUTF();

    /**
     * This is the byte count of getSubjectUTF.
     */
    int getSubjectUTFLength();

    /** @return the subject code of each level */
    int[] getMatchVector();

    /**
     * A multi subject is made of several single subjects, and each one has its own tracking
     * number.
     */
    boolean isMultiSubject();

    int getMultiSubjectCount();

    /** @return the single subjects of a multi subject (ISubject) */
    Iterator getMultiSubjects();

    /** @return the single subjects of this subject, itself if it is single (ISubject) */
    Iterator getSingleSubjects();

    boolean isQueue();

    boolean isTemporary();

    /** @return true if this or any of its single subjects is temporary */
    boolean hasTemporary();

    /** @return true for "$SYS" subjects */
    boolean isSystem();

    /** @return true for "$SYS" and "$ISYS" subjects */
    boolean isAnySystem();

    /** @return true for the broker's own destinations */
    boolean isSonicMQSubject();

    /** @return true for the subjects of replies to requests */
    boolean isReply();

    boolean hasGroup();

    String getGroupName();

    /**
     * Tracking numbers are given out by assignTrackingNumbers and filtered as Short values in the
     * filter methods.
     */
    boolean hasSubjectTracking();

    int getSubjectTracking();

    /** @return a copy of this subject without tracking numbers */
    ISubject clearSubjectTracking();

    /** @return a copy of this subject whose single subjects are numbered from trk */
    ISubject assignTrackingNumbers(long trk, byte format);

    /** @return a copy of this subject that may be changed */
    ISubject protectedClone();

    /**
     * intersect and complement return null when nothing remains, so callers must check for null
     * before using the result.
     */
    boolean hasIntersect(ISubject other);

    /** @return the single subjects of this subject that match other; null if none */
    ISubject intersect(ISubject other, boolean byMatch);

    /** @return the single subjects of this subject that are not in other; null if none */
    ISubject complement(ISubject other, boolean byMatch);

    /** @return this subject directed through the given swizzle prefix */
    ISubject direct(String swizzle);

    /** @return the single subjects that are in the set; null if none */
    ISubject filterBySubject(HashSet<ISubject> validSubjects);

    /** @return the tracking numbers (Short) of the single subjects in the set */
    Collection filteredTrackingNums(HashSet<ISubject> validSubjects);

    /** @return the single subjects whose tracking numbers (Short) are in the set; null if none */
    ISubject filterBySubjectTracking(HashSet validTrackingNums);

    /** @return true if the strings, the tracking and the group are all equal */
    boolean strictlyEquals(ISubject other);

    /** Drops the forms of the subject that can be computed again. */
    void saveMemory();

    /** @return the bytes writeToStream writes */
    byte[] toByteArray();

    /**
     * This is the byte count that toByteArray returns and writeToStream writes.
     */
    int getSerializedLength();

    void writeToStream(OutputStream os) throws IOException;

    /** @return an estimate of the memory the subject uses */
    int memoryLength();
}
