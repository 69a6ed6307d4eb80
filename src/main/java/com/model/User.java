/*
 * Maps a user to a row of the Users table, one row per userId. Building one from JSON goes through
 * parseJSON, which fills the fields and saves the row. Every User parsed anywhere therefore also
 * refreshes the table that lookups by clientId and userId read.
 */
package com.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONObject;

/**
 * A user of the social side. Every user parsed from the server is kept in the local "Users"
 * table, one row per userId, so that it can later be opened by its clientId.
 */
@Table(name = "Users")
public class User extends Model {

	@Column(name = "userId")
	public String userId;
	@Column(name = "userName")
	public String userName;
	@Column(name = "clientId")
	public String clientId;
	@Column(name = "userPhotoUrl")
	public String userPhotoUrl;

	public User() {
		super();
	}

	public User(JSONObject json) {
		super();
		parseJSON(json);
	}

	/**
	 * Reads id, username, clientId and photo.url, then stores the user. An older row of the same
	 * userId is replaced by this object, so this object owns the row and later save()s update it.
	 */
	public void parseJSON(JSONObject json) {
		userId = json.optString("id", null);
		userName = json.optString("username", null);
		clientId = json.optString("clientId", null);
		JSONObject photo = json.optJSONObject("photo");
		userPhotoUrl = photo == null ? null : photo.optString("url", null);
		// Without a userId the fields are filled but nothing is stored.
		if (userId == null || userId.length() == 0) {
			return;
		}
		User old = new Select().from(User.class).where("userId = ?", userId).executeSingle();
		// A fresh object has no Id yet, so a stored row of the same userId is deleted and save()
		// inserts this one. An object that already is that row is kept and save() updates it.
		// Either way one row per userId remains.
		if (old != null && !old.getId().equals(getId())) {
			old.delete();
		}
		save();
	}

	/**
	 * Rereads this user's row by userId; this object itself when there is none.
	 */
	public User getFromTable() {
		User u = new Select().from(User.class).where("userId = ?", userId).executeSingle();
		return u == null ? this : u;
	}

	@Override
	public String toString() {
		return "User{" + userId + ", " + userName + ", " + clientId + "}";
	}
}
