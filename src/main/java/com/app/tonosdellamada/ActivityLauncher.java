/*
 * Starts a screen either from a ready Intent or from a class name under the app's package. Both
 * launch paths call ActivityHooks.beforeLaunch first and then hand a LaunchTask to
 * ActivityHooks.launch. A named class that is not an Activity is instead instantiated and each of
 * its declared methods named runIntent is invoked with the calling activity.
 */
package com.app.tonosdellamada;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchIntent(Activity activity, Intent intent) {
        ActivityHooks.beforeLaunch();
        ActivityHooks.launch(activity, new LaunchTask(activity, intent));
    }

    public static void launchActivityByName(Activity activity, String className, String label) {
        // The name is taken relative to the package; for example "Settings" becomes
        // "com.app.tonosdellamada.Settings".
        String fullName = activity.getPackageName() + "." + className;
        try {
            Class targetClass = Class.forName(fullName);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(activity, targetClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHooks.beforeLaunch();
                ActivityHooks.launch(activity, new LaunchTask(activity, intent));
                return;
            }
            // This needs an accessible no-argument constructor, otherwise the exception is caught
            // below and nothing runs.
            Object instance = targetClass.newInstance();
            for (Method method : targetClass.getDeclaredMethods()) {
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, activity);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        } catch (ClassNotFoundException e) {
            String err = "Unknown class '" + fullName + "' for '" + label + "' activity.";
            Log.e("ActivityLauncher", err);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
