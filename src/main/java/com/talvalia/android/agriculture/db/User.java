/*
 * A plain holder for the three columns DBManager stores per user: mobile, password and openid.
 * Each field starts null and is set through its setter.
 */
package com.talvalia.android.agriculture.db;

/**
 * The signed-in user
 */
public class User {

	private String mobile;
	private String password;
	private String openid;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
