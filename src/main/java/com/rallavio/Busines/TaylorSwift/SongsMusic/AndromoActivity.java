package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout, installs the layout's toolbar as the
 * action bar and reports the toolbar's colour, and declares the hooks that each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;                                                          // the layout's toolbar, or null

    /**
     * Tells whether a screen's parent activity can be reached with the up button.
     */
    public static class ParentChecker {
        /**
         * @param activity the screen
         * @param style the screen's style name
         * @return true if the screen's parent class names hold another activity of this package
         *         that the manifest declares
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Reports the toolbar's colour once the screen's own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                primaryColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(primaryColor, -1);
    }

    /**
     * Sets the toolbar's title.
     * @param resId the title's string resource
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Finishes the screen's options menu.
     * @param inflater the menu inflater
     * @param menu the menu
     * @param alwaysShow true to show the menu even when it has no visible item
     * @return true if the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean alwaysShow) {
        return alwaysShow || menu.hasVisibleItems();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * @return the screen's title for analytics
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the screen's type for analytics
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return the class names, relative to the package, of the screens that may be this one's parent
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * @return true if the screen sets its own window colours
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return true if the screen shows the details of an item
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if the up button leads to a parent screen
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return true if the layout's toolbar is the action bar
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when an ad whose loading was put off may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's colours.
     * @param primaryColor the toolbar's colour, or -1
     * @param iconSwatchColor the colour for icons, or -1 to use the toolbar theme
     */
    protected void onToolbarSwatchReady(int primaryColor, int iconSwatchColor) {
    }
}
