/*
 * Turns rows of a feed-entry cursor into YouTubeItem view models for a list and handles taps on
 * them. getItemToBind reads the title, description and publication-date columns, and the thumbnail
 * column when media support is on. It cleans the description and builds the item with this adapter
 * as both click listeners. List changes are diffed through YouTubeDiffCallback, which matches rows
 * by id and compares those same columns. A tap opens the row's video in an app for the vnd.youtube
 * scheme or else a web watch page, and a long press shares the watch link through a chooser.
 */
package org.velreria.app07;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.net.Uri;
import android.support.v7.util.DiffUtil;
import android.view.View;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.signature.StringSignature;

import java.util.Date;
import java.util.List;

public class YouTubeCursorAdapter extends CursorItemAdapter<YouTubeItem>
        implements ItemClickListener, ItemLongClickListener {
    private static final String TAG = "YouTubeCursorAdapter";

    /**
     * When false, getItemToBind never reads the thumbnail column and passes a null thumbnail URL;
     * the constructor starts it at true.
     */
    protected boolean mMediaSupport;
    protected boolean mSupportsAds;
    /**
     * Theme colorPrimary, resolved once at construction; items get it only when toolbarColor()
     * returns 0.
     */
    private int primaryColor;

    public YouTubeCursorAdapter(Context context, Cursor c, boolean supportsAds,
                           int layoutID, int colorBackgroundType,
                           boolean autoColors, String signature) {
        super(c, new SingleLayoutPositionBinder(layoutID), colorBackgroundType, autoColors, signature);
        setImageFallbackColorFromToolbar(true);
        this.primaryColor = ThemeUtils.getColor(context, R.attr.colorPrimary);
        mMediaSupport = true;
        mSupportsAds = supportsAds;
    }

    /**
     * Builds the Glide cache signature for a thumbnail from the raw publication-date text, so a
     * row whose date changes gets a new cache key and its image is fetched again. Null or empty
     * text falls back to the shared empty signature.
     */
    private Key getSignature(String pubDate) {
        Key signature;
        if (pubDate == null || pubDate.equals("")) {
            signature = EmptySignature.obtain();
        } else {
            signature = new StringSignature(pubDate);
        }
        return signature;
    }

    /**
     * YouTubeDiffCallback snapshots both cursors into lists before comparing; the false argument
     * turns off move detection, so a reordered row is reported as a removal plus an insertion.
     */
    @Override
    protected DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor,
                                int oldIdColumn, int newIdColumn) {
        return DiffUtil.calculateDiff(new YouTubeDiffCallback(oldCursor, newCursor,
                oldIdColumn, newIdColumn), false);
    }

    @Override
    public YouTubeItem getItemToBind(Context context, Cursor cursor, int layoutId) {
        // A null cursor yields no item instead of throwing.
        if (cursor == null) {
            return null;
        }

        String thumbUrl = null;

        if (mMediaSupport) {
            thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeFeed.Entries.THUMB));
        }

        String title = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeFeed.Entries.TITLE));
        String description = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeFeed.Entries.DESCRIPTION));
        if (description != null) {
            // A description that only repeats the title, or is empty, becomes null. Otherwise only
            // leading whitespace is stripped: "\n  Intro  " becomes "Intro  ", keeping the
            // trailing spaces.
            if (description.equals(title) || description.equals("")) {
                description = null;
            } else {
                description = description.replaceAll("^\\s+", "");
            }
        }

        String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow(YouTubeFeed.Entries.PUBDATE));
        Date pubDate = null;
        // Parsing is skipped for null or empty text, leaving pubDate null; the unparsed string
        // still feeds getSignature below.
        if (pubDateString != null && !pubDateString.equals("")) {
            pubDate = DateHelper.parseDate(pubDateString);
        }

        // For the primary color, a nonzero toolbar color wins and 0 counts as unset, falling back
        // to the theme's colorPrimary.
        return new YouTubeItem.Builder()
                .title(title)
                .description(description)
                .pubDate(pubDate)
                .thumbnail(thumbUrl, getSignature(pubDateString))
                .autoColorsEnabled(autoColorsEnabled)
                .backgroundType(backgroundType)
                .isDarkTheme(isDarkTheme())
                .context(context)
                .layoutId(layoutId)
                .clickListener(this)
                .longClickListener(this)
                .primaryColor(toolbarColor() != 0 ? toolbarColor() : primaryColor)
                .build();
    }


    /**
     * Nothing extra is set up on a newly created item binding.
     */
    @Override
    protected void onCreateItemBinding(ViewDataBinding binding) {}

    @Override
    public void onItemClick(View view, ItemViewHolder viewHolder) {
        int pos = viewHolder.getAdapterPosition();
        Cursor itemCursor = getCursor(pos);

        // A negative adapter position means the holder is not tied to a row, and then nothing is
        // opened.
        if (pos >= 0) {
            String videoId = itemCursor.getString(itemCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.VIDEO_ID));

            // Empty when the row has no video id, and then neither branch below builds an intent,
            // so nothing opens. Id "abc" gives a watch URL ending in v=abc.
            String webURL = (videoId == null || videoId.equals("")) ? "" :
                                                     "http://www.youtube.com/watch?v=" + videoId;
            Intent intent = null;

            if (videoId != null && !videoId.equals("")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
                PackageManager pm = view.getContext().getPackageManager();
                // Checks whether any activity handles the vnd.youtube URI; if none does, the
                // intent is replaced by one for the web watch URL.
                List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activityList.size() == 0) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                }
            } else if (webURL != null && !webURL.equals("")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
            }

            if (intent != null) {
                // If launching fails with ActivityNotFoundException, one more attempt opens the
                // web URL, and any exception from that attempt is caught so it does not reach the
                // caller.
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                    try {
                        view.getContext().startActivity(browser);
                    } catch (Exception exc) {}
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, ItemViewHolder viewHolder) {
        int pos = viewHolder.getAdapterPosition();
        Cursor itemCursor = getCursor(pos);

        if (pos >= 0) {
            // Builds a plain-text share of the watch link followed by ": ", shown through a
            // chooser titled with the share_using string.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            String videoId = itemCursor.getString(itemCursor.getColumnIndexOrThrow(YouTubeFeed.Entries.VIDEO_ID));
            String shareString = "http://www.youtube.com/watch?v=" + videoId;
            if (!shareString.equals("")) {
                shareString += ": ";
            }
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            view.getContext().startActivity(Intent.createChooser(intent,
                                                view.getContext().getString(R.string.share_using)));
        }

        // Returns true, marking the long press as consumed, even when the position is negative and
        // nothing is shared.
        return true;
    }

    /**
     * Changes only the stored flag.
     */
    public void setSupportsAds(boolean supportsAds) {
        mSupportsAds = supportsAds;
    }
}
