package com.talvalia.android.agriculture.db.manager;

import com.talvalia.android.agriculture.db.User;

public interface IDBManager {

	void insertUser(User user);

	/**
	 * @return the signed-in user, or null when nobody is signed in
	 */
	User getUser();

	void logout();

	void closeDbConnection();
}
