package com.bradetec.pso.pass.client.loginspi;

import com.bradetec.security.pass.client.ILogin;
import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Demo implementation of the login SPI.
 */
public final class Login implements ILogin {

  /** The user name. */
  // make sure that this is not persisted during serialization.
  private transient String username_;

  /** The password. */
  // make sure that this is not persisted during serialization.
  private transient String password_;
  /**
   * Static and shared by all instances; each constructor call overwrites it, so getLoginSPI
   * returns the most recently created Login.
   */
  private static ILogin login_;

  /**
   * Constructor of this class.
   */
  public Login() {
    login_ = this;
  }

  /**
   * Implements the ILogin.getCredential method.
   * The credential is built from the stored user name, which is taken
   * as already escaped, and the stored password, without any groups.
   * @return the credential.
   */
  public IPasswordUser getCredential() {
    // The name is passed as escaped, so no character check or dot replacement happens, and a null
    // name or password is passed on unchanged.
    return new PasswordUser(username_, password_, PasswordUser.USER_NAME_IS_ESCAPED, PasswordUser.NO_GROUPS);
  }

  /**
   * Implements the ILogin.getLoginSPI method.
   * This is the most recently created instance of this class.
   * @return the ILoginSPI implementation.
   */
  public ILogin getLoginSPI() {
    return login_;
  }

  /**
   * Implements the ILogin.login method.
   * @return true
   */
  public boolean login() {
    // Always succeeds; no check of the stored credentials is made here.
    return true;
  }

  /**
   * Implements the ILogin.logout method.
   */
  public void logout() {
    // intentionally empty.
  }

  /**
   * Sets the password.
   * @param _password the new password.
   */
  public void setPassword(final String _password) {
    password_ = _password;
  }

  /**
   * Sets the name of the new user.
   * @param _username the new user name.
   */
  public void setUserName(final String _username) {
    username_ = _username;
  }
}
