/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it intents while sharing Playlist objects
 * with it. Playback changes come back as local broadcasts, which AudioServiceReceiver applies to
 * the seek bar, title and buttons. The playlist is either built directly from resource arrays or,
 * when those arrays contain a feed, loaded, expanded and saved in the background by
 * Audio430228_PlaylistManager, which reports back through PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop undoes all of it; each time the cache
 * service connects, CacheSyncTask reconciles cache entries with files on disk and with the playing
 * track. Shuffle and repeat modes are stored in shared preferences and copied onto both playlists,
 * and the context menu sets ringtones behind permission prompts, shares, downloads and opens a
 * track info dialog filled by background metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio430228 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Its onReceive is empty, so any broadcast delivered to it has no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the audio service's broadcasts to this screen's controls. It is registered in
	 * onStart and unregistered in onStop, so it only acts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing the list this screen shows, so
			// playback from another playlist never overwrites these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			String action = intent.getAction();

			if ("com.solvivel.babbalrai.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra must hold the exact name of a PlaybackState constant, because valueOf
				// throws for a missing or unknown name.
				String stateName = intent.getStringExtra("com.solvivel.babbalrai.extra.STATE");
				intent.getIntExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// A new track is starting: show its title, switch to the pause button, end any
					// paused blinking and reset the position display to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTitle());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls the cached seek bar, so a Stopped broadcast that arrives
						// before the controls are rebuilt looks it up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						// Clears a real track title but leaves the "no track" text alone, so a
						// stopped screen keeps that message instead of going blank.
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// While paused, the blink timer toggles the current time view on and off;
					// every other state calls stopBlink to make it steady again.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Redraws the list rows so they reflect the new playback state. recyclerView is
				// assigned in onCreate, so it is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solvivel.babbalrai.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and the time text take the same unit, so the value goes to both
					// unchanged.
					int seekPosition = intent.getIntExtra("com.solvivel.babbalrai.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.solvivel.babbalrai.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the "no track" string. A real text that arrives
				// while the service is stopped is blanked, following the same rule as the Stopped
				// case.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.solvivel.babbalrai.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.solvivel.babbalrai.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the track title.
				String msg = intent.getStringExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE");

				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Both actions are matched, but neither branch does anything yet, so a finished or failed
	 * ringtone request causes no visible change here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solvivel.babbalrai.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.solvivel.babbalrai.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist, and a "not loaded" result starts an expansion from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no list or its list matches the old one, which tells the code below whether
				// the service should be given the new object.
				boolean smartMatch = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				// The modes are read from preferences before the switch, so the loaded list takes
				// the user's saved modes rather than whatever was stored with the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager service passes the result through a static holder, not through the
				// broadcast intent.
				Playlist p = Audio430228_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// By this point the playlist field already refers to the new list, so
					// syncServicePlaylist compares the service's list with the loaded one.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves the list back right away, now with the preference modes applied.
					savePlaylist();

					if (smartMatch)
					{
						audioService.setPlaylist(playlist); // don't alter the actual play position
						audioService.startIndex = 0; // clear any pending start request
					}

					updateSeekBarAndControls();

					// Resumes blinking if the service was left paused on this list.
					if ((audioService != null) && (isPlayingCurrentPlaylist()))
					{
						if ((audioService.getState() == AudioService.PlaybackState.Paused)
								 && (blinkTimer != null))
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so the list is expanded from the resource
				// arrays; expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that nothing is saved, because
				// expandPlaylist asked the manager to save after expanding.
				boolean smartMatch = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio430228_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (smartMatch)
					{
						audioService.setPlaylist(playlist); // don't alter the actual play position
						audioService.startIndex = 0; // clear any pending start request
					}
				}

				// Runs even when no playlist came back, so the spinner never keeps turning after
				// an expansion finishes.
				stopRefreshProgress();
			}
			else if ("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.solvivel.babbalrai.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status must be a PlaylistStatus constant name, because valueOf throws
					// otherwise. Only an expansion error has an effect here: it stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread and walks every track of the activity's playlist to bring the cache
	 * service's entries in line with the files on disk and the track now playing. The activity
	 * field must be set before execute, as cacheServiceConnection does. The result is a Boolean
	 * saying whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio430228 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set whenever an entry is written. onPostExecute redraws the list only when it is
			// true.
			boolean updated = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both policy flags are read once per run, so a policy change takes effect on the
				// next sync.
				boolean cacheAllowed = CachePolicy.isCacheAllowed();
				boolean downloadAllowed = CachePolicy.isQueueAllowed();

				// With the audio service bound, playback states are reconciled as well as files.
				// Without it, only the file checks in the second loop run.
				if (activity.audioService != null)
				{
					// isPlaying here only means that the service holds this same list, not that
					// audio is sounding. When it is false, current is an empty item, and that is
					// what isCurrentTrack compares against.
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						// Checked for each track, so cancel(true) from onStop ends the walk at the
						// next track.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.itemAt(trackIndex);

						if (item != null)
						{
							String itemUrl = item.url;
							boolean isCurrentTrack = item.isSameAs(current);

							// Only entries that the cache reports as downloaded are checked
							// against the disk.
							if (activity.audioCacheService.isDownloaded(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

								if (cacheItem.pinned)
								{
									// True only if caching is allowed, the entry has a non-empty
									// file name and that file exists. For example, with caching
									// turned off, every pinned entry loses its flag and updated
									// becomes true.
									boolean fileExists = (cacheAllowed
										&& ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName))).exists()));

									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (cacheAllowed
										&& ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName))).exists()));

									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								// The item is the map's own, so this is the state the calls above
								// just wrote.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries are handed back to the download queue, but only
								// when the policy allows downloads and the track is downloadable
								// and not a live stream.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && (!item.source.isLive()))
									{
										activity.audioCacheService.queueDownload(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									if ((!isPlaying) || (!isCurrentTrack))
									{
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// This runs for the current track even when it is not downloaded. Its
							// state mirrors the service: STREAMING or PLAYING while playing,
							// PAUSED while paused, and no write while stopped.
							if (isPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
								}
								else
								{
									// Stopped: nothing to update for this track
									continue;
								}

								updated = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service there is no current track to check, so only the
					// pinned and downloaded file checks are repeated.
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.itemAt(trackIndex);

						if (item != null)
						{
							String itemUrl = item.url;

							if (activity.audioCacheService.isDownloaded(itemUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

								if (cacheItem.pinned)
								{
									boolean fileExists = (cacheAllowed
										&& ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName))).exists()));

									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (cacheAllowed
										&& ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName))).exists()));

									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			// The raw AsyncTask type returns Object, so the flag is boxed and cast back in
			// onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;

			// Runs on the main thread. A cancelled run or a run that changed nothing leaves the
			// list as it is.
			if ((!isCancelled()) && (updated) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static ParentActivityChecker parentActivityChecker = new ParentActivityChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can still be
	 * non-null after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on every cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * -1 means not resolved yet; onCreate fills it from AudioUtils. The share code uses it for the
	 * fallback text.
	 */
	int accentColor = -1;
	/**
	 * The track info fields below hold what dialog 2 shows. They are written to the saved state so
	 * the dialog can be rebuilt after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo" so the fetch restarts after re-creation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata or Shoutcast task. Dialog 3's cancel listener and onDestroy cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * Holds the URL whose status page last failed to parse. It is written from the task callback
	 * on the main thread. It survives restarts through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays contain a feed, according to Playlist.hasFeed. It decides
	 * whether the list goes through the playlist manager on create, restart and stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and the list are ready. onCreate clears
	 * it, and the two places that act on it clear it again.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationChanging;
	private int displayRotation = -1;
	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is played at
	 * most once, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The request type and track index for a ringtone request that is still waiting for a
	 * permission. Types 1, 2 and 3 mean ringtone, notification sound and alarm sound, and the same
	 * numbers are the context menu group ids and the permission request codes. Both are -1 when
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarTheme, which onCreate calls. The shuffle and repeat
	 * indicators switch between them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops a second bindService call
	 * while one is still in flight, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only when the options menu has a refresh item. While it is null, startRefreshProgress
	 * records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the runnables it posts run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu replays it. needRefresh
	 * decides whether the refresh item is kept in the menu. Both are saved across restarts.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;
	/**
	 * The view references below are found lazily. onStop nulls trackTitleView and seekBar so they
	 * are looked up again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True while dialog 2 should be showing. Its buttons clear it, and onCreate restores it from
	 * the saved state.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheManager audioCacheManager;
	/**
	 * Each tick flips the current time view between visible and invisible, so a paused track's
	 * time blinks. stopBlink leaves it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while the service reports that it is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", followed by a space and the URL when the item has one. An item
	 * with no title gives just its URL. The text is always passed through the listening_to format
	 * string, even when it stays empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackDetails = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistExists = ((artist != null) && (artist.length() > 0));
				boolean albumExists = ((album != null) && (album.length() > 0));
				boolean yearExists = ((year != null) && (year.length() > 0));

				trackDetails = title;

				if (artistExists || albumExists || yearExists)
				{
					trackDetails += " (";

					if (artistExists)
					{
						trackDetails += artist;

						if (albumExists)
						{
							trackDetails += ", " + album;
						}

						if (yearExists)
						{
							trackDetails += ", " + year;
						}
					}
					else if (albumExists)
					{
						trackDetails += album;

						if (yearExists)
						{
							trackDetails += ", " + year;
						}
					}
					else if (yearExists)
					{
						trackDetails += year;
					}

					trackDetails += ")";
				}

				if (item.hasUrl())
				{
					if (trackDetails.length() > 0)
					{
						trackDetails += " ";
					}

					trackDetails += item.url;
				}
			}
			else
			{
				if ((item.url != null) && (item.url.length() > 0))
				{
					trackDetails = item.url;
				}
			}
		}

		return getString(R.string.listening_to, trackDetails);
	}

	/**
	 * If the storage permission is already granted, the ringtone is set at once and the pending
	 * request is cleared. Otherwise the type becomes the permission request code, optionally after
	 * a rationale dialog.
	 */
	private void requestWriteStoragePermission(int type, int trackIndex)
	{
		// onRequestPermissionsResult() will call setRingtone() if permission is gained

		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored field, which holds the same type that
										// was passed in, as the request code, so
										// onRequestPermissionsResult can tell ringtone,
										// notification and alarm apart.
										ActivityCompat.requestPermissions(Audio430228.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// A refusal or a dismissal drops the pending request, so a
										// later result cannot act on it.
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// A type other than 1, 2 or 3 sets nothing; the pending request is still cleared
			// below.
			switch (type)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list. onCreate passes 0 while track info is
	 * showing or being fetched, and DAY_IN_MILLIS (86,400,000 ms) otherwise. The outcome arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.solvivel.babbalrai.Audio430228.PlaylistManager.action.LOAD", null, this, Audio430228_PlaylistManager.class);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", "Audio430228_playlist.json");
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields and swaps progress dialog 3 for info dialog 2. The work is
	 * posted to the handler so that background callbacks also touch dialogs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);

					// The comparison with ShoutcastInfo.empty() is by reference, so only that
					// shared empty instance, or null, takes the plain branch.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");

						// With stream info present, the title shows the item's title, then two
						// line separators, then the stream's own title text.
						if (info.getTitleText().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitleText();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The status block has one line each for online state, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined with
						// the platform line separator.
						String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status = status + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status = status + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						status = status + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
						status = status + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. Every other mode resets the shuffle
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both the activity's list and the service's list and shuffles each when
	 * shuffling is switched on. The mode is then saved under "PLAYLIST_MODE", where getShuffleMode
	 * reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when there is no activity list or when
				// matchesIds reports that the two differ.
				if ((playlist == null) || (!servicePlaylist.matchesIds(playlist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call that follows sees the new
				// mode.
				editor.commit();
			}
		}

		// Menu selections pass null so that no toast is shown; the indicator button passes text.
		if (toastMsg != null)
		{
			if (toastMsg.length() > 0)
			{
				showToast(toastMsg);
			}
		}
	}

	/**
	 * Chooses the repeat icon and tint for each mode. An unrecognised mode gets the plain icon
	 * tinted inactive and returns at once.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			int color;

			switch (repeatMode)
			{
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
	 * playlist's field. The mode is saved under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null)
		{
			if (toastMsg.length() > 0)
			{
				showToast(toastMsg);
			}
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by its which argument. The
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only while playing and while the service holds this screen's list.
	 * Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = ((playing) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False for a null URL or for the URL whose status page last failed. onPrepareDialog uses it
	 * to skip fetching that page again.
	 */
	private boolean hasNewHtml(String url)
	{
		boolean hasNewHtml = false;

		if ((url != null) && (!(url.equals(lastBadHtml))))
		{
			hasNewHtml = true;
		}

		return hasNewHtml;
	}

	/**
	 * Explains the request, then opens the system screen that grants permission to modify
	 * settings. onActivityResult with request code 50 carries on to the storage permission.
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
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								// Launch settings activity

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.solvivel.babbalrai"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast object is reused, so a new message replaces the one on screen instead of waiting
	 * behind it.
	 */
	private void showToast(String msg)
	{
		if (msg != null)
		{
			if (msg.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * With -1, the active color is the contrast color of the toolbar theme; if that theme cannot
	 * be found, the old activeColor is kept. The inactive color blends the theme's colors with the
	 * active color, and stays equal to the active color when the theme is missing.
	 */
	private void applyToolbarTheme(int toolbarTitleColor)
	{
		if (toolbarTitleColor == -1)
		{
			int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (resId != 0) // theme ID was found
			{
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColors(this, resId));
			}
		}
		else
		{
			activeColor = toolbarTitleColor;
		}

		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (resId != 0) // theme ID was found
		{
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeColors(this, resId), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start out inactive; updateShuffleIndicator and updateRepeatIndicator
		// apply the real state later.
		image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index and a track that is
	 * not live. A ringtone additionally needs telephony. The work is done by SetRingtoneService,
	 * which receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.itemAt(trackIndex);
				}

				if (item != null)
				{
					if (!item.source.isLive())
					{
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							// A device without telephony can still set notification and alarm
							// sounds; only the ringtone type is refused.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the track as current, hands the whole list to the service and sends a play intent with
	 * the index. The item is taken from the adapter only to confirm that the index exists.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem clicked = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			clicked = (AudioItem) adapter.getItem(trackIndex);
		}

		if (clicked != null)
		{
			if (audioService != null)
			{
				// Clears startIndex and auto-play before the play intent, so only the index
				// carried by the intent decides what starts.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Forces setTrackTitle to look the view up again before its next write.
				trackTitleView = null;

				// audioService outlives onStop, so this can run while unbound. Binding with the
				// same intent brings back the connection, and onServiceConnected then refreshes
				// the controls.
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
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	// Name of the analytics event for this activity type
	private static String getEventName()
	{
		// Always yields "audio_event": "Audio" lowercased, followed by "_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value. Callers only
	 * pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = R.string.ringtone;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText mirrors the shown title, so other code can compare it with the "no track"
		// string, and it is saved across restarts.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager's current playlist with a list built without resource tracks, using the
	 * same cache key and modes as onCreate. It then asks the manager to expand the resource arrays
	 * into it and save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.solvivel.babbalrai.Audio430228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio430228_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio430228/playlist_857617_702461_430228";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio430228_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430228_track_files);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430228_track_titles);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430228_track_descriptions);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430228_track_types);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", "Audio430228_playlist.json");
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter; later calls only swap its playlist, so the
			// RecyclerView keeps its adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430228));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
			// if none was saved.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			// An auto-play request is carried out here only once the service is bound. Until then
			// it is left for onServiceConnected.
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean smartMatch = (playlist.matches(audioService.getPlaylist()));

					// Plays only while the service is preparing, or while it is paused on a
					// different list. The index is cleared either way, so it fires at most once.
					if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!smartMatch)))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean smartMatch = (playlist.matches(audioService.getPlaylist()));

					if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!smartMatch)))
					{
						playTrack(0);
					}
				}
				else
				{
					// Neither auto-play source is active, so there is nothing to clear.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A preferences file named independently of this activity's id, unlike getPreferences, which
	 * holds the list position and is kept per activity class.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.solvivel.babbalrai.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString with a default only returns null for a stored null, so the fallbacks below run
	 * mainly when preferences are unavailable. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
	 * player state and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a list that matches this one. It says nothing about whether
	 * audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				return (playlist.matches(servicePlaylist));
			}
		}

		return false;
	}

	/**
	 * Before Android M the permission needs no grant and counts as held. From M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(Audio430228.this))
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as having no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expands the refresh action view if the menu item exists. Otherwise it records the request so
	 * onCreateOptionsMenu can replay it.
	 */
	private void startRefreshProgress()
	{
		boolean progress = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}

		progressWhenReady = progress;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Brings the whole control strip in line with the service. When this screen's list is not the
	 * one playing, the seek bar is disabled and the controls reset to "no track".
	 */
	private void updateSeekBarAndControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || (!isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The service's title is applied only when no real title is shown yet, so a title
				// set by a broadcast is not replaced.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
				{
					setTrackTitle(audioService.getTitle());
				}

				String timeText;
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}

				setCurrentTimeText(timeText);

				int totalDuration = audioService.getDuration();

				if (totalDuration != -1)
				{
					timeText = TimeFormatter.format(totalDuration);
				}
				else
				{
					timeText = "0:00";
				}

				setTotalTimeText(timeText);

				// Starts the once-a-second polling. progressRunnable keeps reposting itself only
				// while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A fresh listener replaces the old one on each call. A user drag seeks only when this
			// list is the one playing, but the time text follows the drag in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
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

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the list itself reaches the manager through
	 * setCurrentPlaylist, which has to run before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.solvivel.babbalrai.Audio430228.PlaylistManager.action.SAVE", null, this, Audio430228_PlaylistManager.class);
		intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", "Audio430228_playlist.json");
		Audio430228_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the current time view has been found. Otherwise it stops the timer and
	 * makes the time visible, so a blink never leaves it hidden.
	 */
	private void stopBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist loadedList)
	{
		if ((audioService != null) && (loadedList != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's list differs from the one being loaded but matches it, the
				// service's current track is located in the loaded list. The stored index is used
				// if it still points at the same track; otherwise the item is searched for, then
				// its URL. For example, a service index of -1 with the current item at position 5
				// of the loaded list makes 5 current.
				if (!servicePlaylist.isSamePlaylist(playlist))
				{
					// A list that does not match is left alone, and the service keeps playing its
					// own list.
					if (!servicePlaylist.matches(loadedList))
					{
						return;
					}

					int pos = servicePlaylist.currentIndex();

					if ((pos == -1) || (!AudioItem.isSameTrack(servicePlaylist.itemAt(pos), audioService.getCurrentItem())))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							pos = loadedList.indexOf(audioItem);

							if (pos == -1)
							{
								pos = loadedList.indexOf(audioItem.url);
							}
						}
						else
						{
							pos = -1;
						}
					}

					if (loadedList.isValidIndex(pos))
					{
						loadedList.setCurrentIndex(pos);
					}
				}

				// The loaded list takes over the service's playback state, so the new object
				// carries on where the service is.
				loadedList.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedList); // don't alter the actual play position
			audioService.startIndex = 0; // clear any pending start request
		}
	}

	/**
	 * Connection to AudioService. On connect it stores the service, refreshes the controls and
	 * lines up the two playlists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updateSeekBarAndControls();

			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks receives this screen's list, and auto-play is turned
				// off so nothing starts by itself.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // clear any pending start request
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// When the lists match, the activity adopts the service's object, so later
					// changes to either one's fields affect both.
					playlist = servicePlaylist;
					audioService.startIndex = 0; // clear any pending start request
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Carries out a requested auto-play now that the service exists; a specific index
				// takes priority over track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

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
	 * Connection to AudioCacheService. On connect it switches the cache to its shared file, then
	 * loads this activity's file, then starts CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Audio430228_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio430228.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Clears audioCacheManager, not audioCacheService, so the cache service reference
			// stays in place after a disconnect.
			audioCacheManager = null;
		}
	};

	@Override
	public final void onTrackClick(final int itemIndex)
	{
		// A negative position is ignored.
		if (itemIndex < 0)
		{
			return;
		}

		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected reads both back. Groups 1 to 3 are also the permission request types.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int itemId)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemId))
			{
				AudioItem item = playlist.itemAt(itemId);

				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
					// Track info is offered only when the item exists; the sound and share entries
					// are added for any valid index.
					contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if ((ringtoneMenuEnabled) && (hasTelephony()))
				{
					contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled)
				{
					contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled)
				{
					contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio430228_activity_title);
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
		// Request code 50 comes from the write-settings screen. If the permission is now held and
		// a request is pending, it moves on to the storage permission; otherwise the pending
		// request is dropped.
		if (requestCode == 50) // from settings
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
				{
					requestWriteStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int itemId = view.getId();

			if (itemId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this list to the service and starts from the list's current
					// index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
					intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.prev)
			{
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the list's own selection moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (itemId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (itemId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.RepeatMode repeatMode;
				String msg;

				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing a toast for each step.
				switch (currentRepeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, msg);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, msg);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, msg);
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index that onCreateTrackMenu stored; an id of -1 goes straight
		// to the base class.
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			int itemGroupId = item.getGroupId();

			switch (itemGroupId)
			{
				case 1: // ringtone
					if (ringtoneMenuEnabled)
					{
						// Setting a sound needs both permissions: settings write access is settled
						// first, then requestWriteStoragePermission finishes the job.
						if (canWriteSettings())
						{
							requestWriteStoragePermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}

					break;

				case 2: // notification sound
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteStoragePermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}

					break;

				case 3: // alarm sound
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteStoragePermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}

					break;

				case 4: // share
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem clicked = playlist.itemAt(itemId);

							if (clicked != null)
							{
								String trackDetails = buildNowPlayingText(clicked);

								// Falls back to a text built from the accent name when the
								// generated details are empty.
								if (trackDetails.length() == 0)
								{
									trackDetails = getString(R.string.listening_to, AudioUtils.getAccentName(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;

				case 6: // track info
					if (playlist != null)
					{
						AudioItem clicked = playlist.itemAt(itemId);

						if (clicked != null)
						{
							clicked.source.isLive();

							// Only records the item. Showing dialog 3 leads to onPrepareDialog,
							// which starts the fetch.
							pendingTrackItem = clicked;
							showDialog(3); // fetches the track info, then calls showTrackInfo()
						}
					}

					break;

				case 11: // play and download
					if (playlist != null)
					{
						AudioItem clicked = playlist.itemAt(itemId);

						if (clicked != null)
						{
							if (clicked.isDownloadable() && (!(clicked.source.isLive())))
							{
								// Each download gets new request codes from RequestCodes, so
								// PendingIntents for different tracks are not merged into one.
								int requestId = RequestCodes.nextCode();
								Playlist savedPlaylist = playlist;
								String savedTitle = clicked.title;

								Intent autoPlayIntent = new Intent("com.solvivel.babbalrai.audio.action.PLAY", null, this, AudioService.class);
								autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", itemId);
								autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);

								if (savedPlaylist != null)
								{
									autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_ID", savedPlaylist.id);
								}

								autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_MANAGER_PREFIX", Audio430228_PlaylistManager.getActionPrefix());

								if ((savedTitle != null) && (!(savedTitle.isEmpty())))
								{
									autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TITLE", savedTitle);
								}

								// A PendingIntent that reloads the saved playlist travels inside
								// the play intent, together with the playlist id and the manager's
								// action prefix.
								Intent loadIntent = Audio430228_PlaylistManager.createLoadIntent(this, "Audio430228_playlist.json");
								int loadRequestCode = RequestCodes.nextCode();
								PendingIntent itemLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

								autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_LOAD_INTENT", itemLoadIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);

								if (pendingIntent != null)
								{
									// With the cache service bound, the download is started
									// directly with the play intent attached. Otherwise the cache
									// service is started with a DOWNLOAD intent that carries the
									// same auto-play PendingIntent.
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

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					break;

				case 12: // download
					if (playlist != null)
					{
						AudioItem clicked = playlist.itemAt(itemId);

						if (clicked != null)
						{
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
						}
					}

					break;

				case 13: // cancel download
					if (playlist != null)
					{
						// Cancelling needs the bound cache service; without it the entry does
						// nothing.
						if (audioCacheService != null)
						{
							AudioItem clicked = playlist.itemAt(itemId);

							if (clicked != null)
							{
								audioCacheService.cancelDownload(clicked.url);
							}
						}
					}

					break;

				case 14: // play
				case 15: // resume
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								// Pause and stop are sent only when the service holds this list
								// and the index is playable in it.
								if (playlist.isPlayableAt(itemId))
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);

									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}

					break;

				case 17: // stop
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								if (playlist.isPlayableAt(itemId))
								{
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);

									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}

					break;

				case 18: // cleared
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean handledByService = false;

							// When the track belongs to the playing list, playback also rewinds to
							// 0. The cached progress is reset in both branches, and the rows
							// redraw only if something was done. This whole case needs the audio
							// service, even for the cache-only path.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
								}

								handledByService = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
								handledByService = true;
							}

							if (handledByService)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}

					break;

				case 19: // delete
					if (playlist != null)
					{
						AudioItem clicked = playlist.itemAt(itemId);

						if (clicked != null)
						{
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
						}
					}

					break;

				default:
					// Unknown groups are passed to the base class and do not return true.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio430228_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout's root.
			stub.setInflatedId(View.NO_ID);

			View controlsView = stub.inflate();

			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The RecyclerView is expected to exist, since much of the class uses recyclerView without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AudioUtils.getAccentColor(this);
		}

		boolean autoShowTrackInfo = false;

		if (savedInstanceState != null)
		{
			// The keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was still running when the state was saved makes the first load request
			// a playlist no older than zero, as it does while the dialog is showing.
			if (pendingTrackItem != null)
			{
				autoShowTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();

		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager is still busy, for example after a rotation, so no new load starts; a
		// finished load or expansion arrives through the receiver. On a fresh start the feed flags
		// are still worked out, and the spinner resumes if an expansion is running.
		if (Audio430228_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.hasFeed(this, R.array.Audio430228_track_types, R.array.Audio430228_track_files);
			}

			if (Audio430228_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.hasFeed(this, R.array.Audio430228_track_types, R.array.Audio430228_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// A feed-backed list is loaded from its saved file first; if that fails,
				// PLAYLIST_NOT_LOADED triggers an expansion.
				loadPlaylist((showingTrackInfo || (autoShowTrackInfo)) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Without a feed the list is built synchronously from the resource arrays, and the
				// adapter is set at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.cacheKey = "Audio430228/playlist_857617_702461_430228";

				builder = builder.withResources(this, R.array.Audio430228_track_files, R.array.Audio430228_track_titles, R.array.Audio430228_track_descriptions, R.array.Audio430228_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// Uses the toolbar theme's colors until onToolbarSwatchReady supplies a swatch color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows the track info; bindTrackInfo fills it each time it is prepared.
			// Closing it either way clears showingTrackInfo.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			// Dialog 3 waits for a fetch. Cancelling it stops the task and removes the dialog, so
			// the next showDialog(3) builds and prepares it again.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true); // do not display any progress
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Keeps the share item always in the action bar; when sharing is off, the item is removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for feed-backed lists, and a spinner request made before
		// the menu existed is replayed now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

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
		// Stops a running info fetch, so its callback finds no pending task afterwards.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean doDefault = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doDefault = false;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				doDefault = false;
				break;

			case R.id.share:
				String trackDetails = "";

				// With a track loaded in the service, the text uses the service's title (unless it
				// is the "no track" string) plus the item's URL. Otherwise it uses the list's
				// current item, built by buildNowPlayingText.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getTitle();

					if ((title != null) && (title.length() > 0))
					{
						if (!(title.equals(getString(R.string.no_track))))
						{
							trackDetails = getString(R.string.listening_to, title);
						}
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					boolean hasUrl = ((nowPlayingItem != null) && (nowPlayingItem.hasUrl()));

					if (hasUrl)
					{
						if (trackDetails.length() > 0)
						{
							trackDetails += " ";
						}

						trackDetails += nowPlayingItem.url;
					}
				}
				else
				{
					if (playlist != null)
					{
						if (playlist.currentIndex() != -1)
						{
							trackDetails = buildNowPlayingText(playlist.currentItem());
						}
					}
				}

				if (trackDetails.length() == 0)
				{
					// No track details generated anywhere

					trackDetails = getString(R.string.listening_to, AudioUtils.getAccentName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDetails);
				startActivity(shareIntent);

				doDefault = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				doDefault = false;
				break;

			// The repeat items count as handled only when a playlist exists; without one they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					doDefault = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					doDefault = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					doDefault = false;
				}

				break;

			// The shuffle items leave doDefault true, so the base class also sees them after the
			// mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			default:
				break;
		}

		return doDefault ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground,
		// so they are ready for refreshPlaylistAdapter.
		savePlaybackState();
		configurationChanging = false;
	}

	/**
	 * Fills dialog 2 from the track info fields. Each section's heading, divider line and text are
	 * shown only when that field has text, and the description section restores the saved scroll
	 * offset.
	 */
	void bindTrackInfo()
	{
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			TextView textView;
			View heading;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
					? trackInfoTitle
					: getString(R.string.track_has_no_title));

				textView.setText(title);
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (line != null)
				{
					line.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (line != null)
				{
					line.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (line != null)
				{
					line.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (line != null)
				{
					line.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						// Posted so the scroll runs after the new text has been laid out;
						// scrolling before layout would have no effect.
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
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if (line != null)
				{
					line.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Drops the pending track info fetch once its result is in.
	 */
	void clearTrackInfo()
	{
		pendingTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info opens at the top of the dialog.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is rebound on every showing. For dialog 3, a fetch is chosen: a Shoutcast task
		// for live streams, an asset metadata task for packaged files, or a URL metadata task
		// otherwise.
		if (id == 2)
		{
			bindTrackInfo();
		}
		else if (id == 3) // GettingTrackInfo
		{
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					// A stream whose status page failed before gets the empty info at once instead
					// of another request.
					if (hasNewHtml(item.url))
					{
						ShoutcastTask task = new ShoutcastTask(new ShoutcastTask.Listener()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								// A null result records the URL as failed. showTrackInfo still
								// runs and shows the item's own title, as it does for the empty
								// instance.
								if (info == null)
								{
									// Remember the stream whose status page could not be read
									lastBadHtml = item.url;
								}

								showTrackInfo(item, info);
							}
						});
						pendingTask = task;
						task.execute(new String[] { item.url });
						return;
					}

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
						removeDialog(3);

						trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;

					try
					{
						String url = item.url;
						// A dialog restored after a rotation may come before the list is loaded again.
						String folder = (playlist != null) ? playlist.folder : null;
						// For example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3"; a null
						// or empty folder opens "a.mp3" as given.
						String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch then shows the item's own details instead.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}

						return;
					}
				}

				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.url });
				return;
			}

			// With nothing to fetch, the dialog is removed in a posted runnable, which runs after
			// the current showDialog call has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				// Checks the submenu entries that match the stored modes. Any repeat mode other
				// than ONE_TRACK or ALL_TRACKS checks "off".
				int itemId = R.id.shuffle_mode_on;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}

				item = subMenu.findItem(itemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = subMenu.findItem(itemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the type given to requestWriteStoragePermission. On a grant, the
		// sound is set for the stored track index. The pending request is cleared whatever the
		// outcome.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only feed-backed lists are refreshed: a list the manager has expanded is expanded again,
		// and a saved one is reloaded if no older than a day.
		if (playlistExpandable)
		{
			AdBanner.resume();

			PlaylistStatus status = Audio430228_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being re-created for a configuration change; onPause clears
		// the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset of the open info dialog is saved, so bindTrackInfo can return to
		// it after re-creation.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent only when not bound and no bind is in flight; playTrack may
		// have started one already.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;

				Intent intent = new Intent("com.solvivel.babbalrai.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering, so no receiver is registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvivel.babbalrai.broadcast.STATE_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.POSITION_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.TRACK_CHANGED");
			filter.addAction("com.solvivel.babbalrai.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvivel.babbalrai.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvivel.babbalrai.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvivel.babbalrai.Audio430228.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line at once; onServiceConnected refreshes them again once the
		// bind completes.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A feed-backed list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && (!Audio430228_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind is in flight, so a pending connection does not survive the
		// stop.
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

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next onStart and the broadcasts look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTitleColor)
	{
		// -1 means no swatch color, so the control strip keeps its background; the controls are
		// retinted either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
