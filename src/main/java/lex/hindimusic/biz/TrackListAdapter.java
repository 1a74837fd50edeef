/*
 * Binds a Playlist to RecyclerView rows, looking each track up by position at bind time. Each view
 * holder gets its click and context-menu listeners once, when it is created; they read the
 * holder's trackIndex only when fired, so a recycled row reports the position it was last bound
 * to. A null playlist gives zero rows, and setPlaylist swaps the list and redraws every row.
 */
package lex.hindimusic.biz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of the playlist: its title (bold for the current track) and description. A tap
 * reports the track to the click listener; a long press opens a context menu that the context
 * menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
	/**
	 * Package-visible; assigning it directly skips the notifyDataSetChanged call that setPlaylist
	 * makes, so the rows would keep showing the old list.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the count, the titles and which row is bold can all change with
		// a new list.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final TrackViewHolder holder = new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Reads trackIndex at tap time instead of capturing a position, because the same
				// holder is rebound to other positions as rows are recycled.
				TrackListAdapter.this.clickListener.onTrackClick(holder.trackIndex);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, holder.trackIndex);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Stored first so both listeners made in onCreateViewHolder report this position from now
		// on.
		holder.trackIndex = position;
		AudioItem audioItem = this.playlist != null ? this.playlist.getItem(position) : null;
		String title = audioItem != null ? audioItem.title : null;
		// A title-less track shows its URI.
		if ((title == null || title.length() == 0) && audioItem != null) {
			title = audioItem.uri;
		}
		holder.titleView.setText(title);
		// Set on every bind, both ways, because a recycled row may still be bold from the track
		// that was current before.
		holder.titleView.setTypeface(null, this.playlist != null && this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		String description = audioItem != null ? audioItem.description : null;
		// Visibility is set in both branches for the same reason: a recycled row may carry the
		// previous track's description; GONE also lets the row shrink to the title alone.
		if (description != null && description.length() > 0) {
			holder.descriptionView.setText(description);
			holder.descriptionView.setVisibility(View.VISIBLE);
		} else {
			holder.descriptionView.setVisibility(View.GONE);
		}
	}

	public interface TrackClickListener {
		void onTrackClick(int trackIndex);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;
		/**
		 * -1 until the holder is first bound.
		 */
		int trackIndex = -1;

		TrackViewHolder(View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			this.descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
		}
	}
}
