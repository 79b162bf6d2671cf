package org.velreria.app07;

import android.content.Context;

/**
 * List adapter of the podcast mode: the rows of AudioAdapter, with the audio cache that podcast
 * episodes are downloaded into. No screen here runs in podcast mode.
 */
public class PodcastAdapter extends AudioAdapter {
    private AudioCache mAudioCache;

    public PodcastAdapter(Context context, ItemClickListener itemClickListener,
                          CreateContextMenuListener createContextMenuListener,
                          Playlist playlist, AudioCache audioCache, int layoutResourceId) {
        super(context, itemClickListener, createContextMenuListener, playlist, layoutResourceId);
        mAudioCache = audioCache;
    }

    /**
     * The cache the rows reflect; null while the cache service is not bound.
     */
    public void setAudioCache(AudioCache audioCache) {
        mAudioCache = audioCache;
        notifyDataSetChanged();
    }

    public interface ItemClickListener extends AudioAdapter.ItemClickListener {
    }

    public interface CreateContextMenuListener extends AudioAdapter.CreateContextMenuListener {
    }
}
