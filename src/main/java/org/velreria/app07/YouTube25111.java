/*
 * The feed screen for one YouTube channel, built on YouTubeActivityBase through its overrides.
 * They supply the layout, the list adapter, the feed URL from a string resource, how the progress
 * view is shown, the category arrays, the Up target and a set of fixed flags. Ads are left on, and
 * items that drop out of the feed are removed.
 */
package org.velreria.app07;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The YouTube feed screen. Its feed URL is the R.string.YouTube25111_url setting.
 */
public class YouTube25111 extends YouTubeActivityBase {

    /**
     * Static, so every instance of this screen shares one ParentCheck; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires super.onCreate to run first, so the title is set only after the base
        // activity is created.
        setToolbarTitle(R.string.YouTube25111_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected CursorItemAdapter<?> createAdapter() {
        // The adapter starts with a null cursor and shows ads because getSuppressAds returns
        // false. It is tied to the same URL that getURL reads.
        return new YouTubeCursorAdapter(this, null, !getSuppressAds(),
                R.layout.youtube_list_row, 0, false, getURL());
    }

    @Override
    protected String getURL() {
        return getString(R.string.YouTube25111_url);
    }

    @Override
    protected void onProgressStart() {
        findViewById(R.id.youtube_progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressStop() {
        findViewById(R.id.youtube_progress).setVisibility(View.GONE);
    }

    @Override
    protected int getCategoryClassNamesResId() {
        return R.array.activity_000_classes;
    }

    @Override
    protected int getCategoryTitlesResId() {
        return R.array.activity_000_titles;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array that getCategoryClassNamesResId names, so the parent list and the
        // category list always match.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up goes to the home screen, brought back to the top of the task.
     */
    @Override
    protected Intent getUpIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, if HomeActivity is already in the task, the activities
        // above it are finished and that instance gets the intent in onNewIntent; no new copy is
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected boolean getOnlyShowItemsInFeed() {
        return false;
    }

    @Override
    protected boolean getRemoveItemsNotInFeed() {
        // When this flag reaches YouTubeService as REMOVE_ITEMS_NOT_IN_FEED, a full refresh
        // deletes the channel's entries that were stamped before the refresh began.
        return true;
    }

    @Override
    protected boolean getSuppressAds() {
        return false;
    }

    @Override
    protected boolean getSuppressAdMob() {
        return false;
    }

    @Override
    protected boolean isHidden() {
        return false;
    }
}
