package org.velreria.app07;

/**
 * The status line of a SHOUTcast "7.html" page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
public class SevenData {
    private static final SevenData EMPTY_ITEM = new SevenData(0, 0, 0, 0, 0, 0, "");

    private final int mCurrentListeners;
    private final int mStreamStatus;
    private final int mPeakListeners;
    private final int mMaxListeners;
    private final int mUniqueListeners;
    private final int mBitrate;
    private final String mSongTitle;

    public SevenData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        mCurrentListeners = currentListeners;
        mStreamStatus = streamStatus;
        mPeakListeners = peakListeners;
        mMaxListeners = maxListeners;
        mUniqueListeners = uniqueListeners;
        mBitrate = bitrate;
        mSongTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The single instance standing for "no data"; callers compare by identity.
     */
    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Parses the text of a 7.html page (tags and all).
     * @return the data, or null if the page does not hold a status line
     */
    static SevenData parse(String page) {
        // The status line is the body text; tags around it are dropped.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself hold commas.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new SevenData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], android.text.Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getCurrentListeners() {
        return mCurrentListeners;
    }

    public int getStreamStatus() {
        return mStreamStatus;
    }

    /**
     * A stream status other than 0 means the stream is online.
     */
    public boolean isStreamOnline() {
        return mStreamStatus != 0;
    }

    public int getPeakListeners() {
        return mPeakListeners;
    }

    public int getMaxListeners() {
        return mMaxListeners;
    }

    public int getUniqueListeners() {
        return mUniqueListeners;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public String getSongTitle() {
        return mSongTitle;
    }
}
