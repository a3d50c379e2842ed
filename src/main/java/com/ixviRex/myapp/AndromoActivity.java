/*
 * Abstract base activity that fixes the order of screen setup. onCreate first inflates the
 * subclass's content through setContentView. When the subclass enables a toolbar, onCreate then
 * installs the toolbar view as the support action bar and sets the up arrow from
 * isParentReachable. onPostCreate runs after the subclass's own onCreate has finished. It passes
 * the theme's colorPrimary and -1 to onToolbarSwatchReady, then posts onDelayedAdLoad to the decor
 * view so the ad hook runs on a later turn of the main thread.
 */
package com.ixviRex.myapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: inflates the screen's content, sets its toolbar up as the action bar
 * (with the up arrow when a parent screen is reachable) and calls the screen's colour and ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's parent screen can be started. */
    static class ParentChecker {

        /**
         * Returns true when the first of the activity's parent class names
         * (getParentClassNamesArray) is an activity of this app. The style names the look the up
         * arrow is drawn in; every screen uses the toolbar's own.
         */
        boolean isReachable(Activity activity, String style) {
            // The cast means isReachable works only for AndromoActivity instances; any other
            // Activity throws ClassCastException here.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Only parents[0] is tried. resolveActivity returns null when no activity with that
            // class name is declared for this package, so an empty array or an unknown name gives
            // false.
            return parents.length > 0 && activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }

    /** Inflates the screen's content; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * When false, onCreate never calls setSupportActionBar, and setToolbarTitle uses the window
     * title whenever no action bar exists.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Read once in onCreate to decide whether the action bar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * ParentChecker looks only at element 0, so the first entry must be the parent to navigate to.
     */
    public abstract String[] getParentClassNamesArray();

    /** Detail screens are opened from a list screen; none of the audio screens is one. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window itself; the base keeps the theme's colours. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Analytics names of the screen; no analytics service is used, so nothing is sent. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the content exists with the colour for the controls' background (the toolbar's)
     * and the colour for their icons (-1: the toolbar theme's).
     */
    protected abstract void onToolbarSwatchReady(int swatch, int toolbar);

    /** Called when the content-area ad may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must exist before the toolbar lookup below, because findViewById searches
        // the inflated layout.
        setContentView();
        if (isToolbarEnabled()) {
            // When isToolbarEnabled returns true, the inflated layout must contain a Toolbar with
            // id toolbar; any other view type throws ClassCastException in this cast.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // getSupportActionBar is taken right after setSupportActionBar received the toolbar,
            // which is what supplies the action bar here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // post queues the call on the main thread, so onDelayedAdLoad runs after onPostCreate has
        // returned rather than inside it.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleRes) {
        // getSupportActionBar is null when isToolbarEnabled was false and the theme provides no
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /**
     * Finishes the screen's options menu, which the screen has inflated. The app has no menu items
     * common to all screens, so withCommonItems adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        // Returns the platform's result for this menu, which decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
