/*
 * Holds a host name and an optional user parsed from a "user@host" string, and rebuilds that form
 * in toString.
 */
package com.pelbetor.seattle.util.security;

import com.pelbetor.seattle.util.StringUtil;

public class Login {
    private String mUser;
    private String mHostname;
    
    public Login (String hostname) {
        if (StringUtil.isSet(hostname)) {
            int index = hostname.indexOf("@");
            
            if (index > 0) {
                mUser = hostname.substring(0, index);
                mHostname = hostname.substring(index + 1);
            } else {
                mHostname = hostname;
            }
        }
    }
    
    @Override
    public String toString () {
        String  result = "";
        
        if (StringUtil.isSet(mUser)) {
            result += (mUser + "@");
        }
        
        result += mHostname;
        
        return result;
    }

    /**
     * @return the mHostname
     */
    public String getHostname() {
        return mHostname;
    }

    /**
     * @return the mUser
     */
    public String getUser() {
        return mUser;
    }

    /**
     * @param pUser the user to set
     */
    public Login setUser(String pUser) {
        mUser = pUser;
        
        return this;
    }
}
