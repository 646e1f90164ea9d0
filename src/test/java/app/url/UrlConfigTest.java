/*
 * Checks how UrlConfig builds its six URLs from the stored environment and domain. Robolectric
 * gives each test fresh preferences, so every test begins with nothing stored. Environment a or c
 * adds an aa or cc prefix to the API, user, game and click hosts, leaving the site and image URLs
 * alone, and null goes back to the defaults. A domain written straight into preferences is only
 * used once resetDomain is called, and it changes the scheme and host of the site-based URLs.
 */
package app.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // UrlConfig stores and reads through SettingsStore, which needs the application from
        // Utils.
        Utils.init(app);
    }

    /**
     * Compares all six getters at once, in the order api, user, game, site, image, click.
     */
    private static void assertUrls(UrlConfig config, String api, String user, String game, String site,
                                   String image, String click) {
        assertEquals(api, config.getApiUrl());
        assertEquals(user, config.getUserUrl());
        assertEquals(game, config.getGameUrl());
        assertEquals(site, config.getSiteUrl());
        assertEquals(image, config.getImageUrl());
        assertEquals(click, config.getClickUrl());
    }

    @Test
    public void nothingStoredGivesTheDefaultUrls() {
        // A new UrlConfig reads preferences when built, so with nothing stored it starts on the
        // defaults.
        UrlConfig config = new UrlConfig();

        // API and site URL are the same host when no environment is chosen.
        assertUrls(config, "https://yxh22.site.example/", "https://u.site.example/",
                "https://game.games.example/", "https://yxh22.site.example/",
                "https://image.site.example/", "https://click.clicks.example/");
        assertFalse(config.isPrimaryEnv());
        assertFalse(config.isSecondaryEnv());
        assertTrue(config.isDefaultDomain());
    }

    @Test
    public void switchEnvironmentChangesPrefixesAndIsKept() {
        UrlConfig config = new UrlConfig();

        // Environment a turns the yxh22 API host into aaapi, and u, game and click into aau,
        // aagame and aaclick.
        config.switchEnvironment(UrlConfig.Environment.a);
        assertUrls(config, "https://aaapi.site.example/", "https://aau.site.example/",
                "https://aagame.games.example/", "https://yxh22.site.example/",
                "https://image.site.example/", "https://aaclick.clicks.example/");
        assertTrue(config.isPrimaryEnv());
        assertFalse(config.isSecondaryEnv());

        // Switching again replaces the prefix rather than stacking it, and the primary and
        // secondary flags swap.
        config.switchEnvironment(UrlConfig.Environment.c);
        assertEquals("https://ccapi.site.example/", config.getApiUrl());
        assertEquals("https://ccu.site.example/", config.getUserUrl());
        assertEquals("https://ccgame.games.example/", config.getGameUrl());
        assertEquals("https://ccclick.clicks.example/", config.getClickUrl());
        assertTrue(config.isSecondaryEnv());
        assertFalse(config.isPrimaryEnv());
        // A later start reads the stored choice.
        assertEquals("https://ccapi.site.example/", new UrlConfig().getApiUrl());

        // Null clears the environment, giving the default API and click URLs and neither flag.
        config.switchEnvironment(null);
        assertEquals("https://yxh22.site.example/", config.getApiUrl());
        assertEquals("https://click.clicks.example/", config.getClickUrl());
        assertFalse(config.isPrimaryEnv() || config.isSecondaryEnv());
    }

    @Test
    public void resetDomainFollowsTheStoredDomain() {
        UrlConfig config = new UrlConfig();
        config.resetDomain();
        assertEquals("https://yxh22.site.example/", config.getApiUrl());

        // Writes the domain directly, with commit, so resetDomain finds it in preferences.
        app.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SettingsStore.KEY_DOMAIN, "mirror.example").commit();
        // isDefaultDomain reads the stored value, so it turns false before any reset.
        assertFalse(config.isDefaultDomain());
        config.resetDomain();
        // A second reset keeps the stored domain.
        config.resetDomain();

        // The site, user and image hosts move to mirror.example over http, game keeps
        // games.example but uses http, and click stays unchanged on https.
        assertUrls(config, "http://yxh22.mirror.example/", "http://u.mirror.example/",
                "http://game.games.example/", "http://yxh22.mirror.example/",
                "http://image.mirror.example/", "https://click.clicks.example/");
    }
}
