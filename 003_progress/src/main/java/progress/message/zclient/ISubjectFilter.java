package progress.message.zclient;

import java.util.Collection;

/**
 * Works on subjects and their Short tracking numbers, in the same way as ISubject's filter
 * methods.
 */
public interface ISubjectFilter
{
    ISubject filter(ISubject arg0);

    void removeTrackingNum(ISubject arg0, short arg1);

    short filterSize();

    Collection filterTrackingNums(ISubject arg0);

    ISubjectFilter protectedClone();
}
