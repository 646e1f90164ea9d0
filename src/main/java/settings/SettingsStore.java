package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import app.config.AppConfig;

/**
 * @Description: 本地设置 (环境, 域名), kept in the app's SharedPreferences
 **/
public class SettingsStore {
    public static final String PREFS_NAME = "settings";
    public static final String KEY_ENVIRONMENT = "environment";
    public static final String KEY_DOMAIN = "domain";

    public static SettingsStore instance = new SettingsStore();

    public static SettingsStore getInstance() {
        return instance;
    }

    // Looked up on each call, so it always follows the Application that Utils holds.
    public SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getEnvironment() {
        return prefs().getString(KEY_ENVIRONMENT, "");
    }

    public void setEnvironment(String environment) {
        prefs().edit().putString(KEY_ENVIRONMENT, environment).apply();
    }

    public String getDomain() {
        return prefs().getString(KEY_DOMAIN, AppConfig.siteDomain);
    }
}
