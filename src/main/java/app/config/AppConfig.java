/*
 * Holds compile-time constants for the build: domains, package names, version fields and flags.
 * Other classes read them directly, and UrlConfig takes siteDomain as its default base domain.
 */
package app.config;

/**
 * @Description: app配置
 **/
public final class AppConfig {

    public static final String siteDomain = "site.example";
    public static final boolean debugEnabled = false;
    /**
     * appPackage names the folder under the storage root where ScreenRecorder writes videos, so
     * changing it moves where new recordings are saved.
     */
    public static final String appPackage = "com.example.yxh22";
    public static final String flavor = "shadow";
    public static final String appCode = "yxh22";
    public static final String versionName = "6.2.4190";
    public static final int versionCode = 4190;
    public static final String appAlias = "yxh22";
    public static final String partnerName = "partner";
    public static final String legacyDomain = "legacy.example";
    public static final String extPackage = "com.example.yxh22.ext";
    public static final String testPackage = "com.example.foza.test3";
    public static final String appKeyToken = "YOUR_SIGN_KEY";
    public static final boolean featureEnabled = true;
    public static final String packageId = "com.example.yxh22";
    public static final String signingHash = "0C7EF1C64A8197E04A8FEC3586069256";
}
