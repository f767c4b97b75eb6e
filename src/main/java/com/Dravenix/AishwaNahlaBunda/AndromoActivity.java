/*
 * Base activity that the app's screens extend. onCreate first initialises ConnectivityHelper with
 * the application context, then asks the subclass for its layout, and only then, when
 * isToolbarEnabled holds, installs the toolbar and sets the Up arrow from isParentReachable; the
 * toolbar is looked up in the layout just set, so this order is needed. onPostCreate later hands
 * the theme's colorPrimary to onToolbarSwatchReady. A subclass that wants Up must override both
 * getParentClassNamesArray and isParentReachable.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view, the toolbar as action bar, and Up navigation to the
 * first parent class that is not the screen itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent to go Up to. */
    static class ParentReachability {

        public ParentReachability() {
        }

        /** True when the activity's parent class names include a class other than its own. */
        boolean isReachable(Activity activity, String style) {
            // Only AndromoActivity subclasses can supply parent class names, so any other activity
            // counts as having no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String self = activity.getClass().getName();
            // Example: for a screen named X, the array {X} gives false and {X, Y} gives true,
            // because Y is a class other than X.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The empty default means no parent, so the Up search in onOptionsItemSelected finds nothing
     * and falls through.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called from onPostCreate with the theme's colorPrimary and -1 (no text colour). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Hook for screens that load ads; does nothing here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityHelper.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            // setContentView has already run, so the layout's toolbar view can be found; the cast
            // requires that view to be a Toolbar.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes a screen's options menu; the screen has already inflated it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled here, and only when a parent is reachable; all other items, and
        // screens without a parent, go to AppCompatActivity.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final String self = getClass().getName();
            for (String name : getParentClassNamesArray()) {
                if (!self.equals(name)) {
                    // The first name other than this class is started, and this screen is not
                    // finished, so it stays below the parent on the back stack.
                    startActivity(new Intent().setClassName(this, name));
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
