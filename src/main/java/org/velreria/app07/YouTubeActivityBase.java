package org.velreria.app07;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Base feed activity that shows a feed, and has an "Refresh" button and ActionBar.
 *
 */
abstract public class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "YouTubeActivity";
	/**
	 * Set by onCreate from getURL(). Both receivers compare incoming URLs against it.
	 */
	private String mURL; 
	private YouTubeResponseReceiver mReceiver;
	protected abstract String getURL();
	/**
	 * Stays -1 until startYouTubeService finds the channel row. It is the selection argument for
	 * entry queries and last_update writes.
	 */
	private long mChannelID = -1;
	
	private static final int LOADER_ID = 1;
    private MenuItem mRefresh;
	private boolean mStartProgressWhenActionReady;

	/** The receiver for YouTube send message */
    private YouTubeStartReceiver mStartReceiver;

    int mActivityIndex = -1;
    
	/**
	 * Broadcast receiver that receives the message with the available updated state.
	 */
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// A start notice, sent either as the FEED_STARTING action or as a STARTING extra for
			// this URL, only turns progress on. The receiver stays registered and keeps waiting
			// for the result.
			if (intent.getAction().equals("org.velreria.app07.intent.action.FEED_STARTING") || 
									(url != null && url.equals(mURL) && starting)) {
				startProgress();
				return;
			}
			// Results for other feeds are ignored, so progress keeps running for this one.
			if (url == null || !url.equals(mURL))
				return;

			// Turn off progress
			stopProgress();
			// Unregister this listener
			unregisterYouTubeReceiver();

			// Record the current date as the last completed update date
			String lastUpdate = DateHelper.getCurrentFormattedDate();
			ContentResolver cr = getContentResolver();
			ContentValues cvLastUpdate = new ContentValues();
			cvLastUpdate.put("last_update", lastUpdate);
			// Replaces the empty last_update written when the update began. The next
			// startYouTubeService measures its 5 minute wait from this date.
			cr.update(
					YouTubeFeed.Channels.CONTENT_URI,
					cvLastUpdate,
					"_id=?",
					new String[] { Long.toString(mChannelID) });
		}
	}
	
	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(mURL))
				startProgress();
		}
	}
	
	/**
	 * Back button: just pops this activity off the activity stack.
	 */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the service check and the loader, since both read mURL.
		mURL = getURL();
		
		// Set the current tab if not explicitly set up
		if (mActivityIndex == -1 && !isHidden())
			mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, getCategoryClassNamesResId());
		
		registerYouTubeStartReceiver();
		// Runs before initLoader so that mChannelID is resolved before onCreateLoader builds its
		// query.
		startYouTubeService(false);

		if (mURL != null && !mURL.equals(""))
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
	}
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These are the columns that will be returned in our cursor
        String[] projection =  {
            "_id",
            "title",
            "video_id",
            "description",
            "pubdate",
            "thumb",
        };

        String channelId = Long.toString(mChannelID);
        String[] selectionArgs;
        String where;
        String lastRefreshDate = null;
        // When enabled, only entries with last_update on or after the stored refresh date are
        // shown. Without a stored date, every entry of the channel is shown.
        if (getOnlyShowItemsInFeed())
            lastRefreshDate = getLastRefreshDate(channelId);
        if (lastRefreshDate == null) {
            selectionArgs = new String[] { channelId };
            where = "channel_id = ?";
        } else {
            // Display only items in feed is enabled, so restrict the query by date
            selectionArgs = new String[] { channelId, lastRefreshDate };
            where = "channel_id = ?"
                        + " AND last_update >= ?";
        }

        // Creates a new loader for the Feeds Channel
        return new CursorLoader(
                this,
                YouTubeFeed.Entries.CONTENT_URI, // the uri to query.
                projection, // the columns to retrieve.
                where, // the selection criteria.
                selectionArgs, // the selection arguments.
                null); // the default sort order.
    }

    /**
     * onCreateOptionsMenu(Menu menu) is called when the user presses the Menu button before showing the Menu.
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        mRefresh = menu.findItem(R.id.refresh);
        // Applies a progress request made before the refresh item existed.
        if (mStartProgressWhenActionReady)
        	startProgress();
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() != LOADER_ID)
            return;

        swapCursor(data);
    }

    /***
     * Releases the cursor when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			startYouTubeService(true);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * onPause() gets called when the back key or HOME key is pressed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        // Unregistering mReceiver sets it back to null, which lets onResume start a new check. An
        // update stopped here leaves last_update empty, so the next check starts over.
        unregisterYouTubeStartReceiver();
        unregisterYouTubeReceiver();
		stopProgress();
		// Stop the service, assuming it's running
		Intent serviceIntent = new Intent(this, YouTubeService.class);
		stopService(serviceIntent);
	}

    protected abstract void onProgressStart();

    protected abstract void onProgressStop();

	@Override
	protected void onResume() {
		super.onResume();
		registerYouTubeStartReceiver();
		startYouTubeService(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Does nothing if a receiver is already registered, so it is never registered twice.
	 */
	public void registerYouTubeReceiver() {
		if (mReceiver != null)
			return;
		IntentFilter intentFilter = new IntentFilter("org.velreria.app07.intent.action.FEED_PROCESSED");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mReceiver = new YouTubeResponseReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	public void registerYouTubeStartReceiver() {
		if (mStartReceiver != null)
			return;
		IntentFilter intentFilter = new IntentFilter("org.velreria.app07.intent.action.FEED_STARTING");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mStartReceiver = new YouTubeStartReceiver();
		registerReceiver(mStartReceiver, intentFilter);
	}
	
	protected void startProgress() {
		// If the menu is not built yet, the request is kept and onCreateOptionsMenu replays it.
		if (mRefresh != null) {
			MenuItemCompat.expandActionView(mRefresh);
			mStartProgressWhenActionReady = false;
		} else
			mStartProgressWhenActionReady = true;
	}
	
	public void startYouTubeService(boolean force) {
		startYouTubeService(force, false);
	}

	public void startYouTubeService(boolean force, boolean nextPage) {
		// A non-null mReceiver means an update is already in flight, so a second service start is
		// skipped.
		if (mReceiver != null || mURL == null || mURL.equals("")) // Already updating or no URL
			return;

        ContentResolver cr = getContentResolver();
        
        // Insert or update the channel for this URL
        ContentValues cv = new ContentValues();
        cv.put("title", mURL);
        cv.put("link", mURL);
        
        // URI that contains the Channel that we want to insert
        Uri uri = cr.insert(YouTubeFeed.Channels.CONTENT_URI, cv);
		
		boolean startUpdate = false;
		String viewDate = DateHelper.getCurrentFormattedDate();
		
        Cursor cursor = cr.query(uri, null, null, null, null);
        // If the channel row cannot be read, startUpdate stays false, mChannelID keeps its old
        // value and no service is started.
        if (cursor != null && cursor.moveToFirst()) {
        	mChannelID = ContentUris.parseId(uri);
			if (!force) {

				// Short 5 minute check
				String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
				// An empty value also marks an update that began and never finished, so it
				// triggers a new one.
				if (lastUpdate == null || lastUpdate.equals(""))
					startUpdate = true;
				else {
					Date parsedLastUpdate = DateHelper.parseDate(lastUpdate);
					if (parsedLastUpdate != null) {
						Calendar lastUpdateCalendar = Calendar.getInstance();
						lastUpdateCalendar.setTime(parsedLastUpdate);
						// Example: a last update at 10:00 allows a new one only after 10:05. At
						// exactly 10:05 compareTo returns 0 and no update starts.
						lastUpdateCalendar.add(Calendar.MINUTE, YouTubeFeed.Channels.UPDATE_SPAN);
						Date updateDate = lastUpdateCalendar.getTime();
						Date viewDateDate = DateHelper.parseDate(viewDate);
						if (updateDate != null && viewDateDate != null) {
							startUpdate = updateDate.compareTo(viewDateDate) < 0;
						} else // If present but could not parse, just assume it's been awhile.
							startUpdate = true;
					} else // If not present, it's never been loaded.
						startUpdate = true;
				}
			} else
				startUpdate = true;
	        // Close the initial cursor
	        cursor.close();
        }
        
        if (startUpdate) {
			// Forced refreshes skip onProgressStart().
			if (!force)
				onProgressStart();
			
			IntentFilter intentFilter = new IntentFilter("org.velreria.app07.intent.action.FEED_PROCESSED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mReceiver = new YouTubeResponseReceiver();
			registerReceiver(mReceiver, intentFilter);

			// Temporarily set the feed to being updated:
			ContentValues cvLastUpdate = new ContentValues();
			// An empty last_update flags the channel as updating until YouTubeResponseReceiver
			// writes the finish date.
			cvLastUpdate.put("last_update", "");
			cr.update(
					YouTubeFeed.Channels.CONTENT_URI,
					cvLastUpdate,
					"_id=?",
					new String[] { mChannelID + "" });

			Intent serviceIntent = new Intent(this, YouTubeService.class);
			serviceIntent.putExtra("URL", mURL);
			serviceIntent.putExtra("CHANNEL_ID", mChannelID);
			serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", getRemoveItemsNotInFeed());
			serviceIntent.putExtra("NEXT_PAGE", nextPage);
			startService(serviceIntent);
		} else
			unregisterYouTubeReceiver();
	}

	protected void stopProgress() {
		if (mRefresh != null) {
			MenuItemCompat.collapseActionView(mRefresh);
		}
		// Runs even when the refresh item is missing. It also clears any pending start request.
		onProgressStop();
		mStartProgressWhenActionReady = false;
	}

	protected void unregisterYouTubeReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	protected void unregisterYouTubeStartReceiver() {
		if (mStartReceiver != null) {
			unregisterReceiver(mStartReceiver);
			mStartReceiver = null;
		}
	}
	

	private String getDescription(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }

    // Returns the last full refresh date for this channel, or null if channel doesn't exist or last hasn't been set
    String getLastRefreshDate(String channelId) {
        // Get the channels shared prefs
        SharedPreferences prefs = getSharedPreferences("org.velreria.app07.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (prefs == null)
            return null;

        // Keyed by the channel id as a string. Returns null when no refresh date has been stored.
        return prefs.getString(channelId, null);
    }
    
    protected abstract int getCategoryClassNamesResId();

    protected abstract int getCategoryTitlesResId();

    protected abstract Intent getUpIntent();

    protected abstract boolean getOnlyShowItemsInFeed();

    protected abstract boolean getRemoveItemsNotInFeed();

    protected abstract boolean getSuppressAds();

    protected abstract boolean getSuppressAdMob();

    protected abstract boolean isHidden();
}
