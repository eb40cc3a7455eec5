/*
 * Pairs a name with a password. Both are fixed at construction, and the class has no setters to
 * change them.
 */
package com.pelbetor.seattle.rdb;

public class RDBLogin {

	private String mName;

	private String mPassword;

	public RDBLogin(String name, String password) {
		mName = name;
		mPassword = password;
	}

	public String getName() {
		return mName;
	}

	public String getPassword() {
		return mPassword;
	}
}
