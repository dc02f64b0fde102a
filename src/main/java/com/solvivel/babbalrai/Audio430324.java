/*
 * Plays this section's fixed playlist, built in onCreate from four resource arrays, saved through
 * Audio430324_PlaylistManager and shown in a RecyclerView. onStart binds AudioService and
 * AudioCacheService and registers AudioServiceReceiver, and onStop undoes all three; the seek bar,
 * title and play and pause buttons follow the service only while its list matches this one, as
 * isPlayingCurrentPlaylist tests. Once the cache service connects, CacheSyncTask matches each
 * track's cache entry against disk and playback. Track context menus carry the action in the group
 * id and the track in the item id. A ringtone request passes through the WRITE_SETTINGS page and
 * the storage permission before SetRingtoneService runs, and track info goes from progress dialog
 * 3, whose preparation starts the fetch, to info dialog 2.
 */
package com.solvivel.babbalrai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen of section 430324: its fixed playlist, built from the section's arrays, played
 * through AudioService, with track info, ringtones, sharing and downloads.
 */
public class Audio430324 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Handles the service's four local broadcasts, registered in onStart and removed in onStop;
	 * LocalBroadcastManager delivers them on the main thread, so the views can be touched
	 * directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts about another screen's list would otherwise overwrite this screen's
			// controls, so all four kinds are dropped unless the service's list matches this one.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			String action = intent.getAction();

			if ("com.solvivel.babbalrai.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant exactly; valueOf throws on
				// any other text or on a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.solvivel.babbalrai.extra.STATE"));

				switch (state)
				{
					// A track is about to start: pause is shown ahead of the sound and the bar and
					// time go back to 0:00.
					case Preparing:
						setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// A real title is blanked; the no_track placeholder, or no title at all,
						// is left as it is.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing redraws the controls from the service, which also starts the
						// once-a-second progressRunnable.
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the time blink; the three other handled states stop it.
						blinkTimer.start();
						break;

					default:
						break;
				}

				// Every state change redraws the rows so the adapter can show the new playback
				// state.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			else if ("com.solvivel.babbalrai.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing position counts as 0; the bar and the time text move together.
				int seekPosition = intent.getIntExtra("com.solvivel.babbalrai.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else if ("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.solvivel.babbalrai.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder. While stopped with a real title up, a new
				// text is blanked: title "Song A" up and "Song B" arriving leaves the title empty.
				// With the placeholder or no title up, the new text is shown.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.solvivel.babbalrai.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE");

				// A null message leaves the title unchanged.
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Matches each downloaded track's cache entry with its file on disk and with playback, and
	 * redraws the list when an entry changed. The activity field must be set before execute().
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reached from doInBackground and onPostExecute for the bound services, the list and the
		 * RecyclerView.
		 */
		Audio430324 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			// Both policies are read once per run, so a policy change shows only on the next sync.
			boolean cacheAllowed = CachePolicy.isCacheAllowed();
			boolean downloadAllowed = CachePolicy.isQueueAllowed();
			AudioService service = activity.audioService;
			AudioCacheService cacheService = activity.audioCacheService;
			// isPlaying means the service holds this list, not that sound is playing; without a
			// bound service it is false and the playback steps below are skipped.
			boolean isPlaying = (service != null) && activity.playlist.matches(service.getPlaylist());
			AudioItem current = isPlaying ? service.getCurrentItem() : AudioItem.empty();

			for (int trackIndex = 0; trackIndex < activity.playlist.size(); ++trackIndex)
			{
				// onStop cancels the task, and the loop then ends before the next track.
				if (isCancelled())
				{
					break;
				}

				AudioItem item = activity.playlist.itemAt(trackIndex);
				String itemUrl = item.url;
				boolean isCurrentTrack = item.isSameAs(current);

				if (cacheService.isDownloaded(itemUrl))
				{
					CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
					// A file counts as present only when caching is allowed, the entry names a
					// file and that file exists; with caching not allowed every downloaded entry
					// is treated as missing.
					boolean fileExists = cacheAllowed && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
						&& new File(cacheService.getFilePath(cacheItem.fileName)).exists();

					// A pinned entry whose file is present is left alone; when the file is gone,
					// setItemFlag(false) is written.
					if (cacheItem.pinned)
					{
						if (!fileExists)
						{
							cacheService.setItemFlag(itemUrl, false);
							updated = true;
						}
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						// A downloaded, unpinned entry counts as a change either way: with its
						// file it gets setItemFlag(true), and without it its state goes back to
						// NONE.
						if (fileExists)
						{
							cacheService.setItemFlag(itemUrl, true);
						}
						else
						{
							cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
						}

						updated = true;
					}

					// Queued downloads and stale play states are settled once the player is bound
					CacheItem.CacheState cacheState = cacheItem.state;

					// The queue and play-state steps wait for a bound player service.
					if (service != null)
					{
						// A QUEUED entry is handed to queueDownload again only when downloads are
						// allowed and the item is downloadable and not live; this does not count
						// as a change.
						if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (item.isDownloadable() && (!item.source.isLive()))
							{
								cacheService.queueDownload(item.url);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
						{
							// A PLAYING or STREAMING entry for a track the service is not now
							// playing from this list becomes STOPPED.
							if ((!isPlaying) || (!isCurrentTrack))
							{
								cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}
				}

				// This sits outside the downloaded check, so the current track's state is written
				// even when it was never downloaded: STREAMING or PLAYING while it plays, PAUSED
				// while paused, nothing while stopped.
				if (isPlaying && isCurrentTrack)
				{
					if (service.isPlaying())
					{
						cacheService.setItemState(itemUrl, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						updated = true;
					}
					else if (service.isPaused())
					{
						cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
						updated = true;
					}
				}
			}

			// True when any step above marked a change; the QUEUED hand-off and a pinned entry
			// that still has its file do not.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only for a run that was not cancelled and changed something.
			if ((!isCancelled()) && ((Boolean) result))
			{
				activity.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static ParentActivityChecker parentActivityChecker = new ParentActivityChecker();
	/**
	 * The last text given to setTrackTitle, kept across restarts; it is compared with the no_track
	 * string to tell the placeholder from a real title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection and read by onStart and onStop, so the cache service is bound
	 * and unbound once per start.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2; null until that dialog is first created, which refreshTrackInfo
	 * and onSaveInstanceState check.
	 */
	private View trackInfoView;

	private int accentColor;
	/**
	 * What dialog 2 shows; these fields are saved in onSaveInstanceState and read back in
	 * onCreate, so the dialog can be refilled after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info dialog 3 fetches. It is saved across restarts so the fetch can start
	 * again, and cleared when the result comes in or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, cancelled by dialog 3's cancel and by onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * The live stream whose status page last failed; it is not fetched again. Written by the
	 * task callback, read on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open; onSaveInstanceState reads it to decide whether to keep the
	 * scroll position.
	 */
	boolean showingTrackInfo;

	/**
	 * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index, -1
	 * when there is none.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private Toast toast = null;
	/**
	 * Tints for the controls and for mode indicators that are on (active) or off (inactive); both
	 * start equal until applyToolbarTheme sets them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice before the connection arrives and onStop unbinds
	 * even if it never did.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the next blink tick shows the time; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Runs the dialog changes that fetch callbacks and onPrepareDialog post, on the thread that
	 * created the activity.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Playlist playlist;

	/**
	 * Blinks the current time while paused; stopTimeBlink() leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the time and flips the flag, so two ticks make one blink.
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Moves the seek bar once a second while the service plays.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();

				seekBar.setProgress(position);
				// A position of -1 shows 0:00.
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				// Posts itself again only while playing, so the loop ends by itself on pause or
				// stop.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * The listening_to text of a track: "title (artist, album, year) url", or its url alone when
	 * it has no title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackDetails = "";
		String title = item.title;

		if ((title != null) && (title.length() > 0))
		{
			String details = "";

			// Non-empty details are joined with ", ": artist "A", album null and year "" give just
			// "A".
			for (String detail : new String[] { item.artist, item.album, item.year })
			{
				if ((detail != null) && (detail.length() > 0))
				{
					details += (details.length() > 0) ? ", " + detail : detail;
				}
			}

			// Title "Song" with details "A, B" gives "Song (A, B)"; without details the title
			// stands alone.
			trackDetails = (details.length() > 0) ? title + " (" + details + ")" : title;

			// The url follows after a space; an item without a title but with a url gives the url
			// alone.
			if (item.hasUrl())
			{
				trackDetails += " " + item.url;
			}
		}
		else if ((item.url != null) && (item.url.length() > 0))
		{
			trackDetails = item.url;
		}

		// The result is put into the listening_to string.
		return getString(R.string.listening_to, trackDetails);
	}

	/**
	 * Sets the sound at once when write storage is granted; otherwise asks for it, and
	 * onRequestPermissionsResult (request code = type) finishes the job.
	 */
	private void requestWriteStoragePermission(int type, int trackIndex)
	{
		// Stored first, because the answer comes back later in a dialog callback or in
		// onRequestPermissionsResult, which need both values.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale, the confirm dialog explains first: OK requests
			// with the stored type, and any other answer clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									ActivityCompat.requestPermissions(Audio430324.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
								}
								else
								{
									clearPermissionRequest();
								}
							}
						});
			}
			else
			{
				// The request code is the type, 1 to 3, which onRequestPermissionsResult checks.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// Already granted: the sound is set now with the RingtoneManager type, and the request
			// is cleared.
			setRingtone(trackIndex, ringtoneType(type));
			clearPermissionRequest();
		}
	}

	private void clearPermissionRequest()
	{
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Shows a live stream's status in dialog 2; a status page that could not be read gives the
	 * failure toast, and the empty status the plain title.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch is over, so from here on it is neither saved nor cancelled.
		pendingTask = null;
		pendingTrackItem = null;

		// A null info means the status page could not be read; the error is shown by a posted
		// runnable.
		if (info == null)
		{
			handler.post(new Audio430324_TrackInfoError(this));
			return;
		}

		// Posted, so the dialogs change on the handler's thread after this call returns.
		handler.post(new Runnable()
		{
			public final void run()
			{
				// Progress dialog 3 is removed before dialog 2 shows.
				removeDialog(3);

				trackInfoTitle = item.title;
				trackInfoShoutcast = "";

				// Unless info is the object ShoutcastInfo.empty() returns, the stream's title text
				// and status lines are added.
				if (info != ShoutcastInfo.empty())
				{
					String lineSeparator = System.getProperty("line.separator");

					if (info.getTitleText().length() > 0)
					{
						// The stream's title goes under the track title after one blank line.
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitleText();
					}

					// An online value of 0 reads offline, and any other value online. Each further
					// figure gets one line: current and unique listeners, peak, maximum and
					// bitrate.
					String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
					status = status + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					status = status + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
					status = status + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
					status = status + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					trackInfoShoutcast = status;
				}

				// Tags of an earlier track are cleared; a stream shows only title, status and
				// description.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// New info opens at the top.
				trackInfoScrollY = 0;
				refreshTrackInfo();
				// Set before showDialog; onSaveInstanceState reads it to keep the scroll position.
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// Only SHUFFLE gets the active tint.
		indicator.setColorFilter((shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies shuffle to this list and to the service's list (reshuffled only when its order
	 * differs from this one's), and keeps it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		playlist.shuffleMode = shuffleMode;

		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		{
			// This list is reshuffled on every switch to SHUFFLE; SEQUENTIAL only changes the
			// mode.
			playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (!servicePlaylist.matchesIds(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		// commit() writes the preference before returning, so the next getShuffleMode sees it.
		getModePreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		// A null message, as from the options menu, shows no toast.
		showToast(toastMsg);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		// ONE_TRACK gets the repeat-one icon and the other modes the plain one; only OFF is tinted
		// inactive.
		indicator.setImageDrawable(getResources().getDrawable((repeatMode == Playlist.RepeatMode.ONE_TRACK)
			? R.drawable.ic_repeat_one_black_24dp
			: R.drawable.ic_repeat_black_24dp));
		indicator.setColorFilter((repeatMode == Playlist.RepeatMode.OFF) ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The repeat mode goes to the service, this list and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		// Before the service is bound, only this list and the preference take the mode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toastMsg);
	}

	/**
	 * OK and Cancel both go to the listener; dismissing the dialog drops the request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					clearPermissionRequest();
				}
			})
			.create()
			.show();
	}

	/**
	 * Pause shows only while this screen's own list plays.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = ((playing) && (isPlayingCurrentPlaylist()));

		// Exactly one of the two buttons is visible at a time.
		playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
	}

	private boolean hasNewHtml(String url)
	{
		// False for a null url and for the url whose status page last failed, so onPrepareDialog
		// then shows empty stream info without fetching.
		return (url != null) && (!(url.equals(lastBadHtml)));
	}

	/**
	 * From API 23 changing system sounds needs the WRITE_SETTINGS page; its result (request code
	 * 50) continues with the storage permission in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app alone.
							intent.setData(Uri.parse("package:com.solvivel.babbalrai"));
							startActivityForResult(intent, 50);
						}
						else
						{
							clearPermissionRequest();
						}
					}
				});
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing toasts.
	 */
	private void showToast(String msg)
	{
		// Null or empty messages show nothing.
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Tints the controls: the title colour given, or else one that contrasts with the toolbar
	 * theme (-1: none given); the mode indicators take a blend of it with the theme.
	 */
	private void applyToolbarTheme(int toolbarTitleColor)
	{
		// A result of 0 is taken as no toolbar theme.
		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		// A given title colour wins. With no title colour and no theme, activeColor keeps its
		// earlier value, at first 0xDFFFFFFF.
		if (toolbarTitleColor != -1)
		{
			activeColor = toolbarTitleColor;
		}
		else if (resId != 0)
		{
			activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColors(this, resId));
		}

		// Without a toolbar theme, inactive equals active, so on and off indicators look alike.
		inactiveColor = (resId != 0) ? ThemeUtils.blendColors(ThemeUtils.getThemeColors(this, resId), activeColor) : activeColor;

		for (int viewId : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
		{
			((ImageView) findViewById(viewId)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator retint
		// them on connect or when a mode changes.
		for (int viewId : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			((ImageView) findViewById(viewId)).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		for (int viewId : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
		{
			((TextView) findViewById(viewId)).setTextColor(activeColor);
		}
	}

	/**
	 * SetRingtoneService does the work, for a track that is not live, with shared storage
	 * mounted; a ringtone also needs a phone.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		AudioItem item = playlist.itemAt(trackIndex);

		// The checks run in order: shared storage, the item, a live source, then telephony.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else if (item.source.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
		{
			Intent intent = new Intent(this, SetRingtoneService.class);
			// The service gets the item, the list's folder and the type as extras.
			intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The RingtoneManager type of a request type: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static int ringtoneType(int type)
	{
		switch (type)
		{
			case 1:
				return RingtoneManager.TYPE_RINGTONE;

			case 2:
				return RingtoneManager.TYPE_NOTIFICATION;

			// Any code other than 1 or 2 maps to alarm, not only 3.
			default:
				return RingtoneManager.TYPE_ALARM;
		}
	}

	private void setTotalTimeText(String time)
	{
		totalTimeView.setText(time);
	}

	/**
	 * Hands this list to the service and starts it at trackIndex; a service no longer bound is
	 * bound again, so the controls follow it.
	 */
	private void playTrack(int trackIndex)
	{
		// The list's current index moves first, so the play button and a later share use the same
		// track.
		playlist.setCurrentIndex(trackIndex);

		// Before the service is bound, a row tap does nothing.
		if (audioService != null)
		{
			// The service is handed this list before the play intent, which carries the track
			// index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// The title is taken from the service on the next update
			trackTitleView = null;

			// Without a live connection, the play intent doubles as the bind intent and the
			// controls refresh from onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarAndControls();
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		currentTimeView.setText(time);
	}

	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			default:
				return getString(R.string.ringtone);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;

		// Looked up again after playTrack or onStop has cleared the reference.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		trackTitleView.setText(title);
	}

	/**
	 * Saved for the download's PLAY, which has the manager load this list when another plays.
	 */
	private void savePlaylist()
	{
		// The file name must match the one given to createLoadIntent in onContextItemSelected,
		// which reloads this list for a download's auto-play.
		Intent intent = new Intent("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.SAVE", null, this, Audio430324_PlaylistManager.class);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", "Audio430324_playlist.json");
		// The list goes through a static setter rather than the intent, and it is set before the
		// SAVE intent is sent.
		Audio430324_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the list and scrolls it to the row kept by savePlaybackState.
	 */
	private void refreshPlaylistAdapter()
	{
		// This screen is the listener for clicks and context menus, and the row layout is this
		// section's own.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430324));
		// Row 0 when no position was saved.
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
	}

	/**
	 * The modes are kept in the preferences all audio screens share.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.solvivel.babbalrai.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// OFF when nothing is stored; a stored name that is no RepeatMode constant makes valueOf
		// throw.
		return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL when nothing is stored; a stored name must be a ShuffleMode constant.
		return Playlist.ShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Keeps the first fully visible row (none: 0) for the next start.
	 */
	private void savePlaybackState()
	{
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex).commit();
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service's list matches this one, whether playing, paused or stopped; false
		// before the service binds.
		return (audioService != null) && (playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Below API 23 no separate grant exists, so this is true.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Shows the service's track, position and duration; when this list is not the one playing,
	 * the controls rest at "no track" 0:00.
	 */
	private void updateSeekBarAndControls()
	{
		// Looked up on each call and kept in the field for progressRunnable and the receiver.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (!isPlayingCurrentPlaylist())
		{
			// Another list or no service: the bar is disabled and the title and both times show
			// the placeholder.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			recyclerView.getAdapter().notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		// Reset first; when the service has no track, the bar stays enabled at 0.
		seekBar.setProgress(0);

		if (audioService.hasTrack())
		{
			// The maximum is the duration, so progress uses the same units as getPosition.
			seekBar.setMax(audioService.getDuration());

			// The service's title goes only over a stale or placeholder title
			if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
			{
				setTrackTitle(audioService.getTitle());
			}

			int position = audioService.getPosition();
			int totalDuration = audioService.getDuration();

			// A position of -1 leaves the bar at 0 and shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
			}

			setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
			setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");

			// Starts the once-a-second update loop.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}

		// Set anew on each call. A user's drag seeks the service only while it plays this list,
		// but the time text follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && (audioService != null))
				{
					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// Play or pause from the service's own state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Stops the paused-time blink and leaves the time shown.
	 */
	void stopTimeBlink()
	{
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * On connect the service takes this list when it has none, or this screen takes the
	 * service's instance of it, so both share one object.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder carries the AudioService instance through its service field.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
			serviceBound = true;
			updateSeekBarAndControls();

			// A paused track from this list resumes its time blink.
			if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				blinkTimer.start();
			}

			Playlist servicePlaylist = audioService.getPlaylist();

			// A service with no list takes this one, so play can start from it without a row tap.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			}
			else if (playlist.matches(servicePlaylist))
			{
				// The adapter is re-pointed so the rows draw from the service's Playlist object.
				playlist = servicePlaylist;
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
			}

			// The indicators come from the stored modes, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache takes the shared cache file and this section's own, then the
	 * CacheSyncTask runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Audio430324_cache.dat");

			// A new sync task for each connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio430324.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
		}
	};

	@Override
	public final void onTrackClick(final int itemIndex)
	{
		// Negative indexes, such as -1 for no position, are ignored.
		if (itemIndex >= 0)
		{
			playTrack(itemIndex);
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int itemId)
	{
		// The group id names the action and the item id carries the track index, as
		// onContextItemSelected reads them.
		contextMenu.setHeaderTitle(playlist.itemAt(itemId).title);
		contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);

		// The ringtone entry appears only when the device counts as a phone.
		if (hasTelephony())
		{
			contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}

		contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio430324_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// AndromoActivity uses the first entry as the Up target.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentActivityChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) // from the WRITE_SETTINGS page
		{
			// Going on to the storage permission needs writing settings to be allowed now and a
			// request still pending; backing out of the page without granting clears the request.
			if (canWriteSettings() && (permissionRequestCode != -1) && (permissionTrackIndex != -1))
			{
				requestWriteStoragePermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				clearPermissionRequest();
			}
		}

		// The superclass sees every result, this one included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		int itemId = view.getId();

		if (itemId == R.id.play)
		{
			// Play hands over this list and starts at its current index, which prev and next move
			// while this list is not playing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", playlist.currentIndex());
				intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (itemId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if ((itemId == R.id.prev) || (itemId == R.id.next))
		{
			// While this list is not playing, previous and next only move its selection
			if (isPlayingCurrentPlaylist())
			{
				String action = (itemId == R.id.prev) ? audioService.getPrevAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
			else
			{
				if (itemId == R.id.prev)
				{
					playlist.previous();
				}
				else
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}

				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		else if (itemId == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, which setShuffleMode keeps in step with the list.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (itemId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id is the action, the item id the track index
		int itemId = item.getItemId();
		AudioItem clicked = playlist.itemAt(itemId);

		switch (item.getGroupId())
		{
			case 1: // ringtone
			case 2: // notification sound
			case 3: // alarm sound
				// When settings cannot be written yet, that permission comes first. Its page leads
				// to onActivityResult, then the storage permission, then setRingtone.
				if (canWriteSettings())
				{
					requestWriteStoragePermission(item.getGroupId(), itemId);
				}
				else
				{
					requestWriteSettingsPermission(item.getGroupId(), itemId);
				}

				break;

			case 4: // share
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The share text is the track's listening_to line from buildNowPlayingText.
				shareIntent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText(clicked));
				startActivity(shareIntent);
				break;

			case 6: // track info
				pendingTrackItem = clicked;
				showDialog(3); // onPrepareDialog starts the fetch
				break;

			case 11: // download and play: the service plays it once it is downloaded
				if (clicked.isDownloadable() && (!(clicked.source.isLive())))
				{
					// The play intent names the track, the list id and its manager prefix. It also
					// carries a PendingIntent that reloads this list from its saved file.
					Intent autoPlayIntent = new Intent("com.solvivel.babbalrai.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", itemId);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_ID", playlist.id);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_MANAGER_PREFIX", Audio430324_PlaylistManager.getActionPrefix());

					if ((clicked.title != null) && (!(clicked.title.isEmpty())))
					{
						autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TITLE", clicked.title);
					}

					Intent loadIntent = Audio430324_PlaylistManager.createLoadIntent(this, "Audio430324_playlist.json");
					// Each PendingIntent gets its own request code, so the system does not hand
					// back an earlier one for an equal intent.
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.nextCode(), autoPlayIntent, 0);

					// The bound cache service is called directly; otherwise the same download goes
					// as an intent that starts the service.
					if (audioCacheService != null)
					{
						audioCacheService.download(clicked.url, false, true, pendingIntent);
					}
					else
					{
						Intent intent = new Intent("com.solvivel.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", clicked.url);
						intent.putExtra("com.solvivel.babbalrai.extra.AUTOPLAY", true);
						intent.putExtra("com.solvivel.babbalrai.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
				}

				break;

			case 12: // download
				if (clicked.isDownloadable() && (!(clicked.source.isLive())))
				{
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(clicked.url);
					}
					else
					{
						Intent intent = new Intent("com.solvivel.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", clicked.url);
						intent.putExtra("com.solvivel.babbalrai.extra.AUTOPLAY", false);
						startService(intent);
					}
				}

				break;

			case 13: // cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(clicked.url);
				}

				break;

			case 14: // play
			case 15: // resume
				playTrack(itemId);
				break;

			case 16: // pause
			case 17: // stop
				// Pause and stop act only when the service plays this list and the row is playable
				// there.
				if (isPlayingCurrentPlaylist() && playlist.isPlayableAt(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					String action = (item.getGroupId() == 16) ? audioService.getPauseAction() : audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}

				break;

			case 18: // restart: back to the start, in the player when it plays this track, and in the cache
				if (audioService != null)
				{
					boolean handled = false;

					if (isPlayingCurrentPlaylist() && playlist.isPlayableAt(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						handled = true;
					}

					// The cache's stored progress is reset even when the track is not playing.
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
						handled = true;
					}

					// The rows are redrawn only when something was reset.
					if (handled)
					{
						recyclerView.getAdapter().notifyDataSetChanged();
					}
				}

				break;

			case 19: // delete download
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(clicked.url);
				}
				else
				{
					Intent intent = new Intent("com.solvivel.babbalrai.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", clicked.url);
					startService(intent);
				}

				break;

			default:
				// Groups not handled here go to the superclass.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for registering and removing the receiver in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio430324_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// With NO_ID the inflated controls keep the id from their own layout.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();

		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);

		for (int viewId : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			findViewById(viewId).setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows never change the list's size, so RecyclerView can skip relayout of the list itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		accentColor = AudioUtils.getAccentColor(this);

		if (savedInstanceState != null)
		{
			// A fetch that was under way is taken up again when dialog 3 is restored
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored title is put back before the list is built.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
		}

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio430324/playlist_857617_702461_430324";
		builder = builder.withResources(this, R.array.Audio430324_track_files, R.array.Audio430324_track_titles, R.array.Audio430324_track_descriptions, R.array.Audio430324_track_types);
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// The modes come from the shared preferences, so the list starts in the mode last chosen
		// on any audio screen.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		playlist = builder.build();
		// The list is saved on every create, so a download's reload intent can find it.
		savePlaylist();
		// The adapter exists before any service binds, because onServiceConnected re-points it.
		refreshPlaylistAdapter();

		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // the track info
			{
				// Kept so refreshTrackInfo, startRefreshAnimation and onSaveInstanceState can
				// reach the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both go through closeTrackInfo.
							closeTrackInfo();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							closeTrackInfo();
						}
					})
					.create();
			}

			case 3: // getting the track info; cancelling it abandons the fetch
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch runs. The task is then cancelled and
						// the dialog removed, not just dismissed, so the managed dialog is
						// dropped.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The track info dialog is closed: it does not come back on a restart, and a paused track's
	 * time blinks again.
	 */
	private void closeTrackInfo()
	{
		showingTrackInfo = false;

		if (isPlayingCurrentPlaylist() && audioService.isPaused())
		{
			blinkTimer.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = menu.findItem(R.id.share);
		// Share sits on the toolbar as an icon.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_share_black_24dp);

		// A fixed list has nothing to refresh
		menu.removeItem(R.id.refresh);

		// Returns true, so the menu shows.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and both pending fields cleared, so nothing is saved or
		// resumed for it.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		// The blink stops and the time is left visible before the screen goes.
		stopTimeBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This screen always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.share:
				// What plays, else this list's current track, else the app's accent name
				String trackDetails = "";

				// The service's title is used unless it is the placeholder, and the url of the
				// service's item follows after a space: title X with url U gives the listening_to
				// text for X, then U.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getTitle();

					if ((title != null) && (title.length() > 0) && (!(title.equals(getString(R.string.no_track)))))
					{
						trackDetails = getString(R.string.listening_to, title);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();

					if ((nowPlayingItem != null) && (nowPlayingItem.hasUrl()))
					{
						trackDetails += ((trackDetails.length() > 0) ? " " : "") + nowPlayingItem.url;
					}
				}
				else if (playlist.currentIndex() != -1)
				{
					trackDetails = buildNowPlayingText(playlist.currentItem());
				}

				// Last resort: the name of the app's accent colour.
				if (trackDetails.length() == 0)
				{
					trackDetails = getString(R.string.listening_to, AudioUtils.getAccentName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
				startActivity(shareIntent);
				return true;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;

			case R.id.repeat_mode_off:
				// Options menu changes pass no message, so no toast shows.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;

			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;

			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return true;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position each time the screen leaves the foreground.
		savePlaybackState();
	}

	/**
	 * Fills dialog 2, once made, from the trackInfo fields; an empty field hides its row.
	 */
	void refreshTrackInfo()
	{
		if (trackInfoView != null)
		{
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows track_has_no_title.
			textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				? trackInfoTitle
				: getString(R.string.track_has_no_title));

			bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

			// Posted, so that it scrolls once the new text is laid out
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable()
			{
				@Override
				public final void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	private void bindTrackInfoRow(int headingId, int lineId, int textId, String text)
	{
		// Heading, line and text share one visibility, so an empty value hides all three.
		int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
		TextView textView = (TextView) trackInfoView.findViewById(textId);

		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * New track info opens at the top and fades in; the fade ends by itself.
	 */
	void startRefreshAnimation()
	{
		trackInfoScrollY = 0;

		if (trackInfoView != null)
		{
			trackInfoView.setAlpha(0f);
			trackInfoView.animate().alpha(1f);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Dialog 2 is refilled each time it shows, as after a restart.
			refreshTrackInfo();
		}
		else if (id == 3)
		{
			// Fetches the info of pendingTrackItem: a live stream's status page (unless it failed
			// before), else the tags of the bundled asset or of the URL
			final AudioItem item = pendingTrackItem;

			// Nothing to fetch, as when dialog 3 is restored without a pending item: the dialog is
			// removed in a posted runnable, after this call returns.
			if (item == null)
			{
				handler.post(new Runnable()
				{
					public final void run()
					{
						removeDialog(3);
					}
				});
				return;
			}

			if (item.source.isLive())
			{
				if (hasNewHtml(item.url))
				{
					// A live stream whose status page has not failed is fetched by a
					// ShoutcastTask, and the result goes to Audio430324_StreamInfoListener.
					ShoutcastTask task = new ShoutcastTask(new Audio430324_StreamInfoListener(this, item));
					pendingTask = task;
					task.execute(new String[] { item.url });
					return;
				}

				// The status page failed before: empty info shows at once, without a fetch.
				showTrackInfo(item, ShoutcastInfo.empty());
				return;
			}

			MetadataTask.Listener listener = new MetadataTask.Listener()
			{
				@Override
				public void onTrackMetadata(String title, String artist, String album, String year)
				{
					pendingTask = null;
					pendingTrackItem = null;

					// No artist, album or year: the basic info for the item is posted instead.
					if ((artist == null) && (album == null) && (year == null))
					{
						handler.post(new Audio430324_BasicTrackInfo(Audio430324.this, item));
						return;
					}

					// With at least one tag, artist, album and year go to
					// Audio430324_TrackInfoCallback in a TrackInfo.
					TrackInfo info = new TrackInfo();
					info.artist = artist;
					info.album = album;
					info.year = year;
					new Audio430324_TrackInfoCallback(Audio430324.this, item).onTrackInfo(info);
				}
			};

			if (item.isAsset())
			{
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				pendingTask = assetTask;

				try
				{
					String folder = playlist.folder;
					// Folder "audio" and url "one.mp3" open "audio/one.mp3"; a null or empty
					// folder opens the url as it is.
					String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + item.url : item.url;
					// openFd throws when the asset is missing; AssetMetadataTask closes the
					// descriptor when it is done.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A missing asset drops the fetch and posts the basic info.
					pendingTask = null;
					pendingTrackItem = null;
					handler.post(new Audio430324_BasicTrackInfo(this, item));
				}

				return;
			}

			// Any other item has its tags read from its URL.
			UrlMetadataTask urlTask = new UrlMetadataTask(listener);
			pendingTask = urlTask;
			urlTask.execute(new String[] { item.url });
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu subMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		// The submenu checks follow the stored modes.
		subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);

		int repeatItemId;

		switch (getRepeatMode())
		{
			case ONE_TRACK:
				repeatItemId = R.id.repeat_mode_single;
				break;

			case ALL_TRACKS:
				repeatItemId = R.id.repeat_mode_all;
				break;

			default:
				repeatItemId = R.id.repeat_mode_off;
				break;
		}

		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatItemId).setChecked(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the types from requestWriteStoragePermission; a denial or an empty
		// result sets nothing.
		if ((requestCode >= 1) && (requestCode <= 3))
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(permissionTrackIndex, ringtoneType(requestCode));
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The request is cleared in every case.
		clearPermissionRequest();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending fetch is saved so that dialog 3 can start it again.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null))
		{
			// The scroll position is read from the view only while dialog 2 shows; otherwise it is
			// not written.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds at most once per start, with the START action and player type 0; BIND_AUTO_CREATE
		// creates the service when it is not running.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;

			Intent intent = new Intent("com.solvivel.babbalrai.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound separately; its connection starts the sync task.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver is registered once per start and removed in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvivel.babbalrai.broadcast.STATE_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// The controls are drawn now; before the connection they show the placeholder.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (cacheSyncTask != null)
		{
			// The sync task is cancelled first so it stops before the services are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never came.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Makes setTrackTitle look the view up again.
		trackTitleView = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTitleColor)
	{
		// -1 keeps the controls' own background; otherwise the colour from onPostCreate fills it.
		if (swatchColor != -1)
		{
			findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		}

		applyToolbarTheme(toolbarTitleColor);
	}

	@Override
	protected void setContentView()
	{
		// audio_main must hold the toolbar, the music_controls stub, the list and the ad layout
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
