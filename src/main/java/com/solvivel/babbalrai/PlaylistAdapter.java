/*
 * Shows a Playlist's tracks in a RecyclerView and passes taps and long presses to the screen's
 * listeners. Each bind reads the track at the row's position from the playlist, and currentState
 * decides the marker by reading the playlist's playerState, which applies only to its current
 * index. setPlaylist swaps the list and redraws every row. Every context menu item carries the row
 * position as its item id, so a handler can find the track again.
 */
package com.solvivel.babbalrai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, a play or pause marker. A tap
 * plays the row; a long press opens its context menu, the screen's items first, then the
 * download and playback items (groups 11 to 19) that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int itemIndex);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackMenu(ContextMenu contextMenu, int itemId);
	}

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * With no playlist the list has zero rows and getItem gives null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The new list may differ in length and order, so every row is redrawn rather than a few.
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		return (playlist != null) ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position)
	{
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// With a null or empty description the line is GONE, so the row takes no space for it.
		holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);

		AudioService.PlaybackState state = currentState(position);
		// Paused shows the pause icon and any other live state shows play; e.g. a current track
		// that is Playing shows ic_media_play.
		holder.state.setImageResource((state == AudioService.PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// INVISIBLE rather than GONE keeps the marker's space on rows without one.
		holder.state.setVisibility((state != null) ? View.VISIBLE : View.INVISIBLE);

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at tap time, not taken from the bind, so it stays right if
				// rows have shifted since.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				createRowMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	/**
	 * The playback state of the row when it is the list's current track, else null.
	 */
	private AudioService.PlaybackState currentState(int position)
	{
		AudioService.PlaybackState state = playlist.playerState;

		// A Stopped or null state counts as no marker, even on the current track.
		if (playlist.isCurrentIndex(position) && (state != null) && (state != AudioService.PlaybackState.Stopped))
		{
			return state;
		}

		return null;
	}

	private void createRowMenu(ContextMenu menu, int position)
	{
		// The screen's items are added first, so they sit above the download and playback items.
		menuListener.onCreateTrackMenu(menu, position);

		AudioItem item = playlist.itemAt(position);

		if (item == null)
		{
			return;
		}

		// Live sources get no download items, even when they are downloadable.
		if (item.isDownloadable() && (!item.source.isLive()))
		{
			// The group number selects the action; the item id is the row's position.
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}

		// Only the current track gets pause or resume, stop and restart; another row gets play,
		// and only when it has a url.
		AudioService.PlaybackState state = currentState(position);

		if (state != null)
		{
			if (state == AudioService.PlaybackState.Paused)
			{
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			}
			else
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}

			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		else if (playlist.isPlayableAt(position))
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
	}
}
