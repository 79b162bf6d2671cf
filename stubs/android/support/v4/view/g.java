/*
 * Stand-in for the support library's menu item helper under its shortened name
 * (android.support.v4.view.g). Written from its callers: b(MenuItem) shows an indeterminate
 * progress spinner in place of the refresh action, a(MenuItem) takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    /**
     * Shows progress on the item: its action view becomes an indeterminate ProgressBar.
     */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(org.velreria.app07.R.layout.refresh_progress);
    }

    /**
     * Hides the progress: the item shows its icon again.
     */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
