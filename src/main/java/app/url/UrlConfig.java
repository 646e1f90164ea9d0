/*
 * Builds the service base URLs from a scheme, a base domain and the environment stored in
 * SettingsStore, and keeps them in one eagerly created shared instance. rebuildUrls recomputes
 * every URL field from the current state. resetDomain and switchEnvironment change that state and
 * then rebuild, so each getter's value reflects the state at the last rebuild.
 */
package app.url;

import app.config.AppConfig;
import settings.SettingsStore;

/**
 * @Description: 域名配置
 **/
public class UrlConfig {
    /**
     * Created at class load, and its constructor reads SettingsStore, so SettingsStore must be
     * usable by then.
     */
    public static UrlConfig instance = new UrlConfig();

    public static UrlConfig getInstance() {
        return instance;
    }

    public String scheme = "https"; // 协议 http https
    public String baseDomain; // 主域名
    public String gameDomain = "games.example";
    /**
     * Unlike baseDomain, neither of these changes in resetDomain.
     */
    public String clickDomain = "clicks.example";

    // name() is persisted and compared, so the constant names must stay
    public enum Environment {
        a,
        c,
    }

    public boolean isPrimaryEnv() {
        String environment = SettingsStore.getInstance().getEnvironment();
        return Environment.a.name().equalsIgnoreCase(environment);

    }

    public boolean isSecondaryEnv() {
        String environment = SettingsStore.getInstance().getEnvironment();
        return Environment.c.name().equalsIgnoreCase(environment);
    }

    // 环境对应的api url  部分域名需要拼接特定字符
    public String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }

    public String siteUrl;

    public String getSiteUrl() {
        return siteUrl;
    }

    public String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String clickUrl;

    public String getClickUrl() {
        return clickUrl;
    }

    public String userUrl;

    public String getUserUrl() {
        return userUrl;
    }

    public String gameUrl;

    public String getGameUrl() {
        // Returns an empty string rather than null.
        return this.gameUrl == null ? "" : this.gameUrl;
    }

    public boolean isDefaultDomain() {
        String domain = SettingsStore.getInstance().getDomain();
        return domain.equalsIgnoreCase(AppConfig.siteDomain);
    }

    public UrlConfig() {
        this.baseDomain = AppConfig.siteDomain;
        rebuildUrls();
    }

    public final void rebuildUrls() {
        String environment = SettingsStore.getInstance().getEnvironment();
        String api = "yxh22";
        String click = "click";
        String game = "game";
        String user = "u";
        if (Environment.a.name().equalsIgnoreCase(environment)) {
            api = "aaapi";
            click = "aaclick";
            game = "aagame";
            user = "aau";
        } else if (Environment.c.name().equalsIgnoreCase(environment)) {
            api = "ccapi";
            click = "ccclick";
            game = "ccgame";
            user = "ccu";
        }
        this.apiUrl = (scheme + "://" + api + "." + baseDomain + "/");
        this.userUrl = (scheme + "://" + user + "." + baseDomain + "/");
        this.gameUrl = (scheme + "://" + game + "." + gameDomain + "/");
        this.siteUrl = (scheme + "://" + "yxh22" + "." + baseDomain + "/");
        this.imageUrl = (scheme + "://" + "image" + "." + baseDomain + "/");
        this.clickUrl = ("https://" + click + "." + clickDomain + "/");
    }

    /**
     * A stored domain equal to the default domain gives https with the default domain. Any
     * other stored domain gives plain http.
     */
    public void resetDomain() {
        if (isDefaultDomain()) {
            this.scheme = "https";
            this.baseDomain = AppConfig.siteDomain;
        } else {
            this.scheme = "http";
            this.baseDomain = SettingsStore.getInstance().getDomain();
        }
        rebuildUrls();
    }
    public void switchEnvironment(Environment environment) {
        // A null environment is stored as an empty string, which matches neither constant, so the
        // rebuild uses the default host prefixes.
        SettingsStore.getInstance().setEnvironment(environment == null ? "": environment.name());
        rebuildUrls();
    }
}
