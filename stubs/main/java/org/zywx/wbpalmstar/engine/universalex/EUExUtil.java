/*
 * Stand-in for the hybrid-app engine's resource helper, which is not served by any registry: finds a
 * resource by name in the app's own package.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;

public class EUExUtil {

    private static int getResID(String name, String type) {
        Context context = ActivityThread.currentApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResAnimID(String name) {
        return getResID(name, "anim");
    }

    public static int dipToPixels(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
