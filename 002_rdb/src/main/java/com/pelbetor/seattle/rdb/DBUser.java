/*
 * Mutable pair of a user's login and full name, with a comparator that sorts by full name.
 */
package com.pelbetor.seattle.rdb;

import java.util.Comparator;

/**
 * Holds a user's login and full name.
 */
public class DBUser
{
    private String mLogin;
    private String mFullName;
    
    public DBUser(String pLogin, String pFullName)
    {
        mLogin = pLogin;
        mFullName = pFullName;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String pLogin) {
        mLogin = pLogin;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String pFullName) {
        mFullName = pFullName;
    }
    
    /**
     * Raw comparator that casts both arguments to DBUser, so any other type throws
     * ClassCastException; ordering uses case-sensitive String.compareTo on full names.
     */
    public static final Comparator NAME_ASCEND = new Comparator() {      
        public int compare(Object l, Object r) {
           DBUser lt = (DBUser)l;
           DBUser rt = (DBUser)r;
           
           return lt.getFullName().compareTo(rt.getFullName());
        }
     };
}
