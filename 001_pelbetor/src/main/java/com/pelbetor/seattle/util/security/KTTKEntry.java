/*
 * Wraps a LoginCredentials object that the first setLogin or setPassword call creates, so the
 * getters and getLoginCredentials return null until one setter has run. The password getter turns
 * the stored char array back into a String.
 */
package com.pelbetor.seattle.util.security;

public class KTTKEntry {
    private LoginCredentials     mLoginCredentials;
    
    public KTTKEntry () {
    }
    
    public void    setLogin (String login) {
        if (null == mLoginCredentials) {
            mLoginCredentials = new LoginCredentials();
        }
        
        mLoginCredentials.setLogin(login);
    }
    
    public String   getLogin () {
        return (null != mLoginCredentials) ? mLoginCredentials.getLogin() : null;
    }
    
    public void    setPassword (String password) {
        if (null == mLoginCredentials) {
            mLoginCredentials = new LoginCredentials();
        }
        
        mLoginCredentials.setPassword(password);
    }
    
    public String   getPassword () {
        return (null != mLoginCredentials) ? mLoginCredentials.getPasswordAsString() : null;
    }
    
    public LoginCredentials getLoginCredentials () {
        return mLoginCredentials;
    }
}
