/*
 * Fetches video entries from the YouTube Data API for one channel and inserts each one as a row
 * through a ContentResolver. getYouTubeItems parses a feed URL and picks a handler from its last
 * path segment. A channels query looks up the channel's uploads playlist and passes it to the
 * playlist-items query; the playlist-items and search queries page through results and write each
 * item through updateYouTubeContentValues. Two SharedPreferences files, keyed by channel ID, carry
 * per-channel state between runs: an item cap and the next page token. Refresh runs resume from
 * the stored token and fetch one page. Failures set mErrorMsg and mErrorCode, which callers read
 * after a false return.
 */
package org.velreria.app07;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.util.Iterator;
import java.util.List;

/**
 * One instance holds one API client and the last error; its query methods read and write
 * per-channel preferences through mContext.
 */
public class YouTubeConnector {

    /**
     * Resource kinds returned by getYouTubeResourceType and switched on in getYouTubeItems;
     * INVALID_TYPE means the last path segment matched none.
     */
    public static final int YOUTUBE_INVALID_TYPE = -1;
    public static final int YOUTUBE_CHANNELS = 0;
    public static final int YOUTUBE_PLAYLISTITEMS = 1;
    public static final int YOUTUBE_SEARCH = 2;

    /**
     * Error codes stored in mErrorCode and appended in parentheses to the error message by
     * setLastErrorMsg.
     */
    public static final int YOUTUBE_ERROR_UNKNOWN = 99;
    public static final int YOUTUBE_ERROR_INITIALIZATION_FAILED = 50;
    public static final int YOUTUBE_ERROR_INVALID_TYPE = 51;
    public static final int YOUTUBE_ERROR_MISSING_PARAMETERS = 52;
    public static final int YOUTUBE_ERROR_INVALID_API_KEY = 53;
    public static final int YOUTUBE_ERROR_INVALID_PLAYLIST = 54;
    public static final int YOUTUBE_ERROR_INVALID_USERNAME_CHANNELID = 55;
    public static final int YOUTUBE_ERROR_NO_PLAYLIST_UPLOADS = 56;
    public static final int YOUTUBE_ERROR_PLAYLIST_NOT_AUTHORIZED = 57;
    public static final int YOUTUBE_ERROR_QUOTA_EXCEEDED = 58;
    public static final int YOUTUBE_ERROR_ACCESS_NOT_CONFIGURED = 59;

    /**
     * Used when the feed URL has no "part" or "fields" query parameter, or has it empty; the
     * fields strings limit the response to the values the query methods read.
     */
    public static final String DEFAULT_YOUTUBE_CHANNELS_PART = "contentDetails";
    public static final String DEFAULT_YOUTUBE_CHANNELS_FIELDS = "items/contentDetails/relatedPlaylists/uploads";
    public static final String DEFAULT_YOUTUBE_PLAYLISTITEMS_PART = "snippet";
    public static final String DEFAULT_YOUTUBE_PLAYLISTITEMS_FIELDS =
            "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
    public static final String DEFAULT_YOUTUBE_SEARCH_PART = "snippet";
    public static final String DEFAULT_YOUTUBE_SEARCH_FIELDS =
            "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";

    /**
     * Preference file names; in both files the key is the channel ID written as a decimal string.
     */
    private static final String NEXT_PAGE_TOKEN_PREFS_NAME =
            "org.velreria.app07.YouTubeConnector.nextPageTokens";
    private static final String MAX_ITEMS_PREFS_NAME =
            "org.velreria.app07.YouTubeConnector.maxItems";

    private static final String TAG = "YouTubeConnector";

    private YouTube youtube;
    private Context mContext;
    private long mChannelID = -1;
    /**
     * Error state for the last failure; only the constructor resets it, so it is meant to be read
     * right after a call returns false.
     */
    private String mErrorMsg = "";
    private int mErrorCode = 0;

    /**
     * Item cap used for a channel that has no stored cap yet.
     */
    private static int INITIAL_MAX_ITEMS = 50;
    public static final long MAX_VIDEOS_INITIAL_REQUEST = 50;
    /**
     * Page size for refresh runs, and for normal runs that have reached or passed their cap;
     * MAX_VIDEOS_PER_REQUEST is used for first pages.
     */
    public static final long MAX_VIDEOS_NEXT_PAGE = 10;
    private static final long MAX_VIDEOS_PER_REQUEST = 50;

    /**
     * Builds the API client with a no-op request initializer, since each request carries its API
     * key through setKey, and takes the root URL from a string resource.
     */
    public YouTubeConnector(Context context) {
        String appName = "org.velreria.app07";
        mContext = context;
        mErrorMsg = "";
        mErrorCode = 0;
        YouTube.Builder builder = new YouTube.Builder(
                new NetHttpTransport(), new GsonFactory(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                    }
                }).setApplicationName(appName).setRootUrl(context.getString(R.string.youtube_api_root_url));
        youtube = builder.build();
        // getYouTubeItems returns false without a query whenever the client is null.
        if (youtube == null) {
            setLastErrorMsg(YOUTUBE_ERROR_INITIALIZATION_FAILED);
        }
    }

    /**
     * Prefers maxres, then high, then default. Returns null when thumbnails is null or none of
     * the three is set; that null is later stored as an empty string.
     */
    private String getBestThumbnailURL(ThumbnailDetails thumbnails) {
        Thumbnail tn = null;

        if (thumbnails != null) {
            tn = thumbnails.getMaxres();
            if (tn == null) {
                tn = thumbnails.getHigh();
                if (tn == null) {
                    tn = thumbnails.getDefault();
                }
            }
            if (tn != null) {
                return tn.getUrl();
            }
        }
        return null;
    }

    /**
     * Converts the ID to its decimal string (42 becomes "42"), so both overloads read the same
     * preference key.
     */
    static int getMaxItems(Context context, long channelID) {
        return getMaxItems(context, String.valueOf(channelID));
    }

    static int getMaxItems(Context context, String channelID) {
        // Falls back to 50 when the context is null, the ID is null or empty, or nothing is stored
        // for the channel.
        int maxItems = INITIAL_MAX_ITEMS;
        if (context != null && channelID != null &&
                channelID.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    MAX_ITEMS_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                maxItems = prefs.getInt(channelID, INITIAL_MAX_ITEMS);
            }
        }
        return maxItems;
    }

    /**
     * Picks the page size. A null or empty token means a first page and asks for 50. A refresh run
     * with a real token asks for 10. A normal run with a real token asks for whatever fills the
     * cap, up to 50: with maxItems 120 and 100 items so far it asks for 20, and with 150 and 90 it
     * asks for 50.
     */
    private static long getMaxResultsToRequest(boolean fromRefreshJob,
                                               String pageToken,
                                               int totalItemCount, int maxItems) {
        long maxResults = MAX_VIDEOS_PER_REQUEST;
        if (pageToken != null) {
            if (pageToken.isEmpty()) {
                maxResults = MAX_VIDEOS_PER_REQUEST;
            } else {
                if (!fromRefreshJob) {
                    // Computed as a long so it can be passed straight to setMaxResults.
                    long diff = maxItems - totalItemCount;
                    if (diff >= MAX_VIDEOS_PER_REQUEST) {
                        maxResults = MAX_VIDEOS_PER_REQUEST;
                    } else if (maxItems > totalItemCount) {
                        maxResults = diff;
                    } else {
                        // Reached when the count has already hit or passed the cap; asks for 10
                        // rather than 0 or a negative size.
                        maxResults = MAX_VIDEOS_NEXT_PAGE;
                    }
                } else {
                    maxResults = MAX_VIDEOS_NEXT_PAGE;
                }
            }
        }
        return maxResults;
    }

    static String getNextPageToken(Context context, long channelID) {
        return getNextPageToken(context, String.valueOf(channelID));
    }

    /**
     * Returns null when nothing is stored, which makes a refresh run skip fetching.
     */
    static String getNextPageToken(Context context, String channelID) {
        String nextPageToken = null;
        if (context != null && channelID != null &&
                channelID.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    NEXT_PAGE_TOKEN_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                nextPageToken = prefs.getString(channelID, null);
            }
        }
        return nextPageToken;
    }

    /**
     * Takes the first reason in the error details that matches one of the five below and stops there. If
     * none matches, or the error has no details, the code stays YOUTUBE_ERROR_UNKNOWN. Either way
     * the message is set through setLastErrorMsg.
     */
    private void handleGoogleJsonResponseException(GoogleJsonResponseException e) {
        int errCode = YOUTUBE_ERROR_UNKNOWN;
        String reason = null;
        if (e.getDetails() == null || e.getDetails().getErrors() == null) {
            setLastErrorMsg(errCode);
            return;
        }
        // Only the reason field of each error entry is checked.
        Iterator<GoogleJsonError.ErrorInfo> i = e.getDetails().getErrors().iterator();
        while (i.hasNext()) {
            reason = i.next().getReason();
            if ("keyInvalid".equals(reason)) {
                errCode = YOUTUBE_ERROR_INVALID_API_KEY;
                break;
            } else if ("playlistNotFound".equals(reason)) {
                errCode = YOUTUBE_ERROR_INVALID_PLAYLIST;
                break;
            } else if ("playlistItemsNotAccessible".equals(reason)) {
                errCode = YOUTUBE_ERROR_PLAYLIST_NOT_AUTHORIZED;
                break;
            } else if ("quotaExceeded".equals(reason)) {
                errCode = YOUTUBE_ERROR_QUOTA_EXCEEDED;
                break;
            } else if ("accessNotConfigured".equals(reason)) {
                errCode = YOUTUBE_ERROR_ACCESS_NOT_CONFIGURED;
                break;
            }
        }
        setLastErrorMsg(errCode);
    }

    /**
     * Package-visible entry point; writes to the same key that getMaxItems(Context, long) reads.
     */
    static void rememberMaxItems(Context context, long channelID,
                                 int maxItems) {
        rememberMaxItems(context, String.valueOf(channelID), maxItems);
    }

    private static void rememberMaxItems(Context context, String channelID,
                                         int maxItems) {
        if (context != null && channelID != null &&
                channelID.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    MAX_ITEMS_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(channelID, maxItems);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so a read that follows sees the new value.
                    editor.apply();
                }
            }
        }
    }

    private static void rememberNextPageToken(Context context, long channelID,
                                              String nextPageToken) {
        rememberNextPageToken(context, String.valueOf(channelID),
                nextPageToken);
    }

    /**
     * A null token passed to putString removes the key, so after the last page the next refresh
     * run finds no token and fetches nothing.
     */
    private static void rememberNextPageToken(Context context, String channelID,
                                              String nextPageToken) {
        if (context != null && channelID != null &&
                channelID.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    NEXT_PAGE_TOKEN_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(channelID, nextPageToken);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs forUsername or id, plus key. It resolves the channel's uploads playlist and then runs
     * the playlist-items query on it, so the rows it returns come from that query.
     */
    private boolean runYouTubeChannelsQuery(Uri uri, long channelId,
                                            ContentResolver contentResolver,
                                            boolean fromRefreshJob) {
        String part = "";
        String fields = "";
        String forUsername = "";
        String id = "";
        String apiKey = "";
        if (uri != null) {
            part = uri.getQueryParameter("part");
            if (part == null || part.equals("")) {
                part = DEFAULT_YOUTUBE_CHANNELS_PART;
            }
            fields = uri.getQueryParameter("fields");
            if (fields == null || fields.equals("")) {
                fields = DEFAULT_YOUTUBE_CHANNELS_FIELDS;
            }
            forUsername = uri.getQueryParameter("forUsername");
            id = uri.getQueryParameter("id");
            // Fails only when both identifiers are missing; either one is enough.
            if ((forUsername == null || forUsername.equals("")) &&
                    (id == null || id.equals(""))) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }
            apiKey = uri.getQueryParameter("key");
            if (apiKey == null || apiKey.equals("")) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }
            try {
                YouTube.Channels.List request = youtube.channels().list(part);
                // Both filters are set when both are given.
                if (forUsername != null && !forUsername.equals("")) {
                    request.setForUsername(forUsername);
                }
                if (id != null && !id.equals("")) {
                    request.setId(id);
                }
                request.setKey(apiKey);
                request.setFields(fields);
                // Blocking network call; a failure raised here is handled by the catch blocks
                // below.
                ChannelListResponse response = request.execute();
                if (response != null) {
                    List<Channel> items = response.getItems();
                    if (items == null || items.isEmpty()) {
                        setLastErrorMsg(YOUTUBE_ERROR_INVALID_USERNAME_CHANNELID);
                    } else {
                        // Only the first returned channel is used.
                        Channel item = items.get(0);
                        // A missing contentDetails or relatedPlaylists throws here, and the
                        // Throwable catch below records it as YOUTUBE_ERROR_UNKNOWN.
                        String uploadPlaylistID =
                                item.getContentDetails().getRelatedPlaylists().getUploads();
                        if (uploadPlaylistID == null || uploadPlaylistID.equals("")) {
                            setLastErrorMsg(YOUTUBE_ERROR_NO_PLAYLIST_UPLOADS);
                        } else {
                            // The playlist-items query reads only query parameters from this URI,
                            // so the host makes no difference. Only playlistId and key are carried
                            // over; part and fields from the channels URL are dropped, so the
                            // playlist defaults apply.
                            String uploads_url = "https://www.googleapis.com/youtube/v3/playlistItems?" +
                                    "&playlistId=" + uploadPlaylistID;
                            uploads_url = uploads_url + "&key=" + apiKey;
                            uri = Uri.parse(uploads_url);
                            if (uri != null) {
                                return runYouTubePlaylistItemsQuery(uri,
                                        channelId, contentResolver, fromRefreshJob);
                            }
                        }
                    }
                }
            } catch (GoogleJsonResponseException e) {
                handleGoogleJsonResponseException(e);
            } catch (Throwable t) {
                setLastErrorMsg(YOUTUBE_ERROR_UNKNOWN);
            }
        }
        // Reached on a null URI, a null response, no channel, no uploads playlist, or a caught
        // exception.
        return false;
    }

    /**
     * Pages through a playlist and inserts one row per item. A normal run starts at the first page
     * and stops at the channel's item cap. A refresh run fetches one page from the stored token
     * and then raises the cap.
     */
    private boolean runYouTubePlaylistItemsQuery(Uri uri, long channelId,
                                                 ContentResolver contentResolver,
                                                 boolean fromRefreshJob) {

        if (uri != null) {
            String part = uri.getQueryParameter("part");
            if (part == null || part.equals("")) {
                part = DEFAULT_YOUTUBE_PLAYLISTITEMS_PART;
            }
            String fields = uri.getQueryParameter("fields");
            if (fields == null || fields.equals("")) {
                fields = DEFAULT_YOUTUBE_PLAYLISTITEMS_FIELDS;
            }
            String playlistId = uri.getQueryParameter("playlistId");
            if (playlistId == null || playlistId.equals("")) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }
            String apiKey = uri.getQueryParameter("key");
            if (apiKey == null || apiKey.equals("")) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }

            // Read once before paging; updateMaxItems later stores a new cap for the next run.
            int maxItems = getMaxItems(mContext, channelId);

            try {
                YouTube.PlaylistItems.List request = youtube.playlistItems().list(part);
                request.setPlaylistId(playlistId);
                request.setKey(apiKey);
                request.setFields(fields);
                String nextPageToken = null;
                // A normal run always starts with a null token, which means the first page.
                if (fromRefreshJob) {
                    nextPageToken = getNextPageToken(mContext, channelId);
                }
                // Records whether this run resumed from a stored token; only such a run can fall
                // back to a full fetch below.
                boolean tokenFromPreviousRun = (nextPageToken != null);

                // A refresh run with no stored token skips the loop and returns true at the end of
                // the try block.
                if (!fromRefreshJob || nextPageToken != null) {
                    int totalItemCount = 0;
                    int maxServerItems = 0;
                    int pageSize = 0;
                    int pageItemCount = 0;
                    boolean result = false;
                    // One API page per iteration.
                    do {
                        request.setPageToken(nextPageToken);
                        // The size is recomputed each page from the running count; see
                        // getMaxResultsToRequest.
                        request.setMaxResults(getMaxResultsToRequest(fromRefreshJob,
                                nextPageToken, totalItemCount, maxItems));
                        PlaylistItemListResponse response = request.execute();
                        if (response != null) {
                            pageItemCount = 0;
                            List<PlaylistItem> items = response.getItems();
                            // An empty page still counts as success.
                            if (items == null || items.isEmpty()) {
                                result = true;
                            } else {
                                String published, thumbnail, title,
                                        description, videoId;
                                // Rows are inserted as each item is read. A null snippet, publish
                                // date or resource ID throws, which ends the run with a false
                                // result while the rows already inserted stay.
                                for (PlaylistItem item : items) {
                                    pageItemCount++;
                                    published = item.getSnippet().getPublishedAt().toStringRfc3339();
                                    thumbnail = getBestThumbnailURL(item.getSnippet().getThumbnails());
                                    title = item.getSnippet().getTitle();
                                    description = item.getSnippet().getDescription();
                                    videoId = item.getSnippet().getResourceId().getVideoId();
                                    updateYouTubeContentValues(contentResolver, channelId,
                                            videoId, title, description, published, thumbnail);
                                    result = true;
                                }
                                // Counts only this run's items; items from earlier runs are not
                                // included.
                                totalItemCount += pageItemCount;
                            }
                            PageInfo pageInfo = response.getPageInfo();
                            if (pageInfo != null) {
                                maxServerItems = pageInfo.getTotalResults();
                                pageSize = pageInfo.getResultsPerPage();

                                // Avoids fetching more items as we already have
                                // the max number of videos the playlist has got
                                if (totalItemCount > maxServerItems && maxServerItems > 0) {
                                    totalItemCount = maxServerItems;
                                }
                            }
                            // A null token means the last page has been read.
                            nextPageToken = response.getNextPageToken();

                            // A resumed refresh whose page was empty and had no next token starts
                            // again from the first page as a normal run. The empty token makes
                            // getMaxResultsToRequest ask for 50, and the loop condition lets
                            // paging go on.
                            if (fromRefreshJob && tokenFromPreviousRun && pageItemCount == 0 &&
                                    nextPageToken == null) {
                                // The stored page token gave nothing: start over from
                                // the first page as a regular (non refresh) fetch
                                nextPageToken = "";
                                fromRefreshJob = false;
                            }
                        }
                    } while (nextPageToken != null && totalItemCount < maxItems &&
                            !fromRefreshJob);

                    // Only a refresh run that stayed a refresh raises the cap; the fallback path
                    // clears fromRefreshJob and so skips this.
                    if (fromRefreshJob) {
                        updateMaxItems(totalItemCount, maxItems, pageSize,
                                maxServerItems, channelId);
                    }

                    // Stores the token, or clears it when null, so the next refresh run continues
                    // from here.
                    rememberNextPageToken(mContext, channelId, nextPageToken);

                    // True if any page came back, even an empty one; false only if every response
                    // was null.
                    return result;
                }
                return true;
            } catch (GoogleJsonResponseException e) {
                handleGoogleJsonResponseException(e);
            } catch (Throwable t) {
                setLastErrorMsg(YOUTUBE_ERROR_UNKNOWN);
            }
        }
        return false;
    }

    /**
     * Same paging, fallback and preference handling as the playlist-items query, but for a keyword
     * search: "q" is required, results are limited to videos, and each video ID comes from the
     * result's id rather than its snippet.
     */
    private boolean runYouTubeSearchQuery(Uri uri, long channelId,
                                          ContentResolver contentResolver,
                                          boolean fromRefreshJob) {

        if (uri != null) {
            String part = uri.getQueryParameter("part");
            if (part == null || part.equals("")) {
                part = DEFAULT_YOUTUBE_SEARCH_PART;
            }
            String fields = uri.getQueryParameter("fields");
            if (fields == null || fields.equals("")) {
                fields = DEFAULT_YOUTUBE_SEARCH_FIELDS;
            }
            String query = uri.getQueryParameter("q");
            if (query == null || query.equals("")) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }
            String apiKey = uri.getQueryParameter("key");
            if (apiKey == null || apiKey.equals("")) {
                setLastErrorMsg(YOUTUBE_ERROR_MISSING_PARAMETERS);
                return false;
            }

            // The search results share the channel's cap and token keys, so all of a channel's
            // queries use one paging state.
            int maxItems = getMaxItems(mContext, channelId);

            try {
                YouTube.Search.List request = youtube.search().list(part);
                request.setKey(apiKey);
                request.setQ(query);
                // Limits results to videos, so getId().getVideoId() is expected on each item.
                request.setType("video");
                request.setFields(fields);
                String nextPageToken = null;
                if (fromRefreshJob) {
                    nextPageToken = getNextPageToken(mContext, channelId);
                }
                boolean tokenFromPreviousRun = (nextPageToken != null);

                if (!fromRefreshJob || nextPageToken != null) {
                    int totalItemCount = 0;
                    int maxServerItems = 0;
                    int pageSize = 0;
                    int pageItemCount = 0;
                    boolean result = false;
                    do {
                        request.setPageToken(nextPageToken);
                        request.setMaxResults(getMaxResultsToRequest(fromRefreshJob,
                                nextPageToken, totalItemCount, maxItems));
                        SearchListResponse response = request.execute();
                        if (response != null) {
                            pageItemCount = 0;
                            List<SearchResult> items = response.getItems();
                            if (items == null || items.isEmpty()) {
                                result = true;
                            } else {
                                String published, thumbnail, title,
                                        description, videoId;
                                // As in the playlist query, a null snippet, id or publish date
                                // throws and ends the run; rows already inserted stay.
                                for (SearchResult item : items) {
                                    pageItemCount++;
                                    published = item.getSnippet().getPublishedAt().toStringRfc3339();
                                    thumbnail = getBestThumbnailURL(item.getSnippet().getThumbnails());
                                    title = item.getSnippet().getTitle();
                                    description = item.getSnippet().getDescription();
                                    videoId = item.getId().getVideoId();
                                    updateYouTubeContentValues(contentResolver, channelId,
                                            videoId, title, description,
                                            published, thumbnail);
                                    result = true;
                                }
                                totalItemCount += pageItemCount;
                            }
                            PageInfo pageInfo = response.getPageInfo();
                            if (pageInfo != null) {
                                maxServerItems = pageInfo.getTotalResults();
                                pageSize = pageInfo.getResultsPerPage();

                                // Avoids fetching more items as we already have
                                // the max number of videos the search has got
                                if (totalItemCount > maxServerItems && maxServerItems > 0) {
                                    totalItemCount = maxServerItems;
                                }
                            }
                            nextPageToken = response.getNextPageToken();

                            // Same fallback as for playlists: a stored token that gives an empty
                            // last page restarts as a normal run from the first page.
                            if (fromRefreshJob && tokenFromPreviousRun && pageItemCount == 0 &&
                                    nextPageToken == null) {
                                // The stored page token gave nothing: start over from
                                // the first page as a regular (non refresh) fetch
                                nextPageToken = "";
                                fromRefreshJob = false;
                            }

                        }
                    } while (nextPageToken != null && totalItemCount < maxItems &&
                            !fromRefreshJob);

                    if (fromRefreshJob) {
                        updateMaxItems(totalItemCount, maxItems, pageSize,
                                maxServerItems, channelId);
                    }

                    rememberNextPageToken(mContext, channelId, nextPageToken);

                    return result;
                }
                return true;
            } catch (GoogleJsonResponseException e) {
                handleGoogleJsonResponseException(e);
            } catch (Throwable t) {
                setLastErrorMsg(YOUTUBE_ERROR_UNKNOWN);
            }
        }
        return false;
    }

    /**
     * Starts from the generic resource message and appends the code, so 58 gives the message
     * followed by " (58)". A code of 0 or less leaves mErrorCode as it was.
     */
    private void setLastErrorMsg(int errCode) {
        mErrorMsg = mContext.getResources().getString(R.string.youtube_data_error);
        if (errCode > 0) {
            mErrorMsg = mErrorMsg + " (" + errCode + ")";
            mErrorCode = errCode;
        }
    }

    /**
     * Uses the given message, or the generic one when the given message is null or empty, then
     * appends the code in parentheses and, if present, the reason after a space.
     */
    private void setLastErrorMsg(String msg, int errCode, String reason) {
        if (msg == null || msg.equals("")) {
            mErrorMsg = mContext.getResources().getString(R.string.youtube_data_error);
        } else {
            mErrorMsg = msg;
        }
        if (errCode > 0) {
            mErrorMsg = mErrorMsg + " (" + errCode + ")";
            mErrorCode = errCode;
        }
        if (reason != null && !reason.equals("")) {
            mErrorMsg = mErrorMsg + " " + reason;
        }
    }

    /**
     * Raises the cap by one page after a refresh run that read items. If that would go past a
     * positive server total, the new cap is rounded to the page boundary above that total: cap 50,
     * page 10 and total 35 give (35/10)*10+10 = 40.
     */
    private void updateMaxItems(int totalItemCount, int maxItems, int pageSize,
                                int maxServerItems, long channelID) {

        // A refresh page with no items leaves the stored cap unchanged.
        if (totalItemCount > 0) {
            int newMaxItems = maxItems + pageSize;
            // Corrects max items to adapt it to retrieved items from server
            if (newMaxItems > maxServerItems && maxServerItems > 0 && pageSize > 0) {
                newMaxItems = ((maxServerItems / pageSize) * pageSize) + pageSize;
            }
            rememberMaxItems(mContext, channelID, newMaxItems);
        }
    }

    /**
     * Builds one row and inserts it at YouTubeFeed.Entries.CONTENT_URI. Null values are stored as
     * empty strings, so no column is null. This method checks nothing against rows already stored.
     */
    private void updateYouTubeContentValues(ContentResolver contentResolver,
                                            long channelId, String videoItemId,
                                            String videoTitle, String videoDescr,
                                            String videoPubdate,
                                            String thumbnailUrlHigh) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        if (videoItemId != null) {
            values.put("video_id", videoItemId);
        } else {
            values.put("video_id", "");
        }
        if (videoTitle != null) {
            values.put("title", videoTitle);
        } else {
            values.put("title", "");
        }
        if (videoDescr != null) {
            values.put("description", videoDescr);
        } else {
            values.put("description", "");
        }
        if (videoPubdate != null) {
            values.put("pubdate", videoPubdate);
        } else {
            values.put("pubdate", "");
        }
        if (thumbnailUrlHigh != null) {
            values.put("thumb", thumbnailUrlHigh);
        } else {
            values.put("thumb", "");
        }
        // Inserts the values into the provider
        contentResolver.insert(YouTubeFeed.Entries.CONTENT_URI, values);
    }

    /**
     * Gives the last retrieved error code.
     *
     * @return Error code.
     */
    public int getLastErrorCode() {
        // Holds the last code above 0 since construction; a later successful call does not clear
        // it.
        return mErrorCode;
    }

    /**
     * Gives the last retrieved error message.
     *
     * @return Error message.
     */
    public String getLastErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Retrieves a feed of YouTube API entries from the specified feed URL
     * and stores them in the database.
     *
     * @param feedURL        URL to retrieve the feed from.
     * @param channelId      YouTube channel ID the entries correspond to.
     * @param contentResolver  Content resolver for database storage.
     * @param fromRefreshJob Indicates if updating is coming from a refresh job.
     * @return true if entries could be retrieved, false otherwise.
     */
    public boolean getYouTubeItems(String feedURL, long channelId,
                                   ContentResolver contentResolver,
                                   boolean fromRefreshJob) {
        // These early returns do not set an error, so getLastErrorMsg may still show an older
        // failure.
        if (feedURL == null || feedURL.equals("")) {
            return false;
        }
        if (youtube == null) {
            return false;
        }
        Uri uri = Uri.parse(feedURL);
        if (uri == null) {
            return false;
        }
        // The handler is chosen from the URI path alone; its query parameters are checked inside
        // each handler.
        switch (getYouTubeResourceType(uri)) {
            case YouTubeConnector.YOUTUBE_CHANNELS: {
                return runYouTubeChannelsQuery(uri, channelId, contentResolver,
                        fromRefreshJob);
            }
            case YouTubeConnector.YOUTUBE_PLAYLISTITEMS: {
                return runYouTubePlaylistItemsQuery(uri, channelId, contentResolver,
                        fromRefreshJob);
            }
            case YouTubeConnector.YOUTUBE_SEARCH: {
                return runYouTubeSearchQuery(uri, channelId, contentResolver,
                        fromRefreshJob);
            }
            default: {
                // Sets the error only in this branch; the handlers set their own.
                setLastErrorMsg(YOUTUBE_ERROR_INVALID_TYPE);
                return false;
            }
        }
    }

    /**
     * Retrieves the type of the YouTube resource from the specified feed URI.
     *
     * @param uri URI to retrieve the resource from.
     * @return Type of the YouTube resource specified in the URI.
     */
    public int getYouTubeResourceType(Uri uri) {
        // Matches the last path segment exactly and is case-sensitive, so
        // ".../youtube/v3/search?q=x" gives YOUTUBE_SEARCH and "Search" gives
        // YOUTUBE_INVALID_TYPE. The query string is not part of the segment.
        String lastPart = "";
        int result = YouTubeConnector.YOUTUBE_INVALID_TYPE;
        if (uri != null) {
            lastPart = uri.getLastPathSegment();
            if (lastPart != null && !lastPart.equals("")) {
                if (lastPart.equals("channels")) {
                    result = YouTubeConnector.YOUTUBE_CHANNELS;
                } else if (lastPart.equals("playlistItems")) {
                    result = YouTubeConnector.YOUTUBE_PLAYLISTITEMS;
                } else if (lastPart.equals("search")) {
                    result = YouTubeConnector.YOUTUBE_SEARCH;
                }
            }
        }
        return result;
    }
}
