/*
 * Checked exception for interceptor failures; all four constructors pass the message and cause
 * straight to Exception.
 */
package com.bradetec.interceptor;

public class InterceptorException extends Exception
{

    public InterceptorException()
    {
    	super();
    }

    public InterceptorException(String string)
    {
        super(string);
    }
    
    public InterceptorException(Throwable ex)
    {
    	super(ex);
    }
    
    public InterceptorException(String string, Throwable ex)
    {
    	super(string, ex);
    }
    
}
