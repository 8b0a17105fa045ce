/*
 * Wraps one private preferences file that holds the login data as strings plus a boolean login
 * flag. A login stores its reply with createLoginSession, and setLogin later marks the session as
 * active. Single-value setters fill in the rest, and logoutUser wipes everything but the language.
 * Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background, so a read right after a write sees the new value.
 */
package ec.unomas.network.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import ec.unomas.network.LoginActivity;

/**
 * The logged-in user's data, kept in SharedPreferences as strings. getUserDetails gives every key
 * the screens read, with "" for a key never stored, "es" for lang and "0" for lat and lng.
 */
public class SessionManager {

    private static final String PREF_NAME = "UnomasSession";
    /**
     * Stored as a boolean, so getUserDetails, which keeps only string values, never reports it.
     */
    private static final String IS_LOGIN = "is_logged_in";

    /**
     * The keys getUserDetails always fills; string keys stored outside this list are still
     * returned.
     */
    private static final String[] KEYS = {
            "_id", "auth_token", "username", "first_name", "last_name", "email",
            "group_id", "group_name", "phone", "device_id", "gender", "lang",
            "country_id", "country_name", "country_code", "country_iso",
            "province_id", "province_name", "city_id", "city_name",
            "profession_id", "profession_name", "avatar", "cedula", "about_me",
            "date_of_birth", "estado_civil", "website", "facebook", "linkedin",
            "twitter", "youtube", "instagram", "whatsapp", "hash", "style", "lat", "lng"
    };

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores what a login reply holds. It does not mark the session as logged in: the login screen
     * calls setLogin() for a known device, and NewDeviceActivity does it after confirming a new one.
     */
    public void createLoginSession(String id, String authToken, String username, String firstName,
                                   String lastName, String email, String groupId, String groupName,
                                   String phone, String deviceId, String gender, String lang,
                                   String countryId, String countryName, String avatar) {
        SharedPreferences.Editor editor = pref.edit();
        // SharedPreferences treats a null value as a removal, so a missing field in the reply
        // clears the stored one, and getUserDetails then shows "".
        editor.putString("_id", id);
        editor.putString("auth_token", authToken);
        editor.putString("username", username);
        editor.putString("first_name", firstName);
        editor.putString("last_name", lastName);
        editor.putString("email", email);
        editor.putString("group_id", groupId);
        editor.putString("group_name", groupName);
        editor.putString("phone", phone);
        editor.putString("device_id", deviceId);
        editor.putString("gender", gender);
        // A reply with no language leaves the language chosen earlier in place.
        if (lang != null && !lang.isEmpty()) editor.putString("lang", lang);
        editor.putString("country_id", countryId);
        editor.putString("country_name", countryName);
        editor.putString("avatar", avatar);
        editor.apply();
    }

    /**
     * Stores one more value under its key (for example country_code, city_id, hash or style), so
     * getUserDetails returns it.
     */
    public void setValue(String key, String value) {
        // Any key can be stored this way; a key not in KEYS is still returned by getUserDetails,
        // because that method copies every string entry.
        pref.edit().putString(key, value).apply();
    }

    public void setLogin() {
        pref.edit().putBoolean(IS_LOGIN, true).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void setId(String id) {
        pref.edit().putString("_id", id).apply();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // getAll gives every stored entry; the boolean login flag is skipped by the string test.
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                user.put(entry.getKey(), (String) entry.getValue());
            }
        }
        for (String key : KEYS) {
            if (user.get(key) == null) user.put(key, "");
        }
        // Always goes through getLang, so a stored empty language is reported as "es".
        user.put("lang", getLang());
        // get() cannot be null here, because lat and lng are in KEYS and the loop above filled
        // them.
        if (user.get("lat").isEmpty()) user.put("lat", "0");
        if (user.get("lng").isEmpty()) user.put("lng", "0");
        return user;
    }

    public String getAvatar() {
        String avatar = pref.getString("avatar", "");
        return avatar == null ? "" : avatar;
    }

    public String getLang() {
        String lang = pref.getString("lang", "es");
        return (lang == null || lang.isEmpty()) ? "es" : lang;
    }

    public void updateLang(String lang) {
        pref.edit().putString("lang", lang).apply();
    }

    public void updateDeviceID(String deviceId) {
        pref.edit().putString("device_id", deviceId).apply();
    }

    public void updateGroup(String groupId, String groupName) {
        pref.edit().putString("group_id", groupId).putString("group_name", groupName).apply();
    }

    public void setLocation(double lat, double lng) {
        // Stored as text, e.g. -0.1807 becomes "-0.1807", and read back through parse().
        pref.edit().putString("lat", String.valueOf(lat)).putString("lng", String.valueOf(lng)).apply();
    }

    public void updateLocation(double lat, double lng) {
        setLocation(lat, lng);
    }

    public double getLat() {
        return parse(pref.getString("lat", "0"));
    }

    public double getLng() {
        return parse(pref.getString("lng", "0"));
    }

    /**
     * A missing or non-numeric value, such as "" or "abc", reads as 0.
     */
    private double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Clears the session (the chosen language is kept) and opens the login screen as a new task.
     */
    public void logoutUser() {
        String lang = getLang();
        // An editor applies clear() before its puts, whatever the call order, so the language
        // written here survives the wipe.
        pref.edit().clear().putString("lang", lang).apply();

        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK removes the old task,
        // so Back cannot return to a logged-in screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
}
