/*
 * Launch screen that shows the school splash image for a logged-in user, or the default image
 * otherwise. After a fixed delay it routes to login, sign-up, session setup or home based on the
 * stored session. The routing reads the session again when the delay ends, so it reflects any
 * change made during the wait. It also starts cleanup of old file items at launch.
 */
package co.in.midarix.tps.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.database.FileDataSource;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.GoogleApiAvailability;

public class SplashActivity extends AppCompatActivity {
    public static final int DELAY_TIME = 3000;
    private Context mContext;
    private ImageView mIvSplash;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.mContext = this;
        this.mIvSplash = (ImageView) findViewById(R.id.img_splash);
        TextView txtVersionName = (TextView) findViewById(R.id.txt_version_name);
        // The version label is set only if the layout contains that view.
        if (txtVersionName != null) {
            txtVersionName.setText("1.5.10");
        }
        Session session = PreferenceManager.sharedInstance().getSession();
        // A custom image needs both tokens, a current user and a non-empty splash URL; every other
        // path uses the bundled image.
        if (session.getXAuthToken() != null) {
            if (session.getUserToken() != null) {
                User loginRole = session.getCurrentUser();
                if (loginRole == null || TextUtils.isEmpty(loginRole.getSplashScreenURL())) {
                    this.mIvSplash.setImageResource(R.drawable.img_splash);
                } else {
                    showSchoolImage(loginRole.getSplashScreenURL());
                }
            } else {
                this.mIvSplash.setImageResource(R.drawable.img_splash);
            }
        } else {
            this.mIvSplash.setImageResource(R.drawable.img_splash);
        }
        // The file cleanup runs right away on this thread, not after the delay.
        delaySplashScreen(DELAY_TIME);
        FileDataSource.deleteOldFileItems();
    }

    // Tries the cached image first; on failure, loads it from the network into the cache for next time.
    private void showSchoolImage(final String url) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final DisplayMetrics finalDisplayMetrics = displayMetrics;
        // The cache-only loader means this first request never goes to the network. On a cache
        // miss the error drawable, the bundled splash, is shown and onException fires.
        Glide.with(AppController.sharedInstance()).using(AppController.sharedInstance().getCacheOnlyStreamLoader()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.img_splash).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // The target ignores the bitmap, so this load only fills the disk cache at screen
                // size for a later launch; the current screen keeps the fallback.
                Glide.with(AppController.sharedInstance()).load(url).asBitmap().override(finalDisplayMetrics.widthPixels, finalDisplayMetrics.heightPixels).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    }
                });
                // Returning false lets Glide go on to show the error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide set the cached drawable into the view itself.
                return false;
            }
        }).into(this.mIvSplash);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        this.mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void delaySplashScreen(long delayTime) {
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                Session session = PreferenceManager.sharedInstance().getSession();
                // No X-Auth token sends the user to login. With X-Auth but no user token, an
                // existing session goes to session setup and none goes to sign-up. With both
                // tokens, a teacher without a chosen class goes to session setup, and everyone
                // else goes home.
                if (session.getXAuthToken() != null) {
                    if (session.getUserToken() != null) {
                        User loginRole = session.getCurrentUser();
                        if (loginRole instanceof Teacher) {
                            if (session.getCurrentClass() != null) {
                                intent.setClass(SplashActivity.this.mContext, HomeActivity.class);
                            } else {
                                intent.setClass(SplashActivity.this.mContext, SessionActivity.class);
                            }
                        } else {
                            intent.setClass(SplashActivity.this.mContext, HomeActivity.class);
                        }
                    } else if (session.isExist()) {
                        intent.setClass(SplashActivity.this.mContext, SessionActivity.class);
                    } else {
                        intent.setClass(SplashActivity.this.mContext, SignUpActivity.class);
                    }
                } else {
                    intent.setClass(SplashActivity.this.mContext, LoginActivity.class);
                }
                SplashActivity.this.startActivity(intent);
                // Finishing removes the splash from the back stack so back does not return to it.
                SplashActivity.this.finish();
            }
        }, delayTime);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS. Any other code returns false, and a dialog with request
        // code 1 appears only if the user can resolve the error.
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 1).show();
            }
            return false;
        }
        return true;
    }
}
