package org.velreria.app07;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens. It sets the subclass's layout (setContentView()), makes the
 * layout's toolbar (R.id.toolbar, the platform Toolbar) the action bar, hands the toolbar's
 * colors to onToolbarSwatchReady, shows the up arrow when the home screen lists this screen
 * (isParentReachable) and takes up back to it (getUpIntent), records the screen view, and calls
 * onDelayedAdLoad once the screen has settled.
 */
public abstract class AndromoActivity extends FragmentActivity {
    private static final String TAG = "AndromoActivity";

    /**
     * Wait before onDelayedAdLoad, so ads do not slow the screen's first layout.
     */
    private static final long DELAYED_AD_LOAD_MILLISECS = 1000;

    private final Handler mAdHandler = new Handler();
    private final Runnable mDelayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Remembers whether a screen is listed by the home screen, so the class names array is read
     * once per screen class. Screens keep one in a static field.
     */
    public static class ParentCheck {
        private Boolean mParentReachable = null;
        private String mHomeDesign = null;

        /**
         * True when the activity's class is one of the names its getParentClassNamesArray gives,
         * that is when the home screen (of the named design, e.g. "material") opens it. The
         * answer is kept for later calls with the same design.
         */
        public boolean isParentReachable(AndromoActivity activity, String homeDesign) {
            if (mParentReachable == null || !EqualityUtils.areEqual(mHomeDesign, homeDesign)) {
                boolean reachable = false;
                String[] classNames = activity.getParentClassNamesArray();
                if (classNames != null) {
                    String className = activity.getClass().getName();
                    for (String name : classNames) {
                        if (className.equals(name)) {
                            reachable = true;
                            break;
                        }
                    }
                }
                mHomeDesign = homeDesign;
                mParentReachable = reachable;
            }
            return mParentReachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getHandleCustomWindowColor()) {
            // The status bar takes the theme's primary color unless the subclass colors the
            // window itself.
            int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
            if (primaryColor != 0) {
                getWindow().setStatusBarColor(primaryColor);
            }
        }

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }

        AndromoFirebaseAnalytics.recordEvent("screen_view", "activity_type",
                getActivityTypeForAnalytics(), "activity_name", getActivityTitleForAnalytics());
        AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "View",
                getActivityTitleForAnalytics(), null);

        mAdHandler.postDelayed(mDelayedAdLoad, DELAYED_AD_LOAD_MILLISECS);
    }

    /**
     * The toolbar's colors go to onToolbarSwatchReady once the subclass's onCreate has built its
     * views (the screens inflate their controls there).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // The toolbar's background and the text color of its theme.
            int backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
            Context toolbarContext = this;
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            }
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColorPrimary(toolbarContext));
        }
    }

    @Override
    protected void onDestroy() {
        mAdHandler.removeCallbacks(mDelayedAdLoad);
        super.onDestroy();
    }

    /**
     * Finishes a subclass's options menu, already inflated with inflater: the preferences item
     * (R.id.preferences) stays only when showPreferences is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up: a detail screen returns to the screen that opened it; any other screen goes to its
     * parent (getUpIntent) when the home screen lists it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                startActivity(getUpIntent());
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar's title (the action bar's, or the window title when there is none).
     */
    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        setTitle(title);
    }

    /**
     * The screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * True to make R.id.toolbar of the layout the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called after onCreate with the toolbar's background color and the text color of the toolbar
     * theme, so the screen can color its own controls to match.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
    }

    /**
     * A detail screen is opened from a list screen; up finishes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the subclass colors the window itself; otherwise the status bar takes the
     * theme's colorPrimary.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether up leads to a parent screen. Screens answer through a ParentCheck.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names the parent (home) screen opens, or null.
     */
    public String[] getParentClassNamesArray() {
        return null;
    }

    /**
     * The intent up starts: the home screen, brought back to the top of the task.
     */
    protected Intent getUpIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Called once, a moment after onCreate, for ads that load after the screen is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The kind of screen, e.g. "Audio", for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screen's title for analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
