package progress.message.dbsc.data;

import progress.message.db.EDatabaseException;

/** This is a strongly-typed enumeration which returns IDbData objects.

    It has a small subset of the java.util.Enumeration interface available.
 */


public interface IDbDataEnum {
    /**
     * matches the behaviour of Enumeration.hasMoreElements(), but may throw an EDatabaseException
     *
     * @exception EDatabaseException
     * @return boolean true if has more elements
     */
    boolean hasMoreElements() throws EDatabaseException;

    /**
     * matches the behaviour of Enumeration.nextElement()
     * @return IDbData the next element if hasMoreElements() returns true
     * @exception EDatabaseException thrown in case of error
     */
    IDbData nextElement() throws EDatabaseException;

    /**
     * closes the DbDataEnum and frees all resources
     */
    void close();

}
