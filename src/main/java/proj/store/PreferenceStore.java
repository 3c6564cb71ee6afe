/*
 * Wraps one private SharedPreferences file as a lazily created singleton, with typed getters that
 * return fixed defaults and setters that write each change through its own editor. setApplication
 * must run before the first getInstance, because the constructor reads the static app field to
 * open the file.
 */
package proj.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static final String SHARE_PREFERENCE_PATH = "share_preference";

    private static PreferenceStore instance = null;
    private static Application app = null;

    private SharedPreferences sp = null;

    /**
     * If app is still null this call throws NullPointerException, and instance stays null, so a
     * later getInstance tries again.
     */
    private PreferenceStore() {
        sp = app.getSharedPreferences(SHARE_PREFERENCE_PATH, Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public static void setApplication(final Application inApp) {
        app = inApp;
    }

    public boolean contain(final String key) {
        return sp.contains(key);
    }

    public boolean getBoolean(final String key) {
        return sp.getBoolean(key, false);
    }

    public float getFloat(final String key) {
        return sp.getFloat(key, 0f);
    }

    public int getInt(final String key) {
        // A missing key and a stored -1 both return -1; use contain to tell them apart.
        return sp.getInt(key, -1);
    }

    public String getString(final String key) {
        return sp.getString(key, null);
    }

    public void put(final String key, final float val) {
        // commit writes synchronously before put returns, so each put or remove costs one disk
        // write.
        final SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(key, val);
        edit.commit();
    }

    public void put(final String key, final int val) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, val);
        edit.commit();
    }

    public void put(final String key, final String val) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, val);
        edit.commit();
    }

    public void put(final String key, final boolean val) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, val);
        edit.commit();
    }

    public void remove(final String key) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        edit.commit();
    }
}
