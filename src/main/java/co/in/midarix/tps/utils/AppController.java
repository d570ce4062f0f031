/*
 * The app's Application (named in the manifest): keeps the shared instance, the lazily made
 * database helper, a Glide loader that only reads Glide's disk cache, and the server logout used
 * by the role and children screens. It also makes Glide's network loads follow the "tps.server"
 * setting through VolleyHelper.rewriteUrl.
 */
package co.in.midarix.tps.utils;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.LoginActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.database.DBHelper;
import co.in.midarix.tps.model.Session;

public class AppController extends Application {
    private static AppController mInstance;

    private DBHelper mDBHelper;
    private StreamModelLoader<String> mCacheOnlyStreamLoader;

    public static synchronized AppController sharedInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Every Glide network load (String and Uri models end up as GlideUrl) goes to the URL
        // rewritten for "tps.server"; the cache key stays the URL as written, so cached images
        // are found whatever the setting.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(final GlideUrl model, int width, int height) {
                        GlideUrl rewritten = new GlideUrl(VolleyHelper.rewriteUrl(model.toStringUrl()));
                        return new HttpUrlFetcher(rewritten) {
                            @Override
                            public String getId() {
                                return model.getCacheKey();
                            }
                        };
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    public synchronized DBHelper getDBHelper() {
        if (mDBHelper == null) {
            mDBHelper = new DBHelper(this);
        }
        return mDBHelper;
    }

    /**
     * A loader whose fetcher always fails, so Glide serves the image only from its disk cache
     * (keyed by the URL) and otherwise takes the error drawable and listener path.
     */
    public synchronized StreamModelLoader<String> getCacheOnlyStreamLoader() {
        if (mCacheOnlyStreamLoader == null) {
            mCacheOnlyStreamLoader = new StreamModelLoader<String>() {
                @Override
                public DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
                    return new DataFetcher<InputStream>() {
                        @Override
                        public InputStream loadData(Priority priority) throws Exception {
                            throw new IOException("Not in cache: " + model);
                        }

                        @Override
                        public void cleanup() {
                        }

                        @Override
                        public String getId() {
                            return model;
                        }

                        @Override
                        public void cancel() {
                        }
                    };
                }
            };
        }
        return mCacheOnlyStreamLoader;
    }

    /**
     * Logs the current user out on the server (same call as HomeActivity's drawer logout); on
     * success clears the stored session and opens login on a fresh task. On error nothing is
     * cleared.
     */
    public void logoutUser(final Context context) {
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, "https://api.schoolapp.example/api/user/logout",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            PreferenceManager.sharedInstance().logout();
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Utils.showUnknownError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(context, error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Session session = PreferenceManager.sharedInstance().getSession();
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", session.getUserToken());
                headers.put("Content-Type", "application/json");
                headers.put("device-type", "android");

                String token = FirebaseInstanceId.getInstance().getToken();
                headers.put("device-id", token);

                return headers;
            }
        };
        int socketTimeout = 60000; // 60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        request.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(request);
    }
}
