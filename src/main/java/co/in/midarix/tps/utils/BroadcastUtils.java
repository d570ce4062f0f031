/*
 * Local broadcasts shared by several screens.
 */
package co.in.midarix.tps.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastUtils {
    public static final String MENU_REFRESH_BROADCAST = "MENU_REFRESH_BROADCAST";

    /**
     * Tells the drawer and home grid to redraw (e.g. after a badge count changed).
     */
    public static void sendMenuRefreshBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MENU_REFRESH_BROADCAST));
    }
}
