package com.taltadex.htfnew.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.taltadex.kidzoon.models.AppSetting;
import com.taltadex.kidzoon.models.Aws;
import com.taltadex.kidzoon.models.Data;
import com.taltadex.kidzoon.models.User;

/**
 * The app's stored values, kept in one SharedPreferences file. The signed-in user, the app
 * settings and the upload settings are stored as JSON.
 */
public class AppPreferences {

    private static final String PREF_NAME = "kidzoon_preferences";
    private static final String KEY_USER_DETAILS = "user_details";
    private static final String KEY_APP_SETTING = "app_setting";
    private static final String KEY_AWS_SETTING = "aws_setting";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public User getUserDetails() {
        return read(KEY_USER_DETAILS, User.class);
    }

    public void saveUserDetails(User user) {
        saveInPreference(KEY_USER_DETAILS, gson.toJson(user));
    }

    /** Replaces the stored user's data with the server's answer, keeping its token. */
    public void saveUserData(Data data) {
        User user = getUserDetails();
        if (user != null) {
            user.setData(data);
            saveUserDetails(user);
        }
    }

    public void clearUserDetails() {
        clearPreference(KEY_USER_DETAILS);
    }

    public AppSetting getAppSetting() {
        return read(KEY_APP_SETTING, AppSetting.class);
    }

    public void saveAppSetting(AppSetting appSetting) {
        saveInPreference(KEY_APP_SETTING, gson.toJson(appSetting));
    }

    public Aws getAWSSetting() {
        return read(KEY_AWS_SETTING, Aws.class);
    }

    public void saveAWSSetting(Aws aws) {
        saveInPreference(KEY_AWS_SETTING, gson.toJson(aws));
    }

    public void saveInPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void saveInPreference(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** The stored text, or null when nothing is stored under the key. */
    public String getFromPreference(String key) {
        return preferences.getString(key, null);
    }

    /** The stored number, or 0 when nothing is stored under the key. */
    public int getIntFromPreference(String key) {
        return preferences.getInt(key, 0);
    }

    public void clearPreference(String key) {
        preferences.edit().remove(key).apply();
    }

    private <T> T read(String key, Class<T> type) {
        String json = getFromPreference(key);
        return json == null ? null : gson.fromJson(json, type);
    }
}
