/*
 * Shows a fixed playlist, built from resource arrays, and plays it through AudioService. onStart
 * binds AudioService and AudioCacheService and onStop unbinds them. The service's local broadcasts
 * drive the seek bar, the current time, the play and pause buttons and the title. Once the cache
 * service connects, a background task brings each track's cache entry in line with the files on
 * disk and with playback. Track info is fetched while dialog 3 shows and then appears in dialog 2.
 * Setting a ringtone first asks for write-settings, then for write-storage, and ends in
 * SetRingtoneService.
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
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen of section 430381: its fixed playlist, played through AudioService, with track info,
 * ringtones, sharing and downloads. The service may hold another section's list, so actions on it
 * check isPlayingCurrentPlaylist() first.
 */
public class Audio430381 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Created and registered with the local broadcast manager in onStart and unregistered in
	 * onStop, so it only runs while the screen is started. It maps the service's four broadcasts
	 * (state, position, now-playing text and error) onto the screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Another playlist's playback does not drive this screen's controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			String action = intent.getAction();

			if ("com.solvivel.babbalrai.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as an enum name string. A missing extra, or a name the enum
				// lacks, makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.solvivel.babbalrai.extra.STATE")))
				{
					// A new track is loading: its title shows at once, and the time is reset to
					// 0:00 before any position broadcast arrives.
					case Preparing:
						setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						seekBar.setProgress(0);
						currentTimeView.setText("0:00");
						break;

					case Stopped:
						seekBar.setProgress(0);
						currentTimeView.setText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stop blanks the title unless it already shows the no-track text, so
						// that placeholder survives a stop. A null title is also left as it is.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateSeekBarAndControls reads the duration and position and restarts
						// the once-a-second progress loop.
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Only Paused starts the blinking; Preparing, Stopped and Playing each
						// call stopBlinking, which ends it and leaves the time visible.
						blinkTimer.start();
						break;

					default:
						break;
				}

				// The rows' play and pause markers follow the service.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			else if ("com.solvivel.babbalrai.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position uses the same units as the seek bar's range, which
				// updateSeekBarAndControls sets from getDuration. A missing extra gives 0.
				int seekPosition = intent.getIntExtra("com.solvivel.babbalrai.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				currentTimeView.setText(TimeFormatter.format(seekPosition));
			}
			else if ("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.solvivel.babbalrai.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track placeholder. While the service is
				// stopped and a real title is showing, the title is blanked instead, as in the
				// Stopped case above.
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

				// An error broadcast with no message leaves the title unchanged.
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and with playback. It returns
	 * true when any entry changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs off the UI thread. The loop checks isCancelled before each track, so the cancel in
		 * onStop ends it between tracks.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			// When caching is not allowed, every pinned or downloaded entry counts as having no file.
			boolean cacheAllowed = CachePolicy.isCacheAllowed();
			boolean downloadAllowed = CachePolicy.isQueueAllowed();
			// isPlaying here means that the service holds this playlist, not that audio is
			// sounding. When it is false, isCurrentTrack never changes an outcome, because both of
			// its uses below also test isPlaying.
			boolean isPlaying = (audioService != null) && playlist.matches(audioService.getPlaylist());
			AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

			for (int trackIndex = 0; (trackIndex < playlist.size()) && (!isCancelled()); ++trackIndex)
			{
				AudioItem item = playlist.itemAt(trackIndex);
				String itemUrl = item.url;
				boolean isCurrentTrack = item.isSameAs(current);

				if (audioCacheService.isDownloaded(itemUrl))
				{
					CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
					// A file counts only when caching is allowed, the entry has a non-empty file
					// name and that file exists at the cache service's path.
					boolean fileExists = cacheAllowed && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
						&& (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

					// A pinned entry whose file is gone has its flag cleared with
					// setItemFlag(false). A pinned entry whose file is present is left alone and
					// is not counted as a change.
					if (cacheItem.pinned)
					{
						if (!fileExists)
						{
							audioCacheService.setItemFlag(itemUrl, false);
							updated = true;
						}
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						// An unpinned DOWNLOADED entry gets its flag set when the file exists and
						// goes back to NONE when it does not. Both branches count as a change, so
						// the list is redrawn.
						if (fileExists)
						{
							audioCacheService.setItemFlag(itemUrl, true);
						}
						else
						{
							audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
						}

						updated = true;
					}

					// Download and playing states are reconciled only once the audio service
					// reference exists.
					if (audioService != null)
					{
						// A QUEUED entry is handed to the download queue again when queueing is
						// allowed, but only if the item is downloadable and its source is not
						// live.
						if (downloadAllowed && (cacheItem.state == CacheItem.CacheState.QUEUED))
						{
							if (item.isDownloadable() && (!item.source.isLive()))
							{
								audioCacheService.queueDownload(itemUrl);
							}
						}
						else if (((cacheItem.state == CacheItem.CacheState.PLAYING) || (cacheItem.state == CacheItem.CacheState.STREAMING))
								&& ((!isPlaying) || (!isCurrentTrack)))
						{
							audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
							updated = true;
						}
					}
				}

				// Only the current track takes the live state; a stopped one is left as it is.
				if (isPlaying && isCurrentTrack)
				{
					if (audioService.isPlaying())
					{
						// A streaming track is marked STREAMING and a locally played one PLAYING.
						audioCacheService.setItemState(itemUrl, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						updated = true;
					}
					else if (audioService.isPaused())
					{
						audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
						updated = true;
					}
				}
			}

			// Returned as a boxed Boolean, which onPostExecute casts back.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object updated)
		{
			// Runs on the UI thread, so the adapter can be told to redraw here.
			if ((!isCancelled()) && ((Boolean) updated))
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentActivityChecker parentActivityChecker = new ParentActivityChecker();
	/**
	 * Created when the activity is constructed on the UI thread, so runnables posted to it run
	 * there; the fetch callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding twice while a bind is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Set in the cache connection's callback and cleared in onStop; onStart binds the cache
	 * service again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Built in onCreate. onServiceConnected may replace it with the service's matching instance,
	 * after which changes made here also reach the service.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The title last shown through setTrackTitle. It is saved across restarts and compared with
	 * the no-track string to decide whether a stop blanks it.
	 */
	private String statusText;
	/**
	 * Both colours start at the same value until applyToolbarTheme sets them from the theme or
	 * from the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Created on first use and then reused, with its text replaced for each message.
	 */
	private Toast toast = null;
	/**
	 * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index; -1
	 * after every outcome so a stale request is never replayed.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Inflated when dialog 2 is first created and null before that, so refreshTrackInfo,
	 * bindTrackInfoField's callers and startRefreshAnimation touch nothing until then.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. The context menu sets it, and it is cleared when a
	 * result arrives or dialog 3 is cancelled. onSaveInstanceState stores it, so a recreated
	 * screen fetches it again.
	 */
	private AudioItem pendingTrackItem;
	/**
	 * The running fetch. Dialog 3's cancel listener and onDestroy use it to cancel the fetch.
	 */
	private MetadataTask pendingTask;

	/**
	 * What dialog 2 shows. The fetch callbacks fill these fields before showDialog(2),
	 * refreshTrackInfo reads them, and onSaveInstanceState stores them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should be showing. refreshTrackInfo fills the dialog only while it is
	 * true, and dialog 2's cancel listener clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The stream whose status page last failed; it is not fetched again. Written by the task
	 * callback, read on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Toggles the current time's visibility while paused; stopBlinking() leaves it visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible. It is started by the Paused
	 * broadcast and by blinkIfPaused, and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Moves the seek bar about once a second, only while the service plays.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Once the service reference is gone, the loop stops without reposting.
			if (audioService != null)
			{
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				// A position of -1 shows as 0:00.
				currentTimeView.setText((position != -1) ? TimeFormatter.format(position) : "0:00");

				// It reposts itself only while the service plays, so a pause or stop ends the loop
				// after one last update.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * On connect, either hands the local playlist to an empty service or adopts the service's
	 * matching instance, so both sides share one object.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder holds the service in its service field, read through get(); the cache
			// connection below unwraps its binder the same way.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
			serviceBound = true;
			updateSeekBarAndControls();
			// A screen reopened on a paused track of this list starts blinking at once.
			blinkIfPaused();

			Playlist servicePlaylist = audioService.getPlaylist();

			// A service with no list, or an empty one, takes this playlist without starting
			// playback: autoplay is turned off and the start index is set to 0.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0; // clear any pending start request
				audioService.setAutoPlay(false);
			}
			else if (playlist.matches(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.startIndex = 0; // clear any pending start request
				audioService.setAutoPlay(false);
				((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
			}

			// The indicators follow the saved modes, whichever list the service holds.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
			cacheServiceBound = true;

			// The shared cache file, then this section's own entries merged into it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Audio430381_cache.dat");

			// The sync starts only after both cache files are loaded. Each connection starts a new
			// task, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio430381_activity_title);

		// The controls come from a ViewStub, so the seek bar, time, title and button views can be
		// found only after inflate().
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);

		// The six control views share this activity's onClick, which tells them apart by view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			findViewById(id).setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null)
		{
			// A saved pending item means a fetch was cut short; dialog 3 starts it again.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			statusText = savedInstanceState.getString("StatusText");

			// A saved title shows again at once, before any service broadcast.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
		}

		// The list is fixed: built from the section's arrays, with the modes kept in preferences.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio430381/playlist_857617_702461_430381";
		builder = builder.withResources(this, R.array.Audio430381_track_files, R.array.Audio430381_track_titles, R.array.Audio430381_track_descriptions, R.array.Audio430381_track_types);
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// The saved modes are set on the list before any service connects.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		playlist = builder.build();
		// The list is saved each time the screen is created, so the playlist manager has this list
		// to load later.
		savePlaylist();

		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430381));
		// Scrolls back to the row that onPause stored; with nothing stored it starts at row 0.
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// bindRequested is also set by playTrack, so a bind that is still pending is not repeated.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;

			Intent intent = new Intent("com.solvivel.babbalrai.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is also sent with the play button's request and the download's play
			// request.
			intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// A new receiver is registered on each start and unregistered in onStop, so a stopped
		// screen receives no broadcasts.
		IntentFilter filter = new IntentFilter("com.solvivel.babbalrai.broadcast.STATE_CHANGED");
		filter.addAction("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.solvivel.babbalrai.broadcast.POSITION_CHANGED");
		filter.addAction("com.solvivel.babbalrai.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

		// On a first start audioService is still null, so this shows the disabled no-track state
		// until the connection calls it again.
		updateSeekBarAndControls();
	}

	/**
	 * Keeps the first fully visible row (none: 0) for the next start.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex).commit();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The sync task is cancelled with interruption and dropped; the next cache connection
		// starts a new one.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while only a bind is pending also removes a connection that has not arrived
		// yet.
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

		// Pairs with the registration in onStart.
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// pendingTrackItem is cleared here, after onSaveInstanceState has stored it, so a
		// recreated screen still fetches it again.
		pendingTrackItem = null;
		audioService = null;
		// stopBlinking ends the blink timer's ticks, which change currentTimeView.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; otherwise onCreate reads back null.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTitleColor)
	{
		// A swatch of -1 leaves the controls' background unchanged; the title colour is passed on
		// in either case.
		if (swatchColor != -1)
		{
			findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		}

		applyToolbarTheme(toolbarTitleColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio430381_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	public final void onTrackClick(final int itemIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (itemIndex >= 0)
		{
			playTrack(itemIndex);
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int itemId)
	{
		contextMenu.setHeaderTitle(playlist.itemAt(itemId).title);
		contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);

		// The ringtone entry is offered only where hasTelephony is true; notification and alarm
		// sounds are always offered.
		if (hasTelephony())
		{
			contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}

		contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onClick(View view)
	{
		int itemId = view.getId();

		if (itemId == R.id.play)
		{
			// Play hands this playlist to the service and starts it at the list's current index,
			// whichever list the service held before.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", playlist.currentIndex());
				intent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if ((itemId == R.id.pause) || (itemId == R.id.stop))
		{
			if (audioService != null)
			{
				startAudioService((itemId == R.id.pause) ? audioService.getPauseAction() : audioService.getStopAction());
			}
		}
		else if ((itemId == R.id.prev) || (itemId == R.id.next))
		{
			// While this playlist is not playing, they only move the selection.
			if (isPlayingCurrentPlaylist())
			{
				startAudioService((itemId == R.id.prev) ? audioService.getPrevAction() : audioService.getNextAction());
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

				// Redraws the rows after the local index change.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		else if (itemId == R.id.indicator_shuffle)
		{
			// The button toggles between the two shuffle modes and confirms the change with a
			// toast.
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
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value also goes
			// to OFF.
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
		// The item id carries the track index and the group id the action.
		int itemId = item.getItemId();
		AudioItem clicked = playlist.itemAt(itemId);

		// When the playlist has no item for this index, the selection goes to the superclass.
		if (clicked == null)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1: // ringtone
			case 2: // notification sound
			case 3: // alarm sound
				// Write-settings comes before write-storage; each step calls the next.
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
				share(buildNowPlayingText(clicked));
				break;

			case 6: // track info
				// The item is stored first because the preparation of dialog 3 reads it.
				pendingTrackItem = clicked;
				showDialog(3); // onPrepareDialog starts the fetch
				break;

			case 11: // download and play
				if (audioCacheService != null)
				{
					// The play request carries the manager's load intent, so the list can be
					// loaded again when the service holds another one by then.
					Intent autoPlayIntent = new Intent("com.solvivel.babbalrai.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", itemId);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", 0);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_ID", playlist.id);
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_MANAGER_PREFIX", Audio430381_PlaylistManager.getActionPrefix());

					// An empty title is not sent with the play request.
					if ((clicked.title != null) && (!clicked.title.isEmpty()))
					{
						autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.TITLE", clicked.title);
					}

					Intent loadIntent = Audio430381_PlaylistManager.createLoadIntent(this, "Audio430381_playlist.json");
					// Each PendingIntent gets a new request code from RequestCodes, so one
					// download's intents do not replace another's.
					autoPlayIntent.putExtra("com.solvivel.babbalrai.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
					// The play request is handed to the cache service as a PendingIntent; it is
					// not started here.
					audioCacheService.download(clicked.url, false, true, PendingIntent.getService(this, RequestCodes.nextCode(), autoPlayIntent, 0));
				}
				break;

			case 12: // download
				if (audioCacheService != null)
				{
					// Queues the download without asking for playback afterwards.
					audioCacheService.queueDownload(clicked.url);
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
				// Pause and stop act only when the service holds this list and the track is
				// playable. Otherwise nothing happens, but the selection still counts as handled.
				if ((audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startAudioService((item.getGroupId() == 16) ? audioService.getPauseAction() : audioService.getStopAction());
				}
				break;

			case 18: // restart
				if (audioService != null)
				{
					// The track's kept position goes back to 0; it seeks only while it plays.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					}

					if (audioCacheService != null)
					{
						// The kept position is reset even when the service holds another list.
						audioCacheService.setItemProgress(playlist.urlAt(itemId), 0);
					}

					recyclerView.getAdapter().notifyDataSetChanged();
				}
				break;

			case 19: // delete download
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(clicked.url);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Each handled group reports the selection as consumed.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
			case 2:
			{
				// Kept in a field so refreshTrackInfo can fill it. A managed dialog is created
				// once per id and reused until removeDialog, and onPrepareDialog runs before each
				// showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK cancels rather than dismisses, so the cancel listener runs for
							// OK, back and an outside touch alike.
							dialog.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Closed, it does not come back after a restart, and a paused
							// track's time blinks again.
							showingTrackInfo = false;
							blinkIfPaused();
						}
					})
					.create();
			}

			case 3:
			{
				// Indeterminate, because the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling abandons the fetch, so its result is never shown.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;

							// removeDialog drops the cached dialog, so the next showDialog(3)
							// builds it again.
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each showing of dialog 2 refills it from the track-info fields.
			refreshTrackInfo();
		}
		else if (id == 3)
		{
			// Starts the fetch: a live stream's status page unless it already failed, else the
			// tags of the bundled or remote file. Each path ends in dialog 2 or the failure toast.
			final AudioItem item = pendingTrackItem;

			// With no item there is nothing to fetch. The progress dialog is removed on a later
			// pass of the message queue, because it is still being prepared at this point.
			if (item == null)
			{
				handler.post(new Runnable()
				{
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
			else if (item.source.isLive())
			{
				if (hasNewHtml(item.url))
				{
					// The task is stored in pendingTask so that cancelling dialog 3 can stop it.
					ShoutcastTask task = new ShoutcastTask(new Audio430381_StreamInfoListener(this, item));
					pendingTask = task;
					task.execute(new String[] { item.url });
				}
				else
				{
					// A stream whose status page already failed skips the fetch and shows the
					// plain info through the empty status.
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			}
			else
			{
				MetadataTask.Listener listener = new MetadataTask.Listener()
				{
					@Override
					public void onTrackMetadata(String title, String artist, String album, String year)
					{
						// The pending state is cleared first, so a later cancel of dialog 3 finds
						// no task to cancel.
						pendingTask = null;
						pendingTrackItem = null;

						// When all three tags are null, the same runnable as a failed asset open
						// is posted instead.
						if ((artist == null) && (album == null) && (year == null))
						{
							handler.post(new Audio430381_BasicTrackInfo(Audio430381.this, item));
							return;
						}

						TrackInfo info = new TrackInfo();
						info.artist = artist;
						info.album = album;
						info.year = year;
						// With at least one tag present, the callback receives them directly; any
						// null tags are passed through unchanged.
						new Audio430381_TrackInfoCallback(Audio430381.this, item).onTrackInfo(info);
					}
				};

				// Bundled assets are read through a file descriptor from the asset manager; other
				// items are read by URL.
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;

					try
					{
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(item.url) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						handler.post(new Audio430381_BasicTrackInfo(this, item));
					}
				}
				else
				{
					UrlMetadataTask urlTask = new UrlMetadataTask(listener);
					pendingTask = urlTask;
					urlTask.execute(new String[] { item.url });
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = menu.findItem(R.id.share);
		// Share is always shown on the toolbar, with its own icon.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_share_black_24dp);

		// A fixed list has nothing to refresh.
		menu.removeItem(R.id.refresh);

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// One shuffle item and one repeat item are checked from the saved modes each time the menu
		// is prepared.
		menu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);

		switch (getRepeatMode())
		{
			case ONE_TRACK:
				menu.findItem(R.id.repeat_mode_single).setChecked(true);
				break;

			case ALL_TRACKS:
				menu.findItem(R.id.repeat_mode_all).setChecked(true);
				break;

			default:
				menu.findItem(R.id.repeat_mode_off).setChecked(true);
				break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This list has no current-track jump; the item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.share:
				String trackDetails = "";

				// With a loaded track, the text is the listening_to line with its title, followed
				// by the URL. Example: title "A" and URL u give listening_to("A") + " u". The
				// no-track placeholder is never shared as a title.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getTitle();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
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

				// When nothing else gives text, the listening_to line is built from the accent
				// colour's name.
				if (trackDetails.length() == 0)
				{
					trackDetails = getString(R.string.listening_to, AudioUtils.getAccentName(this, AudioUtils.getAccentColor(this)));
				}

				share(trackDetails);
				return true;

			case R.id.stop:
				if (audioService != null)
				{
					startAudioService(audioService.getStopAction());
				}
				return true;

			case R.id.repeat_mode_off:
				// Menu choices pass a null message, so no toast shows.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: back from the write-settings page; once granted, the storage permission is next.
		if (requestCode == 50)
		{
			// Both pending values must still be set; a request that was dropped meanwhile is not
			// resumed.
			if (canWriteSettings() && (permissionRequestCode != -1) && (permissionTrackIndex != -1))
			{
				requestWriteStoragePermission(permissionRequestCode, permissionTrackIndex);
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the types 1 to 3.
		if ((requestCode >= 1) && (requestCode <= 3))
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				// The track index comes from the field set by requestWriteStoragePermission;
				// ringtoneType maps the request code to a RingtoneManager type.
				setRingtone(permissionTrackIndex, ringtoneType(requestCode));
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Shows a live stream's status lines. A null status (its page could not be read) gives the
	 * failure toast instead; the empty one (a stream known to fail) shows the plain info.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrackItem = null;

		// The pending state is already cleared, so a null status only shows the error.
		if (info == null)
		{
			handler.post(new Audio430381_TrackInfoError(this));
			return;
		}

		// Posted to the handler, so the fields and dialogs change on the UI thread.
		handler.post(new Runnable()
		{
			public final void run()
			{
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";

				// Compared with != against ShoutcastInfo.empty(), so only that exact instance
				// counts as empty.
				if (info != ShoutcastInfo.empty())
				{
					String lineSeparator = System.getProperty("line.separator");

					if (info.getTitleText().length() > 0)
					{
						// Example: title "Radio" and stream text "Song" give "Radio", a blank
						// line, then "Song", joined with the system line separator.
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitleText();
					}

					// Five lines: online or offline (any non-zero online counts as online),
					// current and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, scrolled to the top; an empty field hides its
	 * heading, divider and text.
	 */
	void refreshTrackInfo()
	{
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				? trackInfoTitle
				: getString(R.string.track_has_no_title));
			bindTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			bindTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			bindTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			bindTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			bindTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// Scrolls back to the top, so a long description from an earlier track does not leave
			// the view scrolled down.
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	private void bindTrackInfoField(int headingId, int lineId, int textId, String text)
	{
		// GONE rather than INVISIBLE, so a hidden field takes no space. Example: an empty year
		// hides the year heading, line and text.
		int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
		TextView textView = (TextView) trackInfoView.findViewById(textId);

		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Fades the track info in as it is refreshed; the fade ends by itself.
	 */
	void startRefreshAnimation()
	{
		if (trackInfoView != null)
		{
			trackInfoView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}
	}

	/**
	 * Stops the paused track's blinking time and leaves the time visible.
	 */
	void stopBlinking()
	{
		blinkTimer.stop();
		// Made visible again, because a tick may have left it invisible.
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void blinkIfPaused()
	{
		// audioService is non-null whenever isPlayingCurrentPlaylist returns true, so isPaused can
		// be called here.
		if (isPlayingCurrentPlaylist() && (audioService.isPaused()))
		{
			blinkTimer.start();
		}
	}

	/**
	 * Returns false for a null URL or the stream whose status page last failed.
	 */
	private boolean hasNewHtml(String url)
	{
		// Example: hasNewHtml(lastBadHtml) is false; while lastBadHtml is null, any non-null URL
		// counts as new.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Hands the local playlist to the service and starts it at trackIndex, binding the service
	 * first when it is not bound yet.
	 */
	private void playTrack(int trackIndex)
	{
		// With no service reference, only the list's index changes.
		playlist.setCurrentIndex(trackIndex);

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; // clear any pending start request
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", trackIndex);
			// TRACK_INDEX picks the track in the list the service was just given.
			startService(intent);

			// The service reference can outlive the binding, so when unbound the same play intent
			// is also used to bind.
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

	private void startAudioService(String action)
	{
		// Sends only the action, with no extras.
		startService(new Intent(action, null, this, AudioService.class));
	}

	private void share(String text)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(shareIntent);
	}

	/**
	 * The share text: title "A", artist "B", year "1999" and URL u give "A (B, 1999) u" inside the
	 * listening_to string; a track with no title gives its URL alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackDetails = "";

		if ((item.title != null) && (item.title.length() > 0))
		{
			String tags = "";

			for (String tag : new String[] { item.artist, item.album, item.year })
			{
				if ((tag != null) && (tag.length() > 0))
				{
					tags += ((tags.length() > 0) ? ", " : "") + tag;
				}
			}

			// Tags are joined with ", " in the order artist, album, year, and empty ones are
			// skipped.
			trackDetails = (tags.length() > 0) ? item.title + " (" + tags + ")" : item.title;

			if (item.hasUrl())
			{
				trackDetails += " " + item.url;
			}
		}
		else if ((item.url != null) && (item.url.length() > 0))
		{
			trackDetails = item.url;
		}

		return getString(R.string.listening_to, trackDetails);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service reference exists and its list matches this one.
		return (audioService != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * When this playlist is not the one playing, the controls show a disabled, no-track state.
	 */
	private void updateSeekBarAndControls()
	{
		if (!isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			currentTimeView.setText("0:00");
			totalTimeView.setText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			recyclerView.getAdapter().notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		seekBar.setProgress(0);

		if (audioService.hasTrack())
		{
			// The duration sets the seek bar's range, so position and progress share units.
			seekBar.setMax(audioService.getDuration());

			// The service's title replaces only a missing or placeholder title.
			if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
			{
				setTrackTitle(audioService.getTitle());
			}

			int position = audioService.getPosition();
			int totalDuration = audioService.getDuration();

			if (position != -1)
			{
				seekBar.setProgress(position);
			}

			currentTimeView.setText((position != -1) ? TimeFormatter.format(position) : "0:00");
			totalTimeView.setText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");

			if (audioService.isPlaying())
			{
				// Only a playing track starts the once-a-second progress loop.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}

		// Each call sets a new listener, which replaces the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Dragging seeks only while this playlist plays; the time follows the thumb.
				if (fromUser && (audioService != null))
				{
					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}

					currentTimeView.setText(TimeFormatter.format(progress));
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

	/**
	 * The pause button shows only while this screen's own playlist plays.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The flag alone is not enough. Example: true while another list plays still shows the
		// play button.
		boolean switching = ((playing) && (isPlayingCurrentPlaylist()));

		playButton.setVisibility((switching) ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility((switching) ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String title)
	{
		// Every title change goes through here, so statusText mirrors the title that is shown.
		statusText = title;
		trackTitleView.setText(title);
	}

	private void showToast(String msg)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		toast.setText(msg);
		toast.show();
	}

	/**
	 * The modes are kept in preferences shared by the sections' screens.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.solvivel.babbalrai.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Nothing saved gives OFF; a saved name the enum lacks makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Stored under PLAYLIST_MODE; nothing saved gives SEQUENTIAL.
		return Playlist.ShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Shuffles the local playlist and the service's one; the service's is reshuffled only when its
	 * order differs from the local one, so a shared list is not shuffled twice. A null message
	 * updates quietly.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		playlist.shuffleMode = shuffleMode;

		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		{
			// Switching to SEQUENTIAL changes only the mode field; no reorder is called.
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
		// commit() writes synchronously, so getShuffleMode reads the new value straight
		// afterwards.
		getModePreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();

		if (toastMsg != null)
		{
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			// The service gets the mode too, whichever list it holds.
			audioService.setRepeatMode(repeatMode);
		}

		playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();

		if (toastMsg != null)
		{
			showToast(toastMsg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter((shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		// ONE_TRACK swaps the icon and OFF dims it.
		indicator.setImageResource((repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setColorFilter((repeatMode == Playlist.RepeatMode.OFF) ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * -1 derives a contrasting colour from the toolbar theme; the mode indicators take a blend
	 * of it with the theme when they are off.
	 */
	private void applyToolbarTheme(int toolbarTitleColor)
	{
		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (toolbarTitleColor != -1)
		{
			activeColor = toolbarTitleColor;
		}
		else if (resId != 0)
		{
			activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColors(this, resId));
		}

		// Without a toolbar theme both colours are equal, so an indicator that is off looks the
		// same as one that is on.
		inactiveColor = (resId != 0) ? ThemeUtils.blendColors(ThemeUtils.getThemeColors(this, resId), activeColor) : activeColor;

		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
		{
			((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dimmed here; onServiceConnected recolours them from the saved
		// modes.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			((ImageView) findViewById(id)).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		trackTitleView.setTextColor(activeColor);
		currentTimeView.setTextColor(activeColor);
		totalTimeView.setTextColor(activeColor);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by which; back or an outside
		// touch goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A refused or dismissed request is dropped, so a later result cannot act on it.
	 */
	private DialogInterface.OnCancelListener dropPermissionRequest = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	};

	/**
	 * Sets the sound at once when write storage is granted; otherwise asks for it first, and
	 * onRequestPermissionsResult finishes the job with the type as request code.
	 */
	private void requestWriteStoragePermission(final int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		// Already granted: the sound is set and the request is cleared at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			setRingtone(trackIndex, ringtoneType(type));
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// The type doubles as the request code, which is how
						// onRequestPermissionsResult recognises codes 1 to 3.
						ActivityCompat.requestPermissions(Audio430381.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
					}
					else
					{
						dropPermissionRequest.onCancel(dialog);
					}
				}
			}, dropPermissionRequest);
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
	}

	/**
	 * On API 23 and up, changing system sounds needs the write-settings page; request code 50
	 * brings the flow back to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app.
					intent.setData(Uri.parse("package:com.solvivel.babbalrai"));
					startActivityForResult(intent, 50);
				}
				else
				{
					dropPermissionRequest.onCancel(dialog);
				}
			}
		}, dropPermissionRequest);
	}

	/**
	 * Always true below API 23, where no write-settings grant exists.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// PHONE_TYPE_NONE marks a device with no phone radio.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * The context menu groups 1 ringtone, 2 notification and 3 alarm as RingtoneManager types.
	 */
	private static int ringtoneType(int type)
	{
		// Example: 2 gives TYPE_NOTIFICATION; any value other than 1 or 2 gives TYPE_ALARM.
		return (type == 1) ? RingtoneManager.TYPE_RINGTONE : (type == 2) ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	private String getRingtoneTypeName(int type)
	{
		// The name used in the failure toasts; TYPE_RINGTONE and any type not listed read as
		// ringtone.
		return getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
			: (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
	}

	/**
	 * Saved for the download's PLAY, which has the manager load this list when another plays.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(Audio430381_PlaylistManager.ACTION_SAVE, null, this, Audio430381_PlaylistManager.class);
		intent.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, "Audio430381_playlist.json");
		// The list is handed over through a static setter before the save request starts the
		// manager.
		Audio430381_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs mounted shared storage and a track that is not live; a ringtone also needs a phone.
	 * SetRingtoneService does the work.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		AudioItem item = playlist.itemAt(trackIndex);

		// The checks run in order, so missing storage is reported even for an index with no item.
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
		else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.solvivel.babbalrai.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}
}
