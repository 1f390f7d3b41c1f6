package com.tallelio.dev.prajapatiapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The user's session, kept in SharedPreferences. getUserDetails returns it under the keys the
 * screens read: "Guest" the name, "Id" the user key (the mobile number once logged in), "State"
 * the log-in state, "No" the family registration flag and "" the family id.
 */
public class UserSessionManager {
    static final String PREF_NAME = "PrajapatiAppSession";
    static final String KEY_NAME = "Guest", KEY_ID = "Id", KEY_STATE = "State", KEY_FAMREG = "No", KEY_FAMID = "";
    static final String STATE_GUEST = "GUEST", STATE_LOGGEDIN = "LOGGEDIN";
    SharedPreferences pref;

    public UserSessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes a session that is not logged in yet.
     */
    public void createUserLoginSession(String name, String id) {
        pref.edit().putString(KEY_NAME, name).putString(KEY_ID, id).putString(KEY_STATE, STATE_GUEST).apply();
    }

    /**
     * Whether a session exists at all, logged in or not.
     */
    public boolean isUserLoggedIn() {
        return pref.contains(KEY_STATE);
    }

    public void setLoggedIn() {
        pref.edit().putString(KEY_STATE, STATE_LOGGEDIN).apply();
    }

    public void setUserInfo(String mobile, String name) {
        pref.edit().putString(KEY_ID, mobile).putString(KEY_NAME, name).apply();
    }

    public void setFamilyRegistration(String flag, String familyId) {
        pref.edit().putString(KEY_FAMREG, flag).putString(KEY_FAMID, familyId).apply();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_STATE, pref.getString(KEY_STATE, null));
        user.put(KEY_FAMREG, pref.getString(KEY_FAMREG, null));
        user.put(KEY_FAMID, pref.getString(KEY_FAMID, null));
        return user;
    }
}
