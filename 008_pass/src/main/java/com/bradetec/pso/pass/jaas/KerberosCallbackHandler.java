package com.bradetec.pso.pass.jaas;

import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/*
 * This is an trivial callback handler and contains
 * the username and the password so that the Kerberos
 * login module can consume. By default, the Kerberos
 * library will prompt the user for the username/password
 * as its interactive by default. 
 */
public final class KerberosCallbackHandler implements CallbackHandler {
    
    /**
     * The handler is constructed with a name and a password and hands them to whichever login
     * module calls it, so no prompt is shown.
     */
    private final transient String		name_;
    /**
     * Kept as Object because it may hold a String, a char[] or UTF-8 bytes; any other type leaves
     * the PasswordCallback without a password.
     */
    private final transient Object		password_;
    
    public KerberosCallbackHandler(String _name, Object _password){
        name_ = _name;
        password_ = _password;
    }
    
    /**
     * Fills only NameCallback and PasswordCallback; the first callback of any other type throws,
     * and callbacks after it are left unfilled.
     */
    public void handle(Callback[] _callbacks) throws UnsupportedCallbackException {
        
        for(int i=0; i<_callbacks.length ;++i){
            
            if ( _callbacks[i] instanceof NameCallback ){
                
                NameCallback callback = (NameCallback)_callbacks[i];
                callback.setName(name_);
                continue;
            }
            
            if ( _callbacks[i] instanceof PasswordCallback ){
                PasswordCallback callback = (PasswordCallback)_callbacks[i];
                if (password_ instanceof String){
                    final String pwd = (String)password_;
                    // Copies the characters into a new array, so the String stored in this handler
                    // is not handed out.
                    char[] passwd = new char[pwd.length()];
                    pwd.getChars(0, passwd.length, passwd, 0);
                    callback.setPassword(passwd);
                } else if (password_ instanceof char[]){
                    final char[] pwd = (char[])password_;
                    // Passed straight through without conversion.
                    callback.setPassword(pwd);
                } else if (password_ instanceof byte[]){
                    try{
                        final byte[] pwd = (byte[])password_;
                        // The bytes are decoded as UTF-8, so they must have been encoded that way.
                        final String stringPwd = new String(pwd, "utf-8");
                        char[] passwd = new char[stringPwd.length()];
                        stringPwd.getChars(0, passwd.length, passwd, 0);
                        callback.setPassword(passwd);
                    }catch(UnsupportedEncodingException e){
                        // Really can't happen.
                    }
                }
                continue;
            }
            
            // So sometime _callback[i] is something very foreign.
            //  Any intermediate callback can take beyond the nameCallback
            //  and the passwordCallback. But to be strict we let it know
            //  that we will support just the above two callbacks.
            throw new UnsupportedCallbackException(_callbacks[i]);
        }
    }
}
