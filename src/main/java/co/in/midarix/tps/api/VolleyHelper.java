/*
 * Holds the app's single Volley RequestQueue (disk cache in the app's cache dir). Every request
 * URL passes through rewriteUrl: when the system property "tps.server" is set, the scheme and
 * host of the URL are swapped for it and the path and query kept; otherwise URLs go out as written.
 */
package co.in.midarix.tps.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import co.in.midarix.tps.utils.AppController;

public class VolleyHelper {
    private static final String SERVER_PROPERTY = "tps.server";
    private static final String CACHE_DIR = "volley";

    private static VolleyHelper mInstance;
    private RequestQueue mRequestQueue;

    private VolleyHelper() {
    }

    public static synchronized VolleyHelper getInstance() {
        if (mInstance == null) {
            mInstance = new VolleyHelper();
        }
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            File cacheDir = new File(AppController.sharedInstance().getCacheDir(), CACHE_DIR);
            // Built by hand: Volley.newRequestQueue needs Apache HttpClient on old platforms.
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return VolleyHelper.rewriteUrl(originalUrl);
                }
            });
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * Swaps scheme and host (and port) of the URL for the "tps.server" property, read on every
     * call; e.g. with http://127.0.0.1:8080 set, https://backend.example/api/alert?page=1 becomes
     * http://127.0.0.1:8080/api/alert?page=1. Unset, or a URL without a scheme, is returned as is.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int pathStart = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }
}
