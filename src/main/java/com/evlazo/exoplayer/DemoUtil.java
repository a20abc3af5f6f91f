package com.evlazo.exoplayer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Helpers for the player.
 */
public class DemoUtil {

    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private DemoUtil() {
    }

    /**
     * Makes HttpURLConnection keep the cookies the stream server sets (for example on the
     * playlist) and send them with the requests that follow. Repeated calls change nothing.
     */
    public static void setDefaultCookieManager() {
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
    }
}
