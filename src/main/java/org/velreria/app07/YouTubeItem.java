/*
 * An immutable model of one feed row, assembled by its Builder and pushed into a row's views by
 * bind. bind sets the three texts through setText, which hides a view whose text is null or empty.
 * It wraps the optional listeners so they receive the holder, and shows a solid color until Glide
 * delivers the thumbnail. The Builder keeps only what bind uses.
 */
package org.velreria.app07;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.util.Date;

/**
 * One row of a YouTube feed list: title, description, date and thumbnail, and the listeners of
 * the row. bind puts them into the row's views.
 */
public class YouTubeItem {
    private final String mTitle;
    private final String mDescription;
    private final Date mPubDate;
    private final String mThumbUrl;
    /**
     * Passed to Glide's signature, so a different key makes Glide treat the same URL as a new
     * image and load it again.
     */
    private final Key mThumbSignature;
    /**
     * Used for date formatting and as the Glide context; bind needs it set whenever the row has a
     * date or a thumbnail view.
     */
    private final Context mContext;
    private final ItemClickListener mClickListener;
    private final ItemLongClickListener mLongClickListener;
    /**
     * Defaults to 0 when primaryColor is never called; ColorDrawable(0) is fully transparent, so
     * the thumbnail slot then shows nothing.
     */
    private final int mPrimaryColor;

    /**
     * Copies the builder's values, so later builder calls don't change an item already built.
     */
    private YouTubeItem(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPubDate = builder.mPubDate;
        mThumbUrl = builder.mThumbUrl;
        mThumbSignature = builder.mThumbSignature;
        mContext = builder.mContext;
        mClickListener = builder.mClickListener;
        mLongClickListener = builder.mLongClickListener;
        mPrimaryColor = builder.mPrimaryColor;
    }

    /**
     * The date as an abbreviated date, or null when there is none.
     */
    public String getFormattedDate() {
        // A null result reaches setText, which hides the date view.
        if (mPubDate == null)
            return null;
        return DateUtils.formatDateTime(mContext, mPubDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Puts the item into the row of holder: the texts (a missing one hides its view), the
     * listeners, and the thumbnail, which shows the primary color until it is loaded or when it
     * can't be.
     */
    public void bind(final ItemViewHolder holder) {
        View row = holder.itemView;
        setText((TextView) row.findViewById(R.id.youtube_title), mTitle);
        setText((TextView) row.findViewById(R.id.youtube_description), mDescription);
        setText((TextView) row.findViewById(R.id.youtube_date), getFormattedDate());

        // A listener is set or cleared on every bind, so a recycled row never keeps the previous
        // item's listener.
        row.setOnClickListener(mClickListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onItemClick(v, holder);
            }
        });
        row.setOnLongClickListener(mLongClickListener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's return value decides whether the long click counts as consumed.
                return mLongClickListener.onItemLongClick(v, holder);
            }
        });

        final ImageView thumbnail = (ImageView) row.findViewById(R.id.youtube_thumbnail);
        if (thumbnail != null) {
            final Drawable fallback = new ColorDrawable(mPrimaryColor);
            // Set before the load starts, so a recycled row doesn't show the previous item's
            // thumbnail while the new one loads; if the load fails it stays.
            thumbnail.setImageDrawable(fallback);
            Glide.with(mContext).load(mThumbUrl).signature(mThumbSignature).into(new StatelessTarget<GlideDrawable>(holder) {
                @Override
                public void getSize(SizeReadyCallback callback) {
                    // Asks for the image at its source size instead of waiting for the view to be
                    // measured.
                    callback.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                }

                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    thumbnail.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // When Glide clears the request, the slot falls back to the primary color.
                    thumbnail.setImageDrawable(fallback);
                }
            });
        }
    }

    private static void setText(TextView view, String text) {
        if (view == null)
            return;
        view.setText(text);
        // The text is set even when the view is hidden, so "" and null both leave the view GONE
        // and empty.
        view.setVisibility(text == null || text.equals("") ? View.GONE : View.VISIBLE);
    }

    public static class Builder {
        private String mTitle;
        private String mDescription;
        private Date mPubDate;
        private String mThumbUrl;
        private Key mThumbSignature;
        private Context mContext;
        private ItemClickListener mClickListener;
        private ItemLongClickListener mLongClickListener;
        private int mPrimaryColor;

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        public Builder pubDate(Date pubDate) {
            mPubDate = pubDate;
            return this;
        }

        /**
         * The thumbnail's URL (null for none) and the key that tells its versions apart.
         */
        public Builder thumbnail(String url, Key signature) {
            mThumbUrl = url;
            mThumbSignature = signature;
            return this;
        }

        /**
         * The row's colors, theme and layout (this and backgroundType, isDarkTheme, layoutId)
         * don't change what bind puts into the row, so they are not kept.
         */
        public Builder autoColorsEnabled(boolean autoColorsEnabled) {
            return this;
        }

        public Builder backgroundType(int backgroundType) {
            return this;
        }

        public Builder isDarkTheme(boolean darkTheme) {
            return this;
        }

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        public Builder layoutId(int layoutId) {
            return this;
        }

        public Builder clickListener(ItemClickListener listener) {
            mClickListener = listener;
            return this;
        }

        public Builder longClickListener(ItemLongClickListener listener) {
            mLongClickListener = listener;
            return this;
        }

        public Builder primaryColor(int primaryColor) {
            mPrimaryColor = primaryColor;
            return this;
        }

        /**
         * Builds from the current builder state; unset fields stay null, or 0 for the color.
         */
        public YouTubeItem build() {
            return new YouTubeItem(this);
        }
    }
}
