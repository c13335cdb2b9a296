/*
 * Tells whether a service class is running by scanning the ActivityManager's running services and
 * matching the full class name.
 */
package com.bridania.regin.wireless.charger.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {

    /**
     * True when the ActivityManager lists a running service of the given class.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no size limit hides a match.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
