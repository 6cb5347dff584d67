package com.bradetec.pso.pass.client.loginspi;

/**
 * Thrown when a user name contains characters that are not allowed.
 */
public final class InvalidUserNameException extends RuntimeException {
  /**
   * Unchecked, so PasswordUser's constructor need not be wrapped by callers.
   */
  public InvalidUserNameException() {
    super();
  }

  /**
   * @param _message the detail message.
   */
  public InvalidUserNameException(final String _message) {
    super(_message);
  }

  private static final long serialVersionUID = 8923241286695540261L;
}
