/*
 * Base for policy assertions: each subclass reports one of the integer type codes below through
 * getType, and through getAction hands out the security action object it fills in.
 */
package com.bradetec.ws.security.policy;

public abstract class Assertion
{
    public static final int INVALID_ASSERTION                = 0;
    public static int SECURITY_TOKEN_ASSERTION          = 1;
    public static final int INTEGRITY_ASSERTION              = 2;
    public static int CONFIDENTIALITY_ASSERTION         = 3;
    public static final int MESSAGE_AGE_ASSERTION                   = 4;
    public static final int USERNAME_ASSERTION                = -1;

    public abstract int getType();

    /**
     * Get the corresponding security action
     *
     */
    public abstract Object getAction();
}
