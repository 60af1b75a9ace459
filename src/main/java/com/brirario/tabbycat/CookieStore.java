/*
 * Thin static wrapper over the WebView CookieManager singleton, which is fetched on first use and
 * cached in m.
 */
package com.brirario.tabbycat;

import android.webkit.CookieManager;

public class CookieStore {
    private static android.webkit.CookieManager m = null;

    private static android.webkit.CookieManager getManager()
    {
        if(m == null)
            m = android.webkit.CookieManager.getInstance();
        return m;
    }

    /**
     * Returns the cookie string stored for the URL s.
     */
    public static String getCookie(String s)
    {
        return getManager().getCookie(s);
    }

    public static void setCookie(String url, String cookie)
    {
        getManager().setCookie(url,cookie);
    }

    public static boolean hasCookies()
    {
        return getManager().hasCookies();
    }
}
