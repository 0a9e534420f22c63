/*
 * Wraps two preference stores. A private named file is read and written by the typed get and put
 * methods. The default shared preferences are read only by getSetting, which falls back to values
 * in DEFAULTS. Each put saves with commit(), which finishes writing before it returns, so a read
 * right after sees the new value. Every method returns early on a null key, and the getters then
 * return a fixed value instead of the given default.
 */
package jp.garvefen.oacentral;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 本アプリで永続データ(Settings)を操作するためのラッパークラス
 */
public class CameraPreferences {
    /**
     * 設定値を永続化するためのオブジェクト
     */
    private SharedPreferences appPrefs = null;
    private SharedPreferences defaultPrefs = null;
    /**
     * All fallbacks are stored as strings, so numeric ones come back as text such as "1". The
     * lookup is exact and case-sensitive, and a key not listed here falls back to null.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("kEY:setting.LiveViewTouchMode", String.valueOf(1));
        DEFAULTS.put("KEY:setting.RecViewMode", "9999");
        DEFAULTS.put("KEY:setting.SendGeoLocation", "true");
        DEFAULTS.put("KEY:setting.LiveViewReso", String.valueOf(1));
        DEFAULTS.put("KEY:setting.DisplayTimaerCount", "true");
        DEFAULTS.put("KEY:setting.ColorRingPos", String.valueOf(1));
        DEFAULTS.put("KEY:setting.SaveDesination", String.valueOf(1));
        DEFAULTS.put("KEY:setting.SaveSize", "2048x1536");
        DEFAULTS.put("KEY:setting.DeleteGeoLocation", "false");
    }

    /**
     * コンストラクタ
     *
     * @param context SharedPreferencesオブジェクトの作成時に必要なApplicationContextを指定する
     */
    public CameraPreferences(Context context) {
        appPrefs = context.getSharedPreferences("jp.garvefen.pasm.preference",Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the stored string, or else the DEFAULTS entry, or else null. A value of another type
     * stored under the key makes SharedPreferences.getString throw ClassCastException.
     */
    public String getSetting(String aKey) {
        if(defaultPrefs == null || aKey == null) {
            return null;
        }
        String dfValue = DEFAULTS.get(aKey);
        String value = defaultPrefs.getString(aKey, dfValue);
        return value;
    }

    public void putBoolean(String aKey, boolean aValue) {
        if(appPrefs == null || (aKey == null))
            return;
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean(aKey, aValue);
        editor.commit();
    }
    public String getString(String aKey, String defaultValue) {
        if(appPrefs == null || (aKey == null))
            return "";
        return appPrefs.getString(aKey, defaultValue);
    }
    public void putInt(String aKey, int aValue) {
        if(appPrefs == null || (aKey == null))
            return;
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt(aKey, aValue);
        editor.commit();
    }

    /**
     * 保存済み設定値を取得する(boolean型)
     *
     * @param aKey 設定value(boolean型)のキー
     *
     * @return 対応する保存済み設定値
     */
    public boolean getBoolean(String aKey, boolean defaultvalue) {
        // With a null key the given default is ignored and true is returned. In the same case
        // getInt and getLong return 0 and getString returns an empty string.
        if(appPrefs == null || (aKey == null))
            return true;
        return appPrefs.getBoolean(aKey, defaultvalue);
    }

    /**
     * 保存済み設定値を取得する(int型)
     *
     * @param aKey 設定value(int型)のキー
     *
     * @return 対応する保存済み設定値
     */
    public int getInt(String aKey, int defaultvalue) {
        if(appPrefs == null || (aKey == null))
            return 0;
        return appPrefs.getInt(aKey, defaultvalue);
    }
    public void putLong(String aKey, long aValue) {
        if(appPrefs == null || (aKey == null))
            return;
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putLong(aKey, aValue);
        editor.commit();
    }
    public long getLong(String aKey, long defaultvalue) {
        if(appPrefs == null || (aKey == null))
            return 0;
        return appPrefs.getLong(aKey, defaultvalue);
    }
    public void putString(String aKey, String aValue) {
        if(appPrefs == null || (aKey == null))
            return;
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString(aKey, aValue);
        editor.commit();
    }
}
