/*
 * Gives every screen the same setup. onCreate calls the subclass's setContentView, then, if the
 * subclass enables the toolbar and the layout has one, installs it as the action bar. Up is shown
 * there when the subclass reports a reachable parent. Pressing Up finishes the screen rather than
 * starting the parent. ActivityHelper separately checks the manifest for a declared parent among
 * the names a screen lists.
 */
package com.mivorio.dev230101.app298731;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout, then makes the layout's
 * Toolbar the action bar when the subclass enables it. Up is shown when a parent screen can be
 * reached, and pressing it finishes this screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ActivityHelper {

        /**
         * True when one of the activity's parent class names, relative to the package, names
         * another activity that the manifest declares. The flavor is not used.
         */
        public boolean isParentReachable(Activity activity, String flavor) {
            // Only MivorioActivity subclasses supply parent names, so any other activity has no
            // parent here.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parentClassNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parentClassNames == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            String myClassName = activity.getClass().getName();
            for (String parentClassName : parentClassNames) {
                // Names are made absolute with the application's package name, e.g. package
                // com.example and "MainActivity" give "com.example.MainActivity".
                String className = activity.getPackageName() + "." + parentClassName;
                // A screen that lists its own class is skipped so it cannot count as its own
                // parent.
                if (className.equals(myClassName)) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a component the manifest
                    // does not declare, so reaching the return means the first declared parent
                    // wins.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared, try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, as the toolbar exists only once the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the action bar unchanged and raises no error.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Uses the subclass's own isParentReachable, not ActivityHelper.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Up finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by subclasses once they have filled the menu. The menu is displayed unless hideMenu
     * is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The result is the base class's answer unless hideMenu forces false.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Sets the title shown in the action bar, or the window title when there is no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when no toolbar was installed and the theme provides no
        // action bar.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called when ads may be loaded after a delay. Nothing is loaded here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when a toolbar tint color is known. Nothing is done here.
     */
    protected void onToolbarSwatchReady(int tintColor, int swatchIndex) {
    }

    /**
     * Sets this screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names, relative to the package, of the screens that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returning false skips the toolbar lookup in onCreate, so no action bar is set and Up is
     * never shown.
     */
    protected abstract boolean isToolbarEnabled();
}
