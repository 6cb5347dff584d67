package com.bradetec.pso.pass.jndi;

import com.bradetec.pso.pass.client.loginspi.InvalidUserNameException;
import com.bradetec.pso.pass.client.loginspi.PasswordUser;

/**
 * This class represents a user which is managed by JNDI.
 * It extends com.bradetec.pso.pass.client.loginspi.PasswordUser
 * by the relative distinguished name of the entry, which also
 * defines equality and the hash code.
 */
public final class JNDIPasswordUser extends PasswordUser {

    private final String relativeDistinguishedNamed_;

    /**
     * Creates a user with the given relative distinguished name, which must not be null.
     * @throws InvalidUserNameException 
     */
    public JNDIPasswordUser(final String _uid, final String _pwd, final boolean _userNameIsEscaped, final String[] _groups, final String _relativeDistinguishedNamed) throws InvalidUserNameException {
        super(_uid, _pwd, _userNameIsEscaped, _groups);
        // The check runs after the superclass constructor, so a null RDN fails only once the user
        // name has already been validated.
        if (null == _relativeDistinguishedNamed) throw new IllegalArgumentException("The relative distinguished named cannot be null");
        relativeDistinguishedNamed_ = _relativeDistinguishedNamed;
    }

    /**
     * Gets the relative distinguished name of this entry.
     */
    public String getRelativeDistinguishedNamed() {
        return relativeDistinguishedNamed_;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equality and hash rest on the RDN alone, so two users with the same RDN but different
        // passwords or groups are equal.
        return relativeDistinguishedNamed_.hashCode();
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object _obj) {
        // A plain PasswordUser is never equal to this class, even with the same user id.
        if (_obj instanceof JNDIPasswordUser) {
            return relativeDistinguishedNamed_.equals(((JNDIPasswordUser)_obj).relativeDistinguishedNamed_);
        } else {
            return false;
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "JNDIPasswordUser with RDN=" + relativeDistinguishedNamed_ + " and " + super.toString();
    }

}
