package org.velreria.app07;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Fetches a YouTube feed into the YouTubeFeed provider off the main thread. It broadcasts
 * FEED_STARTING before the fetch and FEED_PROCESSED after it, each with the feed URL in the
 * "URL" extra, which the feed screens compare with their own URL.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";

    public static final String ACTION_FEED_STARTING = "org.velreria.app07.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "org.velreria.app07.intent.action.FEED_PROCESSED";

    /**
     * Per channel (keyed by the channel id as text): the date the last full refresh began. Every
     * entry stored by that refresh has a last_update on or after it.
     */
    static final String REFRESH_DATES_PREFS_NAME = "org.velreria.app07.YouTubeRefreshDates";

    public YouTubeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);

        sendFeedBroadcast(ACTION_FEED_STARTING, url);

        String refreshDate = DateHelper.getCurrentFormattedDate();
        ContentResolver cr = getContentResolver();
        YouTubeConnector connector = new YouTubeConnector(this);
        // A next page request continues from the stored page token and keeps the items already
        // shown; a full refresh starts from the first page.
        boolean ok = connector.getYouTubeItems(url, channelId, cr, nextPage);

        if (ok && !nextPage) {
            SharedPreferences prefs = getSharedPreferences(REFRESH_DATES_PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(Long.toString(channelId), refreshDate).commit();
            if (removeItemsNotInFeed) {
                cr.delete(YouTubeFeed.Entries.CONTENT_URI,
                        YouTubeFeed.Entries.CHANNEL_ID + "=? AND " + YouTubeFeed.Entries.LAST_UPDATE + "<?",
                        new String[] { Long.toString(channelId), refreshDate });
            }
        } else if (!ok) {
            showError(connector.getLastErrorMsg());
        }

        sendFeedBroadcast(ACTION_FEED_PROCESSED, url);
    }

    private void sendFeedBroadcast(String action, String url) {
        Intent broadcast = new Intent(action);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("URL", url);
        sendBroadcast(broadcast);
    }

    private void showError(final String message) {
        if (message == null || message.equals(""))
            return;
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
