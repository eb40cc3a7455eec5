/*
 * Holds a login name and a password kept as a char array. The String and char[] setters and
 * constructors all end up storing into that array, and getPasswordAsString builds a new String
 * from it on each call.
 */
package com.pelbetor.seattle.util.security;

public class LoginCredentials {
    private String      mLogin;
    private char[]      mPassword;

    public LoginCredentials () {
    }
    
    public LoginCredentials (String login, char[] password) {
        this();
        
        this.setLogin(login);
        this.setPassword(password);
    }
    
    public LoginCredentials (String login, String password) {
        this(login, (null != password) ? password.toCharArray() : null);
    }
    
    public LoginCredentials  setLogin(String pLogin) {
        mLogin = pLogin;
        
        return this;
    }

    public String getLogin() {
        return this.mLogin;
    }

    public LoginCredentials  setPassword(String password) {
        mPassword = (null != password) ? password.toCharArray() : null;

        return this;
    }
    
    public LoginCredentials  setPassword(char[] password) {
        // The array is stored by reference, so later changes the caller makes to it show through
        // getPassword.
        mPassword = password;

        return this;
    }
    
    public char[] getPassword() {
        return mPassword;
    }

    public String getPasswordAsString() {
        return (null != mPassword) ? new String(mPassword) : null;
    }
}
