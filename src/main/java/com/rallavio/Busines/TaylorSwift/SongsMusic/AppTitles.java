package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the titles of the app's screens.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * @param context a context
     * @param index the screen's index in the activity_000_classes array
     * @return the manifest label of that screen, or the app's name when there is none
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                CharSequence label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
                if ((label != null) && (label.length() > 0)) {
                    return label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not a declared activity: the app's name is used
            }
        }
        return context.getString(R.string.app_name);
    }
}
