/*
 * Displays the items of a Playlist as RecyclerView rows. Each row is inflated from a layout chosen
 * by the caller, and its title, description and play-state marker are filled only when the layout
 * has those views. Row taps and context-menu requests are passed to the two listeners given at
 * construction, along with the row's adapter position. The marker reads the current track and the
 * player state from the playlist, so the rows must be rebound when either changes.
 */
package org.velreria.app07;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {
	@SuppressWarnings("unused")
	private static final String TAG = "AudioAdapter";
	
	private LayoutInflater inflater;
	private Playlist playlist;
	/**
	 * Inflated for every row; views with the ids title, description and play_marker are looked up
	 * in it, and any that are missing are skipped during binding.
	 */
	private final int layoutResourceId;
	private String defaultTitle;
	private boolean stripHtmlFromDescriptionText;

	private ItemClickListener mItemClickListener;
	private CreateContextMenuListener mCreateContextMenuListener;

	// data is passed into the constructor
	public AudioAdapter(Context context, ItemClickListener itemClickListener,
				 CreateContextMenuListener createContextMenuListener,
				 Playlist playlist, int layoutResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.layoutResourceId = layoutResourceId;
		// A format string filled with position + 1 for untitled items when the list holds more
		// than one item.
		this.defaultTitle = context.getResources().getString(R.string.track_n);
		this.mItemClickListener = itemClickListener;
		this.mCreateContextMenuListener = createContextMenuListener;
	}

	// inflates the cell layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attachToRoot false gives the row correct layout params while
		// leaving the attaching to the RecyclerView.
		View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false);
		return new ViewHolder(view);
	}

	// binds the data to the view
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (this.playlist != null && holder != null) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				// update the track title
				if (holder.title != null) {
					String title = item.getTitle();
					if (title != null && title.length() > 0) {
						holder.title.setText(title);
					} else if (getItemCount() > 1) {
						// For example, an untitled item at position 2 of five shows "Track 3" when
						// the fallback pattern is used.
						holder.title.setText(String.format((this.defaultTitle != null) ? this.defaultTitle : "Track %d", position + 1));
					} else {
						// With a single untitled item, a fixed title is shown instead of a
						// numbered one.
						holder.title.setText(R.string.single_track_default_title);
					}
				}

				// sanitize description text if required
				if (holder.description != null) {
					if (this.stripHtmlFromDescriptionText) {
						if (item.getDescription() != null && item.getDescription().length() > 0) {
							// Html.fromHtml followed by toString drops tags and styling spans,
							// leaving only plain text.
							holder.description.setText(Html.fromHtml(item.getDescription()).toString());
							holder.description.setVisibility(View.VISIBLE);
						} else {
							// Both clearing the text and hiding the view are needed because
							// holders are recycled, so a previous item's description would
							// otherwise remain.
							holder.description.setText("");
							holder.description.setVisibility(View.GONE);
						}
					} else {
						if (item.getDescription() != null && item.getDescription().length() > 0) {
							holder.description.setText(item.getDescription());
							holder.description.setVisibility(View.VISIBLE);
						} else {
							holder.description.setText("");
							holder.description.setVisibility(View.GONE);
						}
					}
				}

				// update the play marker
				if (holder.play_marker != null) {
					// Any state other than Stopped or Paused shows the play icon.
					if (this.playlist.isCurrentTrack(position)) {
						// set the icon based on play state
						if (this.playlist.getPlayerState() == AudioService.State.Stopped) {
							holder.play_marker.setImageResource(R.drawable.ic_stop_black_24dp);
						} else if (this.playlist.getPlayerState() == AudioService.State.Paused) {
							holder.play_marker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
						} else {
							holder.play_marker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
						}
						holder.play_marker.setVisibility(View.VISIBLE);
					} else { // Not current item
						// INVISIBLE keeps the marker's space reserved, so rows line up whether or
						// not they are current.
						holder.play_marker.setVisibility(View.INVISIBLE);
					}
				}
			} else { //Item is null, so reset everything
				// Only the title and description text are reset here; the description's visibility
				// and the marker keep whatever the holder's previous bind set.
				if (holder.title != null) {
					holder.title.setText("Error: item " + position + " is null");
				}
				if (holder.description != null) {
					holder.description.setText("");
				}
			}
		}
	}


	// total number of cells
	@Override
	public int getItemCount() {
		// A null playlist yields zero rows, so onBindViewHolder is not called.
		if (this.playlist != null) {
			return this.playlist.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		if (this.playlist != null) {
			return this.playlist.getItem(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an id does not stay with its item if the playlist is reordered.
		return position;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because no finer-grained change information is available.
		notifyDataSetChanged();
	}

	public void setStripHtmlFromDescriptionText(boolean stripHtml) {
		// Takes effect only on rows bound after this call, since nothing is redrawn here.
		this.stripHtmlFromDescriptionText = stripHtml;
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		TextView title;
		TextView description;
		ImageView play_marker;

		public ViewHolder(View itemView) {
			super(itemView);
			title = null;
			description = null;
			play_marker = null;

			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);

			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			play_marker = itemView.findViewById(R.id.play_marker);
		}

		@Override
		public void onClick(View view) {
			// This may be RecyclerView.NO_POSITION (-1) while a data change is pending layout, and
			// the value is passed on unchecked.
			int position = getAdapterPosition();
			AudioAdapter.this.mItemClickListener.itemClicked(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			AudioAdapter.this.mCreateContextMenuListener.createContextMenu(menu, v, menuInfo, position);
		}
	}

	// allows clicks events to be caught
	public interface ItemClickListener {
		void itemClicked(int position);
	}

	// allow context menu to be created with correct context
	public interface CreateContextMenuListener {
		void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position);
	}
}
