package com.bradetec.pso.pass.client.loginspi;

import com.bradetec.security.pass.client.IPasswordUser;

import java.io.UnsupportedEncodingException;

/**
 * Default implementation of the PASS client credential in accordance with the
 * login SPI.
 */
public class PasswordUser implements IPasswordUser {

  /** The name of the user. */
  private final String userName_;

  /** The password of the user. */
  private final String password_;

  /** The groups of the user. */
  private final String[] groups_;

  /** Specify that no groups are provided. */
  public static final String[] NO_GROUPS = null;

  /** Specify that the provided user name is escaped already. */
  public static final boolean USER_NAME_IS_ESCAPED = true;
  
  /** Specify that the provided user name is NOT escaped. */
  public static final boolean USER_NAME_IS_UNESCAPED = false;

  /**
   * @param _userName the user name.
   * @param _pwd the password.
   * @param _userNameIsEscaped whether the user name is escaped already.
   * @param _groups the groups of the user.
   */
  public PasswordUser(final String _userName, final String _pwd, final boolean _userNameIsEscaped, final String[] _groups) throws InvalidUserNameException {
    // An escaped name is stored as given; only an unescaped name is checked and converted.
    if ( _userNameIsEscaped ) {
      userName_ = _userName;
    } else {
      // "!" is reserved as the escape for ".", so a name already holding one could not be
      // unescaped back correctly; a null name throws NullPointerException here.
      if ( _userName.indexOf('*') != -1 
           || _userName.indexOf('#') != -1 
           || _userName.indexOf('$') != -1
           || _userName.indexOf('!') != -1 ) {
        throw new InvalidUserNameException("The username " + _userName + " contains either a *, #, $ or ! sign.");
      }
      // Example: "john.doe" is stored as "john!doe", and getUnescapedName returns "john.doe".
      userName_ = _userName.replace('.', '!');
    }
    password_ = _pwd;
    groups_ = _groups;
  }
  
  /**
   * Get the password.
   * @return the password.
   */
  public final byte[] getPassword() {
    if ( null == password_ ) {
      return null;
    } else {
      try {
        // A new array on each call, so callers may clear it without changing this object.
        return password_.getBytes("utf-8");
      } catch(UnsupportedEncodingException e) {
        // this can never happen since UTF-8 is a requirement of Java.
        throw new IllegalStateException("UTF-8 encoding should always be supported");
      }
    }   
  }

  /**
   * Get the escaped user name, i.e. all dots in this user name are replaced by
   * exclamation marks ('!').
   * @return the user's name without dots.
   */
  public final String getName() {
    return userName_;
  }

  /**
   * Returns the unescaped user name by replacing all exclamation marks
   * ('!') in the current user name of this user credential by dots.
   * @return the unescaped user name.
   */
  public final String getUnescapedName() {
    return userName_.replace('!', '.');
  }

  /**
   * Get all groups.
   * @return the groups of this user.
   */
  public final String[] getGroups() {
    // Returns the stored array itself, or null when built with NO_GROUPS.
    return groups_;
  }
  
  /**
   * Not supported: the groups of this credential cannot be changed.
   * @param _groups the groups.
   */
  public final void setGroups(final String[] _groups) {
    // We do not expect this method to be called. Therefore, we throw an
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("PasswordUser.setGroups should never be called."); //$NON-NLS-1$
  }
  
  /**
   * Returns the string representation of this password user.
   * @return a string representation of this object.
   */
  public String toString() {
    // Throws NullPointerException if the name is null.
    final StringBuffer buffer = new StringBuffer(userName_);
    if ( null != groups_ ) {
      buffer.append(" with groups [");
      for ( int i = 0; i < groups_.length; i++ ) {
        final String group = groups_[i];
        // Each group is followed by ", ", including the last, e.g. "a with groups [g1, g2, ]".
        buffer.append(group).append(", ");
      }
      buffer.append(']');
    }
    return buffer.toString();
  }
}
