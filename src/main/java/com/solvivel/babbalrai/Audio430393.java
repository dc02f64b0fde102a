/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps a controls bar
 * (play and pause buttons, seek bar, time labels, shuffle and repeat indicators) in step with the
 * service's state. The playlist is built in one of two ways. Without a feed it comes straight from
 * resource arrays. With a feed, Audio430393_PlaylistManager loads, expands and saves it, and
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop releases all of
 * them, so audioService, audioCacheService and the receivers are only live between those calls. A
 * context menu on each track can set it as ringtone, notification or alarm sound after
 * write-settings and storage permission checks, share it, or open a track-info dialog that
 * background tasks fill in. Shuffle and repeat modes are kept in shared preferences and copied to
 * both the local playlist and the service's playlist.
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

/**
 * The activity handles its own control-button clicks and is passed to PlaylistAdapter in
 * refreshList three times: as context, as track-click listener and as context-menu listener.
 */
public class Audio430393 extends AndromoActivity implements View.OnClickListener,  PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Overwritten in every onStart from PodcastPreferences; the STREAM default only holds before
	 * the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM ;
	/**
	 * When true, track 0 is played once both the service and the playlist are available. onCreate
	 * clears it, and it is cleared again after each such play.
	 */
	private boolean autoPlayPending ;
	private boolean retainedInstance ;
	/**
	 * Created when the cache service connects, then cancelled and dropped in onStop, so at most
	 * one sync runs per start.
	 */
	private Audio430393.CacheSyncTask  cacheSyncTask ;
	private MenuItem refreshMenuItem ;
	/**
	 * This field and the trackInfo fields below hold the contents of the track-info dialog (id 2).
	 * bindTrackInfo reads them, onSaveInstanceState saves them and onCreate restores them, so the
	 * dialog keeps its text across recreation.
	 */
	boolean showingTrackInfo ;
	int trackInfoScrollY ;
	String trackInfoTitle ;
	String trackInfoAlbum ;
	String trackInfoArtist ;
	String trackInfoYear ;
	String trackInfoShoutcast ;
	String trackInfoDescription ;
	/**
	 * Set when a refresh spinner is asked for before refreshMenuItem exists. onCreateOptionsMenu
	 * starts the spinner once the item is found, and stopRefreshSpinner clears the request.
	 */
	private boolean progressWhenReady ;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is only set
	 * true for feed-backed playlists.
	 */
	private boolean refreshNeeded ;
	/**
	 * Track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
	 * recreated activity still counts the info as requested.
	 */
	AudioItem  pendingTrackItem ;
	/**
	 * Background task that is currently filling in track info; dialog cancel and onDestroy cancel
	 * it.
	 */
	MetadataTask  pendingLoadTask ;
	/**
	 * URL that isNewHtml compares against: a live stream with this URL skips the HTML fetch.
	 * Declared volatile, so a write made on one thread is seen by reads on others.
	 */
	volatile String lastBadHtml ;
	/**
	 * True when the resource arrays describe a feed (Playlist.hasFeed). In that case the playlist
	 * manager service provides the playlist, onStop saves it and onRestart may reload it.
	 */
	private boolean playlistExpandable ;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * played once the service and playlist are both ready, and then reset to -1.
	 */
	private int  autoPlayTrack = -1 ;
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission,
	 * with -1 meaning nothing pending. They carry the request through the settings screen or the
	 * permission dialog and back.
	 */
	private int   pendingPermissionRequest = -1 ,  pendingTrackIndex = -1 ;
	private Playlist   playlist ;
	private AudioCacheManager  audioCacheManager ;
	private static boolean enabledByDefault = true ;
	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static ParentActivityChecker  parentActivityChecker = new ParentActivityChecker() ;	
	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and several methods compare
	 * it with the no_track string to decide whether the shown title should be replaced.
	 */
	private String   statusText ;
	private SeekBar    seekBar ;
	private TextView
		currentTimeView,
		totalTimeView,
		trackTitleView ;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use
	 * checks it for null first.
	 */
	private AudioService    audioService ;
	private ImageButton  	playButton,  pauseButton ;
	private  AudioServiceReceiver  audioServiceReceiver ;
	private SetRingtoneReceiver    ringtoneReceiver ;
	private PlaylistManagerReceiver    playlistReceiver ;
	private View    trackInfoView ;
	protected RecyclerView    recyclerView ;
	protected LinearLayoutManager   layoutManager ;
	/**
	 * Set when the cache service connects. Menu actions fall back to starting the service with an
	 * intent when it is null.
	 */
	private AudioCacheService  audioCacheService ;
	private boolean     cacheServiceBound ;
	private LocalBroadcastManager    localBroadcastManager ;

	/**
	 * -1 means not yet resolved; onCreate fills it from AudioUtils, and the share fallback text
	 * names this accent.
	 */
	int   accentColor = -1 ;
	private int   toolbarColor ;
	
	/**
	 * One Toast reused by showToast, which swaps in the new text and shows it again.
	 */
	private Toast    toast = null ;
	/**
	 * Tints for the controls. applyColorTheme recomputes both, and the shuffle and repeat
	 * indicators use inactiveColor for their off state.
	 */
	private int
		activeColor = 0xdfffffff ,
		inactiveColor = 0xdfffffff ;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart skips binding while either is set, and onStop unbinds when either is set,
	 * so a bind still in progress is released too.
	 */
	private boolean    serviceBound = false,  serviceBinding = false ;
	/**
	 * Gates for the per-track context-menu actions and the toolbar share action. All start true,
	 * and these private fields are not reassigned in this class.
	 */
	private boolean   
		ringtoneMenuEnabled = true,
		notificationMenuEnabled = true,
		alarmMenuEnabled = true,
		shareMenuEnabled = true,
		shareActionEnabled = true ;
	
	/**
	 * Toggled on each tick of blinkTimer to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean    blinkVisible = false ;
	
	/**
	 * A no-argument Handler attaches to the looper of the thread that creates it, which is the
	 * main thread for an activity. showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler   handler = new Handler() ;

	/**
	 * Rotation of the default display taken in onCreate; it stays -1 when no display is returned.
	 */
	private int    displayRotation = -1 ;
	
	/**
	 * Builds the share text as title, then a bracketed list of the non-empty album, artist and
	 * shoutcast values, then the URL. For example, title "Song", album "A", no artist, shoutcast
	 * "S" and a URL give "Song (A, S) <url>". Without a title, only the URL is used. A null item
	 * leaves the text empty.
	 */
	private String listeningToText ( AudioItem item ) {
		String text = "" ;
		
		if ( item != null ) {
			String  title = item.title ;
			if ( title != null && title.length() > 0 ) {
				text = title ;
				String  album = item.album ;
				String  artist = item.artist ;
				String  shoutcast = item.shoutcast ;

				boolean
					hasAlbum = ( album != null && album.length() > 0 ),
					hasArtist = ( artist != null && artist.length() > 0 ),
					hasShoutcast = ( shoutcast != null && shoutcast.length() > 0 ) ;
				
				// The first non-empty field opens the bracket and each later one is added with ",
				// ", so no leading comma can appear whichever fields are missing.
				if ( hasAlbum || hasArtist || hasShoutcast ) {
					text += " (" ;
					if ( hasAlbum ) {
						text += album ;
						if ( hasArtist ) text += ", " + artist ;
						if ( hasShoutcast ) text += ", " + shoutcast ;
					}
					else if ( hasArtist ) {
						text += artist ;
						if ( hasShoutcast ) text += ", " + shoutcast ;
					}
					else if ( hasShoutcast )
						text +=shoutcast ;
					text += ")" ;
				}

				// The URL is added after the bracket only when hasUrl says the item has one, with
				// a single space before it.
				if ( item.hasUrl() ) {
					if ( text.length() > 0 ) text += " " ;
					text += item.url ;
				}
			}
			else {
				String  source = item.url ;
				if ( source != null && source.length() > 0 ) text = item.url ;
			}
		}

		// The text, even when empty, is always passed through the listening_to format string.
		return    getString ( R.string.listening_to, text ) ;
	}

	@Override
	public void onTrackClick ( int trackIndex ) {
		// A negative index, such as a row with no adapter position, is ignored.
		if ( trackIndex < 0 ) return ;

		playTrack ( trackIndex ) ;
		
		getEventAction () ;
		getActivityTitleForAnalytics () ;
	}
	
	@Override
	public void onCreateTrackMenu ( ContextMenu menu, int trackIndex ) {
		AudioItem  item ;

		if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
			item = playlist.itemAt ( trackIndex ) ;
			if ( item != null ) {
				menu.setHeaderTitle ( item.title ) ;
				// The info entry is only offered when the playlist returns an item; a null item
				// gets the generic header and only the sound and share entries.
				menu.add ( 6, trackIndex, 0, R.string.audio_context_menu_track_info ) ;
			}
			else {
                menu.setHeaderTitle ( R.string.audio_context_menu_title ) ;
			}

			// The ringtone entry is hidden on devices that report no phone type, matching the
			// check startSetRingtoneService makes again later.
			if ( ringtoneMenuEnabled && hasPhoneService () ) {
				menu.add ( 1, trackIndex, 0, R.string.audio_context_menu_ringtone ) ;
			}

			if ( notificationMenuEnabled ) {
				menu.add ( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound ) ;
			}

			if ( alarmMenuEnabled ) {
				menu.add ( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound ) ;
			}
			
			if ( shareMenuEnabled ) {
				menu.add ( 4, trackIndex, 0, R.string.audio_context_menu_share ) ;
			}
		}
	}

	/**
	 * Context menu items carry the track index as their item id and the action as their group id.
	 * Groups 1-4 and 6 come from onCreateTrackMenu. Groups 11-19 are handled only when such
	 * items are added elsewhere.
	 */
	@Override
	public boolean onContextItemSelected ( final MenuItem item ) {
		// The item id is the track index placed there by onCreateTrackMenu.
		final int  trackIndex = item.getItemId () ;
		
		// An id of -1 is not a track item, so the superclass handles it.
		if ( trackIndex == -1 )  return  super.onContextItemSelected ( item ) ;

        int  groupId = item.getGroupId () ;

		// Stores the item and shows the progress dialog (id 3); onPrepareDialog then starts the
		// fetch for pendingTrackItem.
		if ( groupId == 6 ) {
			if ( playlist != null ) {
				AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
				if ( audioItem != null ) {
					audioItem.source.isLive () ;
					pendingTrackItem = audioItem ;
					showDialog ( 3 ) ;
				}
			}
			return    true ;
		}

		// The label lets inner cases leave both switches with break groups, which reaches the
		// final return true without the two calls after the inner switch. A plain break, as after
		// a download starts or in cases 14 and 15, reaches those calls and then returns true.
		groups:
		switch ( groupId ) {
			case    1:
				if ( ringtoneMenuEnabled ) {
					// Without write-settings permission the action and track are stored, and
					// applyTrackAs runs from onActivityResult after the user grants it. The item
					// counts as handled either way.
					if ( canWriteSettings () ) applyTrackAs ( 1, trackIndex ) ;
					else requestWriteSettingsPermission ( 1, trackIndex ) ;
					return    true ;
				}
				// With the entry disabled the break still ends at the final return true, so the
				// item is consumed and not passed to the superclass.
				break ;
			case    2:
				if ( notificationMenuEnabled ) {
					if ( canWriteSettings () ) applyTrackAs ( 2, trackIndex ) ;
					else requestWriteSettingsPermission ( 2, trackIndex ) ;
					return    true ;
				}
				break ;
			case    3:
				if ( alarmMenuEnabled ) {
					if ( canWriteSettings () ) applyTrackAs ( 3, trackIndex ) ;
					else requestWriteSettingsPermission ( 3, trackIndex ) ;
					return    true ;
				}
				break ;
			case    4:
				if ( shareMenuEnabled ) {
					Intent     sendIntent = null ;

					if ( playlist != null ) {
						AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
						if ( audioItem != null ) {
							String  text = listeningToText ( audioItem ) ;

							// Falls back to a sentence naming the accent colour when the built
							// text is empty.
							if ( text.length() == 0 )
								text = getString ( R.string.listening_to, AudioUtils.getAccentName(Audio430393.this, accentColor) ) ;

							sendIntent = new Intent() ;
							sendIntent.setAction ( Intent.ACTION_SEND ) ;
							sendIntent.setType ( "text/plain" ) ;
							sendIntent.putExtra ( Intent.EXTRA_TEXT, text ) ;
						}

						else
							Toast.makeText ( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
					}
					else
						Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
					
					// The share chooser only opens when an item was found; otherwise a toast has
					// been shown and the method returns true at its end.
					if ( sendIntent != null ) {
						startActivity ( sendIntent ) ;
						return    true ;
					}
				}
				break ;
            default:
                switch ( groupId ) {
                    case 11:
                        if ( playlist != null ) {
                            AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
                            if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive() ) {
                                // Builds a PendingIntent that starts AudioService playing this
                                // track, and hands it to the cache service to fire once the
                                // download finishes. Each pending intent takes a fresh request
                                // code from RequestCodes, so it is not matched with, and
                                // overwritten by, an earlier one.
                                int    requestCode = RequestCodes.nextCode() ;
                                Playlist   playlist_ = playlist ;
                                String    title = audioItem.title ;

                                Intent    playerIntent = new Intent (
                                    "com.solvivel.babbalrai.audio.action.PLAY", null, this, AudioService.class ) ;
                                playerIntent.putExtra ( "com.solvivel.babbalrai.extra.TRACK_INDEX", trackIndex ) ;
                                playerIntent.putExtra ( "com.solvivel.babbalrai.extra.PLAYER_TYPE", 0 ) ;
                                if ( playlist_ != null )
                                    playerIntent.putExtra ( "com.solvivel.babbalrai.extra.PLAYLIST_ID", playlist_.id ) ;
                                playerIntent.putExtra ( "com.solvivel.babbalrai.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio430393_PlaylistManager.getActionPrefix() ) ;
                                if ( title != null && ! title.isEmpty() )
                                    playerIntent.putExtra ( "com.solvivel.babbalrai.extra.TITLE", title ) ;

                                // A second pending intent lets the receiver of the play intent
                                // reload this playlist from its JSON file through the playlist
                                // manager.
                                Intent    loadIntent = Audio430393_PlaylistManager.createLoadIntent (
                                    this, "Audio430393_playlist.json" ) ;
                                playerIntent.putExtra ( "com.solvivel.babbalrai.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService ( this, RequestCodes.nextCode(), loadIntent, 0 ) ) ;

                                PendingIntent   playerPendingIntent = PendingIntent.getService (
                                    this, requestCode, playerIntent, 0 ) ;

                                // With the cache service bound, the download is started directly;
                                // otherwise the service is started with a DOWNLOAD intent that
                                // carries the same autoplay intent.
                                if ( playerPendingIntent != null ) {
                                    if ( audioCacheService != null ) {
                                        audioCacheService.download ( audioItem.url, false, true, playerPendingIntent ) ;
                                        break ;
                                    }
                                    Intent    intent = new Intent (
                                        "com.solvivel.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class ) ;
                                    intent.putExtra ( "com.solvivel.babbalrai.extra.FROM_URI", audioItem.url ) ;
                                    intent.putExtra ( "com.solvivel.babbalrai.extra.AUTOPLAY", true ) ;
                                    intent.putExtra ( "com.solvivel.babbalrai.extra.AUTOPLAY_INTENT", playerPendingIntent ) ;
                                    startService ( intent ) ;
                                    break ;
                                }

                                // Only reached when getService returns null; the user sees a toast
                                // and the item counts as handled.
                                Toast.makeText ( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show() ;
                                return    true ;
                            }
                        }
                        break groups ;
                    case 12:
                        if ( playlist != null ) {
                            AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
                            if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive() ) {
                                // Case 12 queues the download without autoplay, using a direct
                                // call when bound and a DOWNLOAD intent with AUTOPLAY false
                                // otherwise.
                                if ( audioCacheService != null ) {
                                    audioCacheService.queueDownload ( audioItem.url ) ;
                                    return    true ;
                                }
                                Intent    intent = new Intent (
                                    "com.solvivel.babbalrai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class ) ;
                                intent.putExtra ( "com.solvivel.babbalrai.extra.FROM_URI", audioItem.url ) ;
                                intent.putExtra ( "com.solvivel.babbalrai.extra.AUTOPLAY", false ) ;
                                startService ( intent ) ;
                                return    true ;
                            }
                        }
                        break groups ;
                    case 13:
                        // Case 13 only works while the cache service is bound; there is no intent
                        // fallback.
                        if ( playlist != null && audioCacheService != null ) {
                            AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
                            if ( audioItem != null ) {
                                audioCacheService.cancelDownload ( audioItem.url ) ;
                                return    true ;
                            }
                        }
                        break groups ;
                    case 14:
                    case 15:
                        playTrack ( trackIndex ) ;
                        break ;
                    case 16:
                        // Case 16 pauses only when the service holds this playlist and the menu's
                        // track is its current one. The resume position is zeroed and
                        // resume-on-start switched off before the pause intent is sent.
                        if ( audioService != null && playlist != null
                              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                            audioService.resumePosition = 0 ;
                            audioService.setResumeOnStart ( false ) ;
                            
                            Intent   serviceIntent = new Intent (
                                audioService.getPauseAction(), null, this, audioService.getClass() ) ;
                            startService ( serviceIntent ) ;
                            return    true ;
                        }
                        break groups ;
                    case 17:
                        if ( audioService != null && playlist != null
                              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                            audioService.resumePosition = 0 ;
                            audioService.setResumeOnStart ( false ) ;
                            
                            Intent   serviceIntent = new Intent (
                                audioService.getStopAction(), null, this, audioService.getClass() ) ;
                            startService ( serviceIntent ) ;
                            return    true ;
                        }
                        break groups ;
                    case 18:
                        // Case 18 rewinds. For the current track of the service's playlist it
                        // seeks to 0 and clears the cached progress. For any other track it only
                        // clears the cached progress, and only when the cache service is bound.
                        // The list is then redrawn so the rows show the reset.
                        if ( audioService != null && playlist != null ) {
                            boolean   needListRefresh = false ;

                            if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                                audioService.resumePosition = 0 ;
                                audioService.setResumeOnStart ( false ) ;
                                audioService.seekTo ( 0 ) ;
                                
                                if ( audioCacheService != null )
                                    audioCacheService.setItemProgress ( playlist.urlAt(trackIndex), 0 ) ;
                                needListRefresh = true ;
                            }
                            else if ( audioCacheService != null ) {
                                audioCacheService.setItemProgress ( playlist.urlAt(trackIndex), 0 ) ;
                                needListRefresh = true ;
                            }
                            
                            if ( needListRefresh ) {
                                RecyclerView.Adapter   adapter_ = recyclerView.getAdapter () ;
                                if ( adapter_ != null ) {
                                    adapter_.notifyDataSetChanged() ;
                                    return    true ;
                                }
                            }
                        }
                        break groups ;
                    case 19:
                        // Case 19 deletes the cached file, directly when the cache service is
                        // bound or through a DELETE intent otherwise.
                        if ( playlist != null ) {
                            AudioItem   audioItem = playlist.itemAt ( trackIndex ) ;
                            if ( audioItem != null ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.deleteCachedFile ( audioItem.url ) ;
                                    return    true ;
                                }
                                Intent    intent = new Intent (
                                    "com.solvivel.babbalrai.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class ) ;
                                intent.putExtra ( "com.solvivel.babbalrai.extra.FROM_URI", audioItem.url ) ;
                                startService ( intent ) ;
                                return    true ;
                            }
                        }
                        break groups ;
                    // Any group outside the ones handled here goes to the superclass, and its
                    // result is returned.
                    default:
                        return    super.onContextItemSelected ( item ) ;
                }

                getEventAction () ;
                getActivityTitleForAnalytics () ;
                return    true ;
		}

		return    true ;
	}
	
	static private String getEventAction () {
    	// Returns "audio_event"; the lower-casing runs on a constant, so the result never changes.
    	return    "Audio".toLowerCase() + "_event" ;
	}
	
	@Override
	protected boolean isParentReachable () {
		return    parentActivityChecker.check ( this, "material" ) ;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return    false ;
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return    "Audio" ;
	}
	
	@Override
	protected String getActivityTitleForAnalytics () {
		return    getString ( R.string.Audio430393_activity_title ) ;
	}
	
	@Override
	protected boolean isToolbarEnabled () { return    true ; }

	@Override
	protected boolean isDetailActivity () { return    false ; }

    /**
     * Maps a RingtoneManager type to its label string. Callers only pass the three RingtoneManager
     * constants, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel ( int type ) {
		int   labelId ;

		switch ( type ) {
			case    RingtoneManager.TYPE_RINGTONE :
				labelId = R.string.ringtone ; break ;
			case    RingtoneManager.TYPE_NOTIFICATION :
				labelId = R.string.notification_sound ; break ;
			case    RingtoneManager.TYPE_ALARM :
				labelId = R.string.alarm_sound ; break ;
			default:
				throw  new IllegalArgumentException ( "Invalid type: " + type ) ;
		}
		
		return getString ( labelId ) ;
	}

	private boolean canWriteSettings () {
		// Before API 23 (M) the write-settings permission is granted at install time, so the
		// answer stays true there.
		boolean   answer = true ;
		
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    		answer = Settings.System.canWrite ( this ) ;
    	
    	return    answer ;
	}
	
	private boolean hasPhoneService () {
		// Starts as true, so a missing TelephonyManager counts as having a phone; otherwise only
		// PHONE_TYPE_NONE means no phone.
		boolean     hasPhoneSvc = true ;
		TelephonyManager    telephonyManager = (TelephonyManager) getSystemService ( Context.TELEPHONY_SERVICE ) ;

    	if ( telephonyManager != null ) {
    		final int    phoneType = telephonyManager.getPhoneType() ;
    		hasPhoneSvc = ( phoneType != TelephonyManager.PHONE_TYPE_NONE ) ;
    	}

    	return    hasPhoneSvc ;
	}
	
	/**
	 * Refuses to run without mounted external storage, for live streams, or for a ringtone on a
	 * device with no phone. Each case shows a toast.
	 */
	private void startSetRingtoneService ( int trackIndex, int type ) {
		String    externalStorageState = Environment.getExternalStorageState() ;

		if ( ! Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
	    	Toast.makeText(
	    		this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG
			).show() ;
			
			return ;
		}

		Playlist   playlist_ = playlist ;
		AudioItem  audioItem = null ;

		if ( playlist_ != null ) {
			// An invalid index leaves audioItem null, which leads to the could-not-get-item toast
			// below.
			if ( playlist_.isValidIndex(trackIndex) ) audioItem = playlist_.itemAt ( trackIndex ) ;

			if ( audioItem != null ) {
				if ( audioItem.source.isLive() ) {
			    	Toast.makeText(
			    		this,
						getString(
							R.string.unable_to_set_live_stream,
							getTypeLabel ( type )
						),
						Toast.LENGTH_LONG
			    	).show() ;

					return ;
				}

				// Devices without a phone can still set notification and alarm sounds; only the
				// ringtone type is refused.
				if ( ! hasPhoneService() ) {
					if ( type == RingtoneManager.TYPE_RINGTONE ) {
				    	Toast.makeText(
				    		this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
				    	).show() ;

						return ;
					}
				}

				// The service receives the item, the playlist's folder and the RingtoneManager
				// type, and answers with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
				Intent   intent = new Intent ( this, SetRingtoneService.class ) ;
			        intent.putExtra ( "com.solvivel.babbalrai.SetRingtoneService.AUDIO_ITEM", audioItem ) ;
			        intent.putExtra ( "com.solvivel.babbalrai.SetRingtoneService.AUDIO_FOLDER", playlist_.folder ) ;
			        intent.putExtra ( "com.solvivel.babbalrai.SetRingtoneService.RINGTONE_TYPE", type ) ;
		        startService ( intent ) ;
			}
			else {
		    	Toast.makeText(
		    		this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
		    	).show() ;
			}
		}
		else {
	    	Toast.makeText(
	    		this, R.string.error_no_playlist,
	    		Toast.LENGTH_LONG
	    	).show() ;
		}
	}
	
	/**
	 * Both spinner calls go through refreshMenuItem. Without a menu item, progressWhenReady
	 * remembers the request until onCreateOptionsMenu.
	 */
	private void stopRefreshSpinner () {		
		if ( refreshMenuItem != null ) MenuItemCompat.collapseActionView ( refreshMenuItem ) ;
		// Clearing the flag also drops a spinner request still waiting for the menu, so a later
		// onCreateOptionsMenu does not start it.
		progressWhenReady = false ;
	}
	
	private void startRefreshSpinner () {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView ( refreshMenuItem ) ;
			// The request is met at once, so nothing is left pending.
			progressWhenReady = false ;
		}
		else progressWhenReady = true ;
	}

	@Override
	protected void onRestoreInstanceState ( Bundle  savedState ) {
		super.onRestoreInstanceState ( savedState ) ;
	}
	
	@Override
	public void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState ( outState ) ;
		
		if ( pendingTrackItem != null )
			outState.putParcelable ( "GettingTrackInfo", pendingTrackItem ) ;
		outState.putString ( "LastBad7Html", lastBadHtml ) ;
		
		outState.putBoolean ( "ShowingTrackInfo", showingTrackInfo ) ;
		// The scroll offset is read from the live dialog view, so a reopened track-info dialog
		// scrolls back to where the user was.
		if ( showingTrackInfo && trackInfoView != null ) {
			View    scrollView = trackInfoView.findViewById ( R.id.scrollview ) ;
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY() ;
				outState.putInt ( "TrackInfoScrollY", trackInfoScrollY ) ;
			}
		}
		outState.putString ( "TrackInfoTitle", trackInfoTitle ) ;
		outState.putString ( "TrackInfoAlbum", trackInfoAlbum ) ;
		outState.putString ( "TrackInfoArtist", trackInfoArtist ) ;
		outState.putString ( "TrackInfoYear", trackInfoYear ) ;
		outState.putString ( "TrackInfoShoutcast", trackInfoShoutcast ) ;
		outState.putString ( "TrackInfoDescription", trackInfoDescription ) ;

		outState.putBoolean ( "StartProgressWhenActionReady", progressWhenReady ) ;
		outState.putBoolean ( "NeedRefreshAction", refreshNeeded ) ;
		outState.putBoolean ( "PlaylistIsExpandable", playlistExpandable ) ;
		outState.putString ( "StatusText", statusText ) ;
	}

	@Override
	protected void onDestroy () {		
		// Cancels the info fetch and drops the references held here; the service binding itself is
		// released earlier, in onStop.
		if ( pendingLoadTask != null ) {
			pendingLoadTask.cancel ( true ) ;
			pendingLoadTask = null ;
		}
		pendingTrackItem = null ;
		
		audioService = null ;
		stopBlinking() ;

		super.onDestroy() ;
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == 50 ) {
			// If permission is now granted, the stored action resumes through applyTrackAs, which
			// may still ask for storage permission. Otherwise the pending request is dropped.
			if ( canWriteSettings () ) {
				if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
					applyTrackAs ( pendingPermissionRequest, pendingTrackIndex ) ;
			}
			else {
				pendingPermissionRequest = -1 ;
				pendingTrackIndex = -1 ;
			}
		}

		super.onActivityResult ( requestCode, resultCode, data ) ;
	}
	
	private void requestWriteSettingsPermission ( int requestCode, final int trackIndex ) {
		// The action and track are stored before the dialog opens, so they survive the trip to the
		// settings screen and back.
		pendingPermissionRequest = requestCode ;
		pendingTrackIndex = trackIndex ;
		showConfirmDialog (
			getString ( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				public void onClick ( DialogInterface dialog, int whichButton ) {
					switch ( whichButton ) {
						// Respond to positive button press
						case DialogInterface.BUTTON_POSITIVE :
							Intent   intent = new Intent (
							    "android.settings.action.MANAGE_WRITE_SETTINGS" ) ;
								// The package URI opens the settings page for this application.
								intent.setData ( Uri.parse("package:com.solvivel.babbalrai") ) ;
							// The result comes back in onActivityResult with request code 50.
							startActivityForResult ( intent, 50 ) ;
							break ;
						// Respond to negative button press
						case    DialogInterface.BUTTON_NEGATIVE :
						// The negative button, and any other button value, drops the pending
						// request.
						default :
							pendingPermissionRequest = -1 ;
							pendingTrackIndex = -1 ;
							break ;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				// Dismissing the dialog with back or a tap outside also drops the request.
				public void onCancel ( DialogInterface dialog ) {
					pendingPermissionRequest = -1 ;
					pendingTrackIndex = -1 ;
			   }
			}
		) ;
	}

	@Override
	public void onRequestPermissionsResult (
		int requestCode, String permissions[], int[] grantResults
	) {
		// Request codes 1 to 3 are the action codes applyTrackAs passed to requestPermissions. An
		// empty grantResults array, as with an interrupted request, starts nothing.
		switch ( requestCode ) {
			case    1    : {
				if (     grantResults.length > 0
					  && grantResults[0] == PackageManager.PERMISSION_GRANTED
				 ) {
					// The track index comes from the fields applyTrackAs set before asking.
					startSetRingtoneService ( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE ) ;
				}
				break ;
			}
			case    2    : {
				if (     grantResults.length > 0
					  && grantResults[0] == PackageManager.PERMISSION_GRANTED
				 ) {
					startSetRingtoneService ( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION ) ;
				}
				break ;
			}
			case    3    : {
				if (     grantResults.length > 0
					  && grantResults[0] == PackageManager.PERMISSION_GRANTED
				 ) {
					startSetRingtoneService ( pendingTrackIndex, RingtoneManager.TYPE_ALARM ) ;
				}
				break ;
			}
			default :
				super.onRequestPermissionsResult ( requestCode, permissions, grantResults ) ;
		}
		
		// The pending request is cleared whatever the outcome, including for codes handled by the
		// superclass.
		pendingPermissionRequest = -1 ;
		pendingTrackIndex = -1 ;
	}

	/**
	 * Runs the action once storage permission is present. For example, applyTrackAs(2, 5) with
	 * permission granted calls startSetRingtoneService(5, TYPE_NOTIFICATION). Without permission
	 * it shows a rationale dialog or asks directly, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void applyTrackAs ( final int requestCode, final int trackIndex ) {
		pendingPermissionRequest = requestCode ;
		pendingTrackIndex = trackIndex ;
	    if ( ContextCompat.checkSelfPermission(
	    	this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) 
	        != PackageManager.PERMISSION_GRANTED
	    ) {
	        // When the system advises a rationale, the user is asked first, and on OK the request
	        // is made with the stored action code as its request code.
	        if ( ActivityCompat.shouldShowRequestPermissionRationale(
	            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	        ) {
	        	showConfirmDialog (
	        		getString ( R.string.file_save_permission_request ),
	        		new DialogInterface.OnClickListener() {
	        			public void onClick ( DialogInterface dialog, int whichButton ) {
	        				switch ( whichButton ) {
	        					// Respond to positive button press
	        					case DialogInterface.BUTTON_POSITIVE :
	        						ActivityCompat.requestPermissions (
	        							Audio430393.this,
	        							new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
	        							pendingPermissionRequest
	        					    ) ;
	        						break ;
	        					// Respond to negative button press
	        					case    DialogInterface.BUTTON_NEGATIVE :
	        					default :
	        						pendingPermissionRequest = -1 ;
	        						pendingTrackIndex = -1 ;
	        						break ;
	        				}
	        			}
	        		},
	        		new DialogInterface.OnCancelListener() {
	        			public void onCancel ( DialogInterface dialog ) {
	        				pendingPermissionRequest = -1 ;
	        				pendingTrackIndex = -1 ;
	        		   }
	        		}
	        	) ;
	        }
	        else
	        	ActivityCompat.requestPermissions (
	        		this,
	    			new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
	    			requestCode
	    		) ;
	    }
	    else {
			// A code other than 1, 2 or 3 starts nothing, but the pending fields are still
			// cleared.
			switch ( requestCode ) {
				case    1 :
					startSetRingtoneService ( trackIndex, RingtoneManager.TYPE_RINGTONE ) ;
					break ;
				case    2 :
					startSetRingtoneService ( trackIndex, RingtoneManager.TYPE_NOTIFICATION ) ;
					break ;
				case    3 :
					startSetRingtoneService ( trackIndex, RingtoneManager.TYPE_ALARM ) ;
					break ;
			}
			pendingPermissionRequest = -1 ;
			pendingTrackIndex = -1 ;
	    }
	}

	@Override
    public String[] getParentClassNamesArray () {
    	// Class names of the allowed parent activities come from a string-array resource.
    	return    getResources().getStringArray ( R.array.activity_000_classes ) ;
    }

	@Override
	public void onDelayedAdLoad () {
		// Loads the banner into contentAdLayout after the base class's delayed-load step.
		super.onDelayedAdLoad() ;
        AdBanner.load(
            this, (LinearLayout) findViewById(R.id.contentAdLayout)
        ) ;
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed() ;
    }

    private void applyColorTheme ( int swatchColor ) {
		// -1 means no swatch font colour. The active colour is then the contrast colour of the
		// toolbar theme, and if no theme resolves, activeColor keeps its previous value.
		if ( swatchColor == -1 ) {
			int   toolbarThemeId = ThemeUtils.resolveThemeId(
					this, R.attr.toolbar_theme
			) ;
			if ( toolbarThemeId != 0 ) {
				swatchColor = ThemeUtils.getContrastColor ( ThemeUtils.getThemeColors ( this, toolbarThemeId ) ) ;
				activeColor = swatchColor ;
			}
		}
		else {
			activeColor = swatchColor ;
		}

		// inactiveColor falls back to activeColor when no toolbar theme resolves, so the
		// indicators then show no on/off difference in colour.
		inactiveColor = activeColor ;		
		int   toolbarThemeId = ThemeUtils.resolveThemeId ( this, R.attr.toolbar_theme ) ;
		if ( toolbarThemeId != 0 ) {
			inactiveColor = ThemeUtils.blendColors ( ThemeUtils.getThemeColors(this, toolbarThemeId), activeColor ) ;
		}

		// Each view is looked up and tinted only if present, so a layout without some of the
		// controls still works.
		ImageView   imageView = (ImageView)findViewById ( R.id.play ) ;
		if ( imageView != null )
			imageView.setColorFilter ( activeColor, PorterDuff.Mode.SRC_IN ) ;
		imageView = (ImageView)findViewById ( R.id.pause ) ;
		if ( imageView != null )
			imageView.setColorFilter ( activeColor, PorterDuff.Mode.SRC_IN ) ;
		
		TextView   textView = (TextView) findViewById ( R.id.track_title ) ;
		if ( textView != null )
			textView.setTextColor ( activeColor ) ;
		textView = (TextView)findViewById ( R.id.time_current ) ;
		if ( textView != null )
			textView.setTextColor ( activeColor ) ;
		
		imageView = (ImageView)findViewById ( R.id.prev ) ;
		if ( imageView != null )
			imageView.setColorFilter ( activeColor, PorterDuff.Mode.SRC_IN ) ;
		imageView = (ImageView)findViewById ( R.id.next ) ;
		if ( imageView != null )
			imageView.setColorFilter ( activeColor, PorterDuff.Mode.SRC_IN ) ;
		imageView = (ImageView)findViewById ( R.id.indicator_shuffle ) ;
		if ( imageView != null )
			imageView.setColorFilter ( inactiveColor, PorterDuff.Mode.SRC_IN ) ;
		imageView = (ImageView)findViewById ( R.id.indicator_repeat ) ;
		if ( imageView != null )
			imageView.setColorFilter ( inactiveColor, PorterDuff.Mode.SRC_IN ) ;
		
		textView = (TextView)findViewById ( R.id.time_total ) ;
		if ( textView != null )
			textView.setTextColor ( activeColor ) ;
    }

	@Override
	protected void onToolbarSwatchReady ( int swatchColor, int swatchFontColor ) {
		// Only a real swatch colour paints the controls background; the font colour is applied
		// either way, and -1 sends applyColorTheme to the theme fallback.
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor ;
			
			LinearLayout   layout_ = (LinearLayout)findViewById ( R.id.music_controls ) ;
			if ( layout_ != null )
				layout_.setBackgroundColor ( toolbarColor ) ;
		}
		
		applyColorTheme ( swatchFontColor ) ;
	}

	@Override
	protected void setContentView () {
		setContentView ( R.layout.audio_main ) ;	       
	}

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState ) ;

		localBroadcastManager = LocalBroadcastManager.getInstance ( this ) ;

		setToolbarTitle ( R.string.Audio430393_activity_title ) ;
		
		// Inflates the controls layout into the stub once. A second call finds no stub, because
		// inflation replaces it, and skips this block.
		ViewStub   stub = (ViewStub)findViewById ( R.id.music_controls ) ;
	    if ( stub != null ) {
	    	stub.setLayoutResource ( R.layout.music_controls ) ;
	    	// With no inflated id the layout keeps its own root id, music_controls, which
	    	// onToolbarSwatchReady finds it under.
	    	stub.setInflatedId ( View.NO_ID ) ;
	    	View    controlsView = stub.inflate() ;
	    	if ( controlsView == null )  stub.setVisibility ( View.GONE ) ;
	    }

		    // The buttons are cached and wired to this activity's onClick, which tells them apart
		    // by view id.
		    if ( playButton == null ) {
			    playButton = (ImageButton)findViewById ( R.id.play ) ;
		    }
		    if ( playButton != null ) {    		
			    playButton.setOnClickListener ( this ) ;
		    }
		    if ( pauseButton == null ) {
			    pauseButton = (ImageButton)findViewById ( R.id.pause ) ;
		    }
		    if ( pauseButton != null ) {
			    pauseButton.setOnClickListener ( this ) ;
		    }
		    
		    ImageButton   button = (ImageButton)findViewById ( R.id.prev ) ;
		    if ( button != null ) {
		    	button.setOnClickListener( this ) ;
		    }

		    button = (ImageButton)findViewById ( R.id.next ) ;
		    if ( button != null ) {
		    	button.setOnClickListener( this ) ;
		    }
		    
		    button = (ImageButton)findViewById ( R.id.indicator_shuffle ) ;
		    if ( button != null ) {
		    	button.setOnClickListener( this ) ;
		    }
		    button = (ImageButton)findViewById ( R.id.indicator_repeat ) ;
		    if ( button != null ) {
		    	button.setOnClickListener( this ) ;
		    }
		    
		// The recycler view must be in audio_main; the methods below use it without a null check.
		recyclerView = (RecyclerView)findViewById ( R.id.recycler ) ;
		recyclerView.setHasFixedSize ( true ) ;
		
		layoutManager = new LinearLayoutManager(this ) ;
		recyclerView.setLayoutManager ( layoutManager ) ;
		
		if (accentColor == -1) accentColor = AudioUtils.getAccentColor( this ) ;

		boolean    trackInfoRequested ;
		
		// Restores what onSaveInstanceState wrote. A saved pendingTrackItem counts as a track-info
		// request, just like a showing dialog.
		if ( savedInstanceState != null ) {
			trackInfoRequested = savedInstanceState.getBoolean ( "ShowingTrackInfo" ) ;
			showingTrackInfo = trackInfoRequested ;

			lastBadHtml = savedInstanceState.getString ( "LastBad7Html" ) ;			

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable ( "GettingTrackInfo" ) ;
			if ( pendingTrackItem != null ) {
				trackInfoRequested = true ;
			}
			
			trackInfoTitle = savedInstanceState.getString ( "TrackInfoTitle" ) ;
			trackInfoAlbum = savedInstanceState.getString ( "TrackInfoAlbum" ) ;
			trackInfoArtist = savedInstanceState.getString ( "TrackInfoArtist" ) ;
			trackInfoYear = savedInstanceState.getString ( "TrackInfoYear" ) ;
			trackInfoShoutcast =
				savedInstanceState.getString ( "TrackInfoShoutcast" ) ;
			trackInfoDescription =
				savedInstanceState.getString ( "TrackInfoDescription" ) ;
			trackInfoScrollY = savedInstanceState.getInt ( "TrackInfoScrollY", 0 ) ;
			
			statusText = savedInstanceState.getString ( "StatusText" ) ;
			// A saved status text is shown again right away, before the service reconnects.
			if ( statusText != null ) {
				setTrackTitle ( statusText ) ;
			}
			
			progressWhenReady = savedInstanceState.getBoolean ( "StartProgressWhenActionReady" ) ;
			refreshNeeded = savedInstanceState.getBoolean ( "NeedRefreshAction" ) ;
			playlistExpandable = savedInstanceState.getBoolean ( "PlaylistIsExpandable" ) ;
		}
		else
			trackInfoRequested = false ;

		Intent activityIntent = getIntent () ;
		if ( activityIntent != null ) {
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = activityIntent.getIntExtra ( "AutoPlayTrack", -1 ) ;
			activityIntent.getBooleanExtra ( "fromNotification", false ) ;
		}
		
		autoPlayPending = false ;

		// When the playlist manager is idle, the playlist is decided here. When it is already
		// loading or expanding, for example after recreation, its result arrives later through
		// PlaylistManagerReceiver.
		if ( ! Audio430393_PlaylistManager.isLoadingOrExpanding(this) ) {
			/* get playlist */
			playlistExpandable = Playlist.hasFeed (
				this, R.array.Audio430393_track_types, R.array.Audio430393_track_files
			) ;

			if ( playlistExpandable ) {
				refreshNeeded = true ;
				
				/* reload at once when track info was being shown, else only when older than a day */
				loadPlaylist ( ! showingTrackInfo && ! trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L ) ;
			}
			else {
				// A playlist without a feed is built directly from four resource arrays. It takes
				// its shuffle and repeat modes from preferences, and the same cache key as
				// expandPlaylist uses.
				Playlist.PlaylistBuilder   builder = new Playlist.PlaylistBuilder ( this ) ;
				builder.cacheKey = "Audio430393/playlist_857617_702461_430393" ;
				Playlist.PlaylistBuilder   loaded = builder.withResources (
						this, R.array.Audio430393_track_files,
						R.array.Audio430393_track_titles, R.array.Audio430393_track_descriptions,
						R.array.Audio430393_track_types
					) ;
				loaded.source = Playlist.PlaylistSource.AUTOMATIC ;
				loaded.shuffleMode = getShuffleMode() ;
				loaded.repeatMode = getRepeatMode() ;
				loaded.ownerClass = getClass().getName() ;
				
				this.playlist = loaded.build() ;
				refreshList() ;
			}
		}

		else {
			// On a fresh start the flags are derived from the resources; after recreation the
			// values restored from the bundle stand.
			if ( savedInstanceState == null )
				refreshNeeded = playlistExpandable = Playlist.hasFeed ( this, R.array.Audio430393_track_types, R.array.Audio430393_track_files ) ;
			if ( Audio430393_PlaylistManager.isExpanding(this) ) {
				startRefreshSpinner() ;
			}
		}

		// The volume keys control music volume.
		setVolumeControlStream ( AudioManager.STREAM_MUSIC ) ;

		/* Init ads */
        AdBanner.load ( this, (LinearLayout)findViewById( R.id.contentAdLayout ) ) ;

		Display display = ( (WindowManager)getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay() ;
		// Left at -1 when the window manager returns no default display.
		if ( display != null ) displayRotation = display.getRotation() ;

		// Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyColorTheme ( -1 ) ;
	}
	
	@Override
	protected void onRestart () {
		super.onRestart() ;
		
		if ( playlistExpandable ) {
			AdBanner.resume() ;
			PlaylistStatus   status = Audio430393_PlaylistManager.readStatus ( this ) ;
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist() ;
				return ;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist ( DateUtils.DAY_IN_MILLIS ) ;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the saved list position and handles any pending autoplay. Returns early when the
	 * recycler view is not yet set.
	 */
	private void refreshList () {
		boolean    isPlayingThisList = false ;
		
		if ( recyclerView == null ) return ;

		if ( recyclerView.getAdapter() == null ) {
			PlaylistAdapter   adapter = new PlaylistAdapter (
				this, this, this, playlist, R.layout.audio_list_row_audio430393
			) ;
			recyclerView.setAdapter ( adapter ) ;
		}
		else {
			PlaylistAdapter   adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
			if ( adapter != null ) adapter.setPlaylist ( playlist ) ;
		}
		
		// getPreferences is this activity's own preference file, separate from the named file in
		// getPrefs that holds the modes.
		SharedPreferences    prefs = getPreferences ( Context.MODE_PRIVATE ) ;
		if ( prefs != null ) {
			int    listIndex = prefs.getInt ( "listIndex", 0 ) ;
			if ( layoutManager != null ) layoutManager.scrollToPosition ( listIndex ) ;
		}
		
		if ( playlist != null && audioService != null ) {
			// Autoplay only starts if the service is stopped, or paused on a different playlist.
			// For example, autoPlayTrack 3 with the service stopped plays track 3. In every case
			// the request is consumed, so it cannot fire twice.
			if ( autoPlayTrack >= 0 ) {
				isPlayingThisList = playlist.matches ( audioService.getPlaylist() ) ;
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isPlayingThisList ) )
					playTrack ( autoPlayTrack ) ;
				autoPlayTrack = -1 ;
			}
			else if ( autoPlayPending ) {
				isPlayingThisList = playlist.matches ( audioService.getPlaylist() ) ;
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isPlayingThisList ) )
					playTrack ( 0 ) ;
			}
			else
				return ;
			
			autoPlayPending = false ;
		}
	}
	
	private SharedPreferences getPrefs () {
		return    getSharedPreferences ( "com.solvivel.babbalrai.AudioActivity", Context.MODE_PRIVATE ) ;
	}
	
	/**
	 * Reads the mode name from preferences, defaulting to OFF. Enum valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode. The playlist, service and OFF
	 * fallbacks are only reached when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode    repeatMode = null ;
		
		SharedPreferences    prefs = getPrefs() ;
		
		if ( prefs != null ) {
			String    name = prefs.getString (
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()
			) ;
			
			repeatMode = Playlist.RepeatMode.valueOf ( name ) ;
		}
		
		if ( repeatMode == null ) {
			if ( playlist != null )
				repeatMode = playlist.repeatMode ;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode() ;
			else
				repeatMode = Playlist.RepeatMode.OFF ;
		}
		
		return    repeatMode ;
	}
	
	/**
	 * Same pattern as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default and last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode    shuffleMode = null ;
		
		SharedPreferences    prefs = getPrefs() ;
		
		if ( prefs != null ) {
			String    name = prefs.getString (
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
			) ;
			
			shuffleMode = Playlist.ShuffleMode.valueOf ( name ) ;
		}
		
		if ( shuffleMode == null ) {
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode ;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode() ;
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
		}
		
		return    shuffleMode ;
	}
	
	private void savePlaylistPosition () {
		int   position ;

		if ( layoutManager == null ) return ;

		// Uses the first row that is fully visible. NO_POSITION, as with an empty list, is stored
		// as 0.
		position = layoutManager.findFirstCompletelyVisibleItemPosition() ;
		if ( position == RecyclerView.NO_POSITION ) position = 0 ;

		SharedPreferences    prefs = getPreferences ( Context.MODE_PRIVATE ) ;
		if ( prefs != null ) {
			SharedPreferences.Editor    editor = prefs.edit() ;
			if ( editor != null ) {
				editor.putInt ( "listIndex", position ) ;

				/* save state too */
				if ( playlist != null ) {
					editor.putString ( "playerState", playlist.playerState.name() ) ;
					editor.putInt ( "currentTrack", playlist.currentIndex() ) ;
				}

				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit() ;
			}
		}
	}

	private boolean isPlayingThisPlaylist () {
		// True when the service holds a playlist that matches this one, whether or not it is
		// actually playing.
		return    audioService != null && playlist != null && playlist.matches ( audioService.getPlaylist() ) ;
	}
	
	private void updatePlayPauseButtons ( boolean playing ) {
		// Exactly one of play and pause is visible. Pause only shows when playback is on and the
		// service holds this playlist.
		final boolean    weArePlaying = ( playing && isPlayingThisPlaylist() ) ;

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById ( R.id.play ) ;
		}
		if ( playButton != null ) {
			if ( weArePlaying )
				playButton.setVisibility ( View.GONE ) ;
			else
				playButton.setVisibility ( View.VISIBLE ) ;
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById ( R.id.pause ) ;
		}
		if ( pauseButton != null ) {
			if ( weArePlaying )
				pauseButton.setVisibility ( View.VISIBLE ) ;
			else
				pauseButton.setVisibility ( View.GONE ) ;
		}
	}

	/**
	 * Redraws the controls from the service. It runs after binding, on start, on Playing
	 * broadcasts and after playlist loads. The seek bar is looked up again on every call, because
	 * onStop clears the cached one.
	 */
	private void bindPlaybackState () {
		seekBar = (SeekBar) findViewById ( R.id.seekbar ) ;
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled ( true ) ;
				if ( audioService.hasTrack() ) {
					// The seek bar works in the same units as getDuration and getPosition.
					// Both 0:00 labels come from the -1 checks.
					int   maxTicks = audioService.getDuration() ;
					seekBar.setMax ( maxTicks ) ;

					// The service's title replaces the shown one only when no title view is cached
					// yet, nothing has been shown, or the no-track placeholder is showing.
					if (     trackTitleView == null
						  || statusText == null
						  || statusText.equals(getString(R.string.no_track))
					 )
						setTrackTitle ( audioService.getTitle() ) ;
					
					int    pos = audioService.getPosition() ;
					String posLbl ;
					if ( pos != -1 ) {
						seekBar.setProgress ( pos ) ;
						posLbl = TimeFormatter.format ( pos ) ;
					}
					else {
						seekBar.setProgress(0);
						posLbl = "0:00" ;
					}
					setCurrentTimeText ( posLbl ) ;

					int    dur = audioService.getDuration() ;
					setTotalTimeText ( dur != -1 ? TimeFormatter.format(dur) : "0:00" ) ;

					// While playing, progressUpdater is scheduled to refresh the bar after one
					// second; it keeps re-posting itself from there.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed ( progressUpdater, 1000 ) ;
					}
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener (
					new SeekBar.OnSeekBarChangeListener () {
						@Override
						public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
							if ( fromUser && audioService != null ) {
								if ( isPlayingThisPlaylist() ) audioService.seekTo(progress) ;
								setCurrentTimeText ( TimeFormatter.format ( progress ) ) ;
							}
						}

						@Override
						public void onStartTrackingTouch ( SeekBar seekBar ) { }

						@Override
						public void onStopTrackingTouch ( SeekBar seekBar ) { }
					}
				) ;

				updatePlayPauseButtons ( audioService.isPlaying() ) ;
			}

			else {
				// Without this playlist on the service, the controls reset to a disabled bar, 0:00
				// times and the no-track title, and the list is redrawn.
				seekBar.setEnabled ( false ) ;
				seekBar.setProgress(0) ;
				updatePlayPauseButtons ( false ) ;

				setCurrentTimeText ( "0:00" ) ;
				setTotalTimeText( "0:00" ) ;
				setTrackTitle ( getString(R.string.no_track) ) ;

				stopBlinking() ;

                RecyclerView.Adapter   adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) adapter.notifyDataSetChanged() ;
			}
		}
	}

	private void resetProgress () {
		// onStop drops the cached seek bar, so it may need to be looked up again here.
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById ( R.id.seekbar ) ;
		}
		if ( seekBar != null ) {
			seekBar.setProgress ( 0 ) ;
		}
		setCurrentTimeText ( "0:00" ) ;
	}

	private void setTrackTitle ( String  title ) {
		// statusText records every title shown, which onSaveInstanceState and the broadcast
		// handlers rely on.
		statusText = title ;
		
		if ( trackTitleView == null) {
			trackTitleView = (TextView) findViewById ( R.id.track_title ) ;
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText ( title ) ;
		}
	}

	private void setCurrentTimeText ( String  timeText ) {		
		if ( currentTimeView == null) {
			currentTimeView = (TextView)findViewById ( R.id.time_current ) ;
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( timeText ) ;
		}
	}

	private void setTotalTimeText ( String  timeText ) {		
		if ( totalTimeView == null) {
			totalTimeView = (TextView)findViewById ( R.id.time_total ) ;
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( timeText ) ;
		}
	}

	private void startBlinking () {
		if ( blinkTimer != null ) {
			blinkTimer.start() ;
		}
	}

	void stopBlinking() {		
		// Nothing happens until the time view has been looked up. The view is left visible, so
		// stopping cannot leave it hidden mid-blink.
		if ( blinkTimer != null ) {
			if ( currentTimeView != null) {
				blinkTimer.stop() ;
				currentTimeView.setVisibility ( View.VISIBLE ) ;
			}
		}
	}

	private void updateModeIndicators () {
		updateShuffleIndicator ( getShuffleMode() ) ;
		updateRepeatIndicator ( getRepeatMode() ) ;
	}

	private boolean isCachedFileAvailable ( String fileName ) {
		// The cached file counts as present only while the cache service is bound and the file
		// exists at the service's path for that name.
		return    audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File ( audioCacheService.getFilePath ( fileName ) ).exists() ;
	}

	/**
	 * Installs a newly loaded playlist on the service and keeps the service's current track
	 * selected in it. Callers have already stored newPlaylist in the playlist field before this
	 * compare. If the service holds a different playlist that does not match newPlaylist, nothing
	 * changes. When the service has no playlist, newPlaylist is installed directly.
	 */
	private void syncWithServicePlaylist ( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist   playlistOnService = audioService.getPlaylist() ;
			if ( playlistOnService != null ) {
				// Playlist.prepare is called before the playlists are compared; it changes
				// nothing in the comparison.
				Playlist.prepare() ;
				if ( ! playlistOnService.isSamePlaylist ( playlist ) ) {
					if ( ! playlistOnService.matches ( newPlaylist ) ) return ;

					/* keep the track the service is playing selected in the new playlist */
					int    trackIndex = playlistOnService.currentIndex() ;
					// The service's index is trusted only if its item is still the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first by item and then by URL. For example, a stale index 4 whose item was
					// moved to position 7 gives 7.
					if (     trackIndex == -1
						  || ! AudioItem.isSameTrack (
							     playlistOnService.itemAt(trackIndex), audioService.getCurrentItem()
						     )
					) {
						AudioItem   audioItem = audioService.getCurrentItem() ;
						if ( audioItem != null ) {
							trackIndex = newPlaylist.indexOf ( audioItem ) ;
							if ( trackIndex == -1 )
								trackIndex = newPlaylist.indexOf ( audioItem.url ) ;
						}
						else
							trackIndex = -1 ;
					}
					if ( newPlaylist.isValidIndex(trackIndex) )
						newPlaylist.setCurrentIndex ( trackIndex ) ;
				}
				// The player state is copied so rows drawn from the new playlist show the
				// service's current state.
				newPlaylist.playerState = audioService.getState() ;
			}
			audioService.setPlaylist ( newPlaylist ) ;
			audioService.resumePosition = 0 ;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by whichButton. The cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog (
		String       message,
		DialogInterface.OnClickListener    clickListener,
		DialogInterface.OnCancelListener   cancelListener
	) {
		new  AlertDialog.Builder ( this )
			.setMessage ( message )
				.setPositiveButton ( android.R.string.ok, clickListener )
				.setNegativeButton ( android.R.string.cancel, clickListener )
				.setOnCancelListener ( cancelListener )
			.create().show() ;
	}

	private void playTrack ( int index ) {
		Playlist   playlist = this.playlist ;
		
		// The local selection moves even when the service is not yet connected; playback itself
		// only starts when the adapter has the item and the service exists.
		if ( playlist != null )
			playlist.setCurrentIndex ( index ) ;

	    PlaylistAdapter     adapter = (PlaylistAdapter)recyclerView.getAdapter() ;
	    AudioItem    audioItem = adapter != null ? (AudioItem)adapter.getItem ( index ) : null ;

	    if ( audioItem != null && audioService != null ) {
	    	audioService.setPlaylist ( playlist ) ;
	    	audioService.resumePosition = 0 ;
	    	audioService.setResumeOnStart ( false ) ;
	    	
			// The play action and class come from the service instance, and the index tells it
			// which track of the newly set playlist to play.
			Intent     intent = new Intent ( audioService.getPlayAction(), null, this, audioService.getClass() ) ;
				intent.putExtra ( "com.solvivel.babbalrai.extra.TRACK_INDEX", index ) ;
			
			startService ( intent ) ;
			
		    // Forces setTrackTitle to look the title view up again.
		    trackTitleView = null ;
		    // If the service is not bound yet, binding with the same intent connects it, and
		    // onServiceConnected then redraws the controls.
		    if ( ! serviceBound ) {
		    	serviceBinding = true ;
		    	bindService ( intent, audioServiceConnection, BIND_AUTO_CREATE ) ;
		    }
		    else
		    	bindPlaybackState() ;
	    }
	}
	
	/**
	 * Asks the playlist manager to expand the feed from the four resource arrays and then save the
	 * result to the JSON file. The manager is given an empty playlist with this activity's cache
	 * key and modes to fill. The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist () {
		Intent   serviceIntent = new Intent (
			"com.solvivel.babbalrai.Audio430393.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio430393_PlaylistManager.class
		) ;

		Playlist.PlaylistBuilder    plBuilder = new Playlist.PlaylistBuilder ( this ) ;
		plBuilder.cacheKey = "Audio430393/playlist_857617_702461_430393" ;
		plBuilder.source = Playlist.PlaylistSource.AUTOMATIC ;
		plBuilder.shuffleMode = getShuffleMode() ;
		plBuilder.repeatMode = getRepeatMode() ;
		plBuilder.ownerClass = getClass().getName() ;
		Audio430393_PlaylistManager.setCurrentPlaylist ( plBuilder.build() ) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430393_track_files
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430393_track_titles
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430393_track_descriptions
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430393_track_types
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", "Audio430393_playlist.json"
		) ;
		serviceIntent.putExtra ( "com.solvivel.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true ) ;

		startService ( serviceIntent ) ;
		
		startRefreshSpinner() ;
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs. The
	 * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the feed
	 * instead.
	 */
	private void loadPlaylist ( long maxAgeMillisecs ) {
		Intent   serviceIntent = new Intent (
			"com.solvivel.babbalrai.Audio430393.PlaylistManager.action.LOAD", null,
			this, Audio430393_PlaylistManager.class
		) ;

		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
			"Audio430393_playlist.json"
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs
		) ;

		startService ( serviceIntent ) ;
	}

	private void showToast ( String message ) {
		// Null or empty messages are ignored, so callers can pass null to skip the toast.
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText ( this, "", Toast.LENGTH_SHORT ) ;
			if ( toast != null ) {
				toast.setText ( message ) ;
				
				toast.show() ;
			}
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour. Any other value gets the
	 * plain icon tinted inactive and returns early.
	 */
	private void updateRepeatIndicator ( Playlist.RepeatMode repeatMode ) {
		int    color = 0 ;

		ImageView    imageView = (ImageView) findViewById ( R.id.indicator_repeat ) ;
		if ( imageView != null ) {
			switch ( repeatMode ) {
				case OFF :
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_repeat_black_24dp )
					) ;
					color = inactiveColor ;
					break ;
				case ONE_TRACK :
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_repeat_one_black_24dp )
					) ;
					color = activeColor ;
					break ;
				case ALL_TRACKS :
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_repeat_black_24dp )
					) ;
					imageView.setColorFilter ( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) ) ;
					color = activeColor ;
					break ;
				default :
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_repeat_black_24dp )
					) ;
					imageView.setColorFilter ( inactiveColor, PorterDuff.Mode.SRC_IN ) ;
					return ;
			}

			imageView.setColorFilter ( color, PorterDuff.Mode.SRC_IN ) ;
		}
	}
	
	/**
	 * Applies the mode in four places, in this order: the service, the local playlist, the
	 * indicator and the preferences. Both getRepeatMode and the options menu read it back from the
	 * preferences.
	 */
	private void setRepeatMode (
		Playlist.RepeatMode    newRepeatMode,
		String        message
	) {
		if ( audioService != null ) audioService.setRepeatMode ( newRepeatMode ) ;

		if ( playlist != null )
			playlist.repeatMode = newRepeatMode ;
	
		updateRepeatIndicator ( newRepeatMode ) ;
		
		SharedPreferences    prefs = getPrefs() ;
		if ( prefs != null ) {
			SharedPreferences.Editor    editor = prefs.edit() ;
			if ( editor != null ) {
				editor.putString ( "REPEAT_MODE", newRepeatMode.name() ) ;
				editor.commit() ;
			}
		}

		if ( message != null && message.length() > 0 )
			showToast ( message ) ;
	}
	
	/**
	 * SEQUENTIAL resets the shuffle icon and tints it inactive. SHUFFLE keeps the current drawable
	 * and only tints it active.
	 */
	private void updateShuffleIndicator ( Playlist.ShuffleMode shuffleMode ) {
		int    color = 0 ;

		ImageView    imageView = (ImageView)findViewById ( R.id.indicator_shuffle ) ;
		if ( imageView != null ) {
			switch ( shuffleMode ) {
				case SEQUENTIAL :
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_shuffle_black_24dp )
					) ;
					color = inactiveColor ;
					break ;
				case SHUFFLE:
					color = activeColor ;
					break ;
				default:
					imageView.setImageDrawable (
						getResources().getDrawable ( R.drawable.ic_shuffle_black_24dp )
					) ;
					imageView.setColorFilter ( inactiveColor, PorterDuff.Mode.SRC_IN ) ;
					return ;
			}

			imageView.setColorFilter ( color, PorterDuff.Mode.SRC_IN ) ;
		}
	}
	
	private void setPlaylistMode (
		Playlist.ShuffleMode    newPlaylistMode,
		String         message
	) {
		// Switching to SHUFFLE reorders the local playlist at once; switching back only changes
		// the mode field.
		if ( playlist != null ) {
			playlist.shuffleMode = newPlaylistMode ;
			if ( newPlaylistMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle() ;
		}
		Playlist    audioPlaylist = ( audioService != null ? audioService.getPlaylist() : null ) ;
		if ( audioPlaylist != null ) {
			audioPlaylist.shuffleMode = newPlaylistMode ;
			// The service's playlist is shuffled separately only when there is no local playlist
			// or their ids do not match; when they match, only the local one is shuffled.
			if (     newPlaylistMode == Playlist.ShuffleMode.SHUFFLE
				  && ( playlist != null ? ! audioPlaylist.matchesIds(playlist) : true )
			)
				audioPlaylist.shuffle() ;
		}

		updateShuffleIndicator ( newPlaylistMode ) ;
		
		SharedPreferences    prefs = getPrefs() ;
		if ( prefs != null ) {
			SharedPreferences.Editor    editor = prefs.edit() ;
			if ( editor != null ) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString ( "PLAYLIST_MODE", newPlaylistMode.name() ) ;
				editor.commit() ;
			}
		}

		if ( message != null && message.length() > 0 )
			showToast ( message ) ;		
	}

	@Override
	public void onClick ( View v ) {
		if ( v == null ) return ;

		int   viewId = v.getId() ;

		// Play hands the local playlist to the service and starts its current track, or index 0
		// when there is no playlist.
		if ( viewId == R.id.play ) {

			if ( audioService != null ) {
				audioService.setPlaylist ( playlist ) ;
				audioService.resumePosition = 0 ;
				Intent     intent = new Intent (
					audioService.getPlayAction(), null, this, audioService.getClass()
				) ;
				int    trackIndex = playlist != null ? playlist.currentIndex() : 0 ;
					intent.putExtra ( "com.solvivel.babbalrai.extra.TRACK_INDEX", trackIndex ) ;
					intent.putExtra ( "com.solvivel.babbalrai.extra.PLAYER_TYPE", 0 ) ;
				startService ( intent ) ;
				
				getEventAction () ;
				getActivityTitleForAnalytics () ;
			}
		}
		else if ( viewId == R.id.pause ) {
			if ( audioService != null ) {
				Intent     intent = new Intent (
					audioService.getPauseAction(), null, this, audioService.getClass()
				) ;
				startService ( intent ) ;
			}
		}
		else if ( viewId == R.id.stop ) {
			if ( audioService != null ) {
				Intent     intent = new Intent (
					audioService.getStopAction(), null, this, audioService.getClass()
				) ;
				startService ( intent ) ;
			}
		}
		else if ( viewId == R.id.prev ) {
			// While the service holds this playlist, prev and next go to the service. Otherwise
			// only the local selection moves and the list is redrawn.
			if ( isPlayingThisPlaylist() ) {
				// Intent to play previous song
				Intent     intent = new Intent (
					audioService.getPrevAction(), null, this, audioService.getClass()
				) ;
				startService ( intent ) ;
			}
			else if ( playlist != null ) {
				playlist.previous() ;
                RecyclerView.Adapter   adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) adapter.notifyDataSetChanged() ;
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
		}
		else if ( viewId == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				// Intent to play next song
				Intent     intent = new Intent (
					audioService.getNextAction(), null, this, audioService.getClass()
				) ;
				startService ( intent ) ;
			}
			else if ( playlist != null ) {
				playlist.advance ( Playlist.AdvanceReason.MANUAL ) ;
                RecyclerView.Adapter   adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) adapter.notifyDataSetChanged() ;
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
		}
		else if ( viewId == R.id.indicator_shuffle ) {
			Playlist.ShuffleMode    shuffleMode = getShuffleMode() ;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE using the mode stored in
			// preferences.
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode (
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on)
				) ;
			}
			else {
				setPlaylistMode (
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off)
				) ;
			}
		}
		else if ( viewId == R.id.indicator_repeat ) {
			Playlist.RepeatMode    repeatMode = getRepeatMode() ;

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch ( repeatMode ) {
				case OFF :
					setRepeatMode (
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					) ;
					break ;
				case ONE_TRACK :
					setRepeatMode (
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					) ;
					break ;
				case ALL_TRACKS :
					setRepeatMode (
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					) ;
					break ;
			}
		}
	}

	private boolean isNewHtml ( String  url ) {
		// A null URL counts as not new, so a live stream without a URL shows only its title.
		return    url != null && ! url.equals ( lastBadHtml ) ;
	}

	/**
	 * Updates the seek bar and time label from the service and re-posts itself every 1000 ms while
	 * the service plays. The chain ends when playback stops, the service is gone or the seek bar
	 * is cleared.
	 */
	private Runnable    progressUpdater = new Runnable() {
		@Override
		public void run() {
			final int    currentTime ;

			if ( audioService != null ) {
				if (seekBar != null ) {
					currentTime = audioService.getPosition() ;
					if ( currentTime != -1 ) {
						seekBar.setProgress ( currentTime ) ;
						setCurrentTimeText ( TimeFormatter.format(currentTime) ) ;
					}
					else {
						// A position of -1 shows 0:00.
						seekBar.setProgress ( currentTime ) ;
						setCurrentTimeText ( "0:00" ) ;
					}
					
					if ( audioService.isPlaying() ) seekBar.postDelayed ( this, 1000 ) ;
				}
			}
		}
    } ;

	/**
	 * Each tick flips the current-time label between visible and invisible, which is how the
	 * paused state is shown.
	 */
	private    BlinkTimer   blinkTimer = new BlinkTimer (
		new Runnable () {
	        public void run () {
				if ( currentTimeView != null) {
					if ( blinkVisible )
						currentTimeView.setVisibility ( View.VISIBLE ) ;

					else
						currentTimeView.setVisibility ( View.INVISIBLE ) ;

					blinkVisible= !  blinkVisible ;
				}
	        }
		}
	) ;

	@Override
	public boolean onCreateOptionsMenu ( Menu optionsMenu ) {
		MenuInflater   inflater = getMenuInflater() ;
		inflater.inflate ( R.menu.audio_list_options_menu, optionsMenu ) ;		

		// When sharing is enabled, the share item is forced into the toolbar with the share icon;
		// otherwise it is removed.
		if ( shareActionEnabled ) {
			final MenuItem    shareMenu = optionsMenu.findItem ( R.id.share ) ;
			if ( shareMenu != null ) {
				shareMenu.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;

				if ( shareMenu != null ) {
					shareMenu.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;
					shareMenu.setIcon ( R.drawable.ic_share_black_24dp ) ;
				}
			}
		}
		else
			optionsMenu.removeItem ( R.id.share ) ;

		// refreshMenuItem is kept only when the refresh item is shown. A spinner requested before
		// the menu existed (progressWhenReady) is started now.
		if ( refreshNeeded ) {
			refreshMenuItem = optionsMenu.findItem ( R.id.refresh ) ;
			
			if ( progressWhenReady ) {
				startRefreshSpinner() ;
			}
		}
		else {
			refreshMenuItem = null ;
			optionsMenu.removeItem ( R.id.refresh ) ;
		}

		// Delegates to the base class's overload that also takes the inflater, and returns its
		// result.
		return super.onCreateOptionsMenu ( inflater, optionsMenu, false ) ;
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu optionsMenu ) {
		SubMenu   shuffleSubMenu ;
		MenuItem  shuffleModeMenuItem ;

		// The checked entries in the shuffle and repeat submenus are refreshed from preferences
		// each time the menu opens.
		shuffleModeMenuItem = optionsMenu.findItem ( R.id.shuffle_mode ) ;
		if ( shuffleModeMenuItem != null ) {
			shuffleSubMenu = shuffleModeMenuItem.getSubMenu() ;
			if ( shuffleSubMenu != null ) {
				Playlist.ShuffleMode    shuffleMode = getShuffleMode() ;
				MenuItem   checkedShuffleItem = shuffleSubMenu.findItem (
					shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				) ;
				if ( checkedShuffleItem != null )
					checkedShuffleItem.setChecked ( true ) ;
			}
		}

		MenuItem   repeatModeMenuItem = optionsMenu.findItem ( R.id.repeat_mode ) ;
		if ( repeatModeMenuItem != null ) {
			SubMenu    repeatSubMenu = repeatModeMenuItem.getSubMenu() ;
			if ( repeatSubMenu != null ) {
				Playlist.RepeatMode    repeatMode = getRepeatMode() ;
				int   id = R.id.repeat_mode_off ;
				switch ( repeatMode ) {
					case OFF :
						id = R.id.repeat_mode_off ; break ;
					case ONE_TRACK :
						id = R.id.repeat_mode_single ; break ;
					case ALL_TRACKS :
						id = R.id.repeat_mode_all ; break ;
				}
				MenuItem   repeatItem = repeatSubMenu.findItem ( id ) ;
				if ( repeatItem != null )
					repeatItem.setChecked ( true ) ;
			}
		}

		return super.onPrepareOptionsMenu ( optionsMenu ) ;
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		Intent     intent ;
		boolean    processed = true ;

		switch ( item.getItemId() ) {
			case R.id.stop :
				if ( audioService != null ) {
					intent = new Intent (
						audioService.getStopAction(), null, this, audioService.getClass()
					) ;
					startService ( intent ) ;
				}
				processed = true ;
				break ;

			case R.id.repeat_mode_single:
				// The repeat entries need a playlist; without one, processed is false and the item
				// passes to the superclass.
				processed = ( playlist != null ) ;
				if ( processed ) {
					setRepeatMode ( Playlist.RepeatMode.ONE_TRACK, null ) ;
				}
				break ;

			case R.id.repeat_mode_all:
				processed = ( playlist != null ) ;
				if ( processed ) {
					setRepeatMode ( Playlist.RepeatMode.ALL_TRACKS, null ) ;
				}
				break ;

			case R.id.repeat_mode_off:
				processed = ( playlist != null ) ;
				if ( processed ) {
					setRepeatMode ( Playlist.RepeatMode.OFF, null ) ;
				}
				break ;

			case R.id.shuffle_mode_on:
				setPlaylistMode ( Playlist.ShuffleMode.SHUFFLE, null ) ;
				// The mode is set, but processed stays false, so the superclass still sees the
				// item and its answer is returned.
				processed = false ;
				break ;

			case R.id.shuffle_mode_off:
				setPlaylistMode ( Playlist.ShuffleMode.SEQUENTIAL, null ) ;
				processed = false ;
				break ;

			case R.id.share: {
				String    text = "" ;
				AudioItem trackItem = null ;
				Intent    sendIntent ;

				// Prefers the service's current track, skipping the no-track placeholder as a
				// name. It falls back to the local playlist's current item, and finally to the
				// accent-name sentence.
				if ( audioService != null && audioService.hasTrack() ) {
					String  name = audioService.getTitle() ;
					if ( name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track)) )
						text = getString ( R.string.listening_to, name ) ;

					trackItem = audioService.getCurrentItem() ;
					if ( trackItem != null && trackItem.hasUrl() ) {
						if ( text.length() > 0 ) text += " " ;
						text += trackItem.url ;
					}
				}

				else if ( playlist != null && playlist.currentIndex() != -1 ) {
					text = listeningToText ( playlist.currentItem() ) ;
				}

				if ( text.length() == 0 )
					text = getString ( R.string.listening_to, AudioUtils.getAccentName(Audio430393.this, accentColor) ) ;

				sendIntent = new Intent() ;
				sendIntent.setAction ( Intent.ACTION_SEND ) ;
				sendIntent.setType ( "text/plain" ) ;
				sendIntent.putExtra ( Intent.EXTRA_TEXT, text ) ;
				startActivity ( sendIntent ) ;

				processed = true ;
				break ;
			}

			case R.id.refresh:
				// The list position is saved before the feed is expanded again.
				savePlaylistPosition() ;
				expandPlaylist() ;
	    		getEventAction () ;
	    		getActivityTitleForAnalytics () ;
				processed = true ;
				break ;

			case R.id.goto_current_track:
				// This entry always answers with the no-current-track toast.
				Toast.makeText ( this, getString ( R.string.no_current_track ), Toast.LENGTH_LONG ).show() ;
				processed = true ;
				break ;

			default:
				processed = false ;
				break ;
		}

		if ( ! processed ) {
			if ( super.onOptionsItemSelected( item ) ) {
				return    true ;
			}
		}

		return processed ;
	}

	/**
	 * Managed dialogs are built once here and re-bound in onPrepareDialog on every show. Id 2 is
	 * the track-info view; id 3 is the progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog ( int dialogId ) {
		Dialog        dialog = null ;

		switch ( dialogId ) {
			case    2 : {
				/* setup our contents */
				LayoutInflater   inflater = LayoutInflater.from ( this ) ;

				trackInfoView =
					inflater.inflate ( R.layout.audio_track_info, null ) ;

				AlertDialog.Builder   dlgBuilder = new  AlertDialog.Builder ( this ) ;

				dialog = dlgBuilder
					.setCancelable(true).setView(  trackInfoView )
						.setPositiveButton ( android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick ( DialogInterface dialog, int whichButton ) {
									// Both closing paths clear showingTrackInfo, so a recreated
									// activity does not reopen the dialog.
									showingTrackInfo = false ;
								}
							}
						).setOnCancelListener (
							new DialogInterface.OnCancelListener() {
								public void onCancel ( DialogInterface dialog ) {
									showingTrackInfo = false ;
								}
							}
						)
					.create() ;

				return    dialog ;
			}
			case    3 : {
				ProgressDialog   progress = new ProgressDialog ( this ) ;
				progress.setMessage ( getString(R.string.getting_track_info) ) ;
				progress.setIndeterminate ( true ) ;
				progress.setOnCancelListener ( new DialogInterface.OnCancelListener () {
					public void onCancel ( DialogInterface dialog ) {
						// Cancelling the progress dialog stops the task and removes the dialog, so
						// the next show builds it fresh. Nothing is removed when no task is
						// pending.
						if ( pendingLoadTask != null ) {
							pendingLoadTask.cancel ( true ) ;
							pendingLoadTask = null ;
							pendingTrackItem = null ;

							removeDialog  ( 3 ) ;
						}
					}
				} ) ;
				dialog = progress ;

				return    dialog ;
			}
		}

		dialog = super.onCreateDialog( dialogId ) ;

		return    dialog ;
	}

	/**
	 * Called when a live-stream info fetch finishes, or at once when the fetch is skipped. The
	 * pending state is cleared immediately, and the dialog work is posted to the handler.
	 */
	void showTrackInfo ( final AudioItem  item, final ShoutcastInfo info ) {	
		pendingLoadTask = null ;
		pendingTrackItem = null ;
		if ( handler != null )
		handler.post (
			new Runnable () {
				public void run () {
					String     shoutcast_info = "" ;
					
					removeDialog ( 3 ) ;
					// Only a real result adds the description and the listener stats.
					// ShoutcastInfo.empty() is compared by reference, and in that case only the title
					// is shown.
					if ( info != null && info != ShoutcastInfo.empty() ) {
						final String   NEWLINE = System.getProperty("line.separator" ) ;
						
						String   desc = info.getTitleText(), title_info ;

						// With real info, the title is the track title, then two line breaks and
						// the station's title text when it is not empty.
						title_info = item.title ;
						if ( desc.length() > 0 ) title_info += NEWLINE + NEWLINE + desc ;

						// The shoutcast section lists online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						shoutcast_info =
							getString (
								info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
							) + NEWLINE +
							getString ( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + NEWLINE +
                            getString ( R.string.metadata_peak_listeners, info.peakListeners ) + NEWLINE +
                            getString ( R.string.metadata_max_listeners, info.maxListeners ) + NEWLINE +
							getString ( R.string.metadata_bitrate, info.bitrate ) ;

						trackInfoTitle = title_info ;
					}
					else
						trackInfoTitle = item.title ;

					trackInfoShoutcast = shoutcast_info ;
					// Live streams carry no artist, album or year, so those sections are emptied
					// and bindTrackInfo hides them.
					trackInfoArtist = "" ;
					trackInfoAlbum = "" ;
					trackInfoYear = "" ;
					trackInfoDescription = item.description ;
					// New info opens scrolled to the top.
					trackInfoScrollY = 0 ;

					showingTrackInfo = true ;

					// showDialog calls onPrepareDialog, which fills the view through
					// bindTrackInfo.
					showDialog ( 2 ) ;

					isNewHtml ( item.url ) ;
				}
			}
		) ;
	}

    /**
     * Fills dialog 2 from the trackInfo fields. Each empty field hides its heading, line and text.
     */
    void bindTrackInfo () {
                TextView  textView ;
                View      currentView ;

                if ( showingTrackInfo && trackInfoView != null ) {
                    textView = (TextView)trackInfoView.findViewById ( R.id.title_text ) ;
                    if ( textView != null ) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        textView.setText (
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString ( R.string.track_has_no_title )
                        ) ;
                    }

                    currentView = trackInfoView.findViewById ( R.id.artist_heading ) ;
                    View      verticalLine = trackInfoView.findViewById ( R.id.artist_line ) ;
                    textView = (TextView)trackInfoView.findViewById ( R.id.artist_text ) ;

                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( currentView != null ) currentView.setVisibility ( View.VISIBLE ) ;
                        if ( verticalLine != null ) verticalLine.setVisibility ( View.VISIBLE ) ;
                        if ( textView != null ) {
                            textView.setText ( trackInfoArtist ) ;
                            textView.setVisibility ( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( currentView != null ) {
                            currentView.setVisibility ( View.GONE ) ;
                        }
                        if ( verticalLine != null ) {
                            verticalLine.setVisibility ( View.GONE ) ;
                        }
                        if ( textView != null ) textView.setVisibility ( View.GONE ) ;
                    }

                    currentView = trackInfoView.findViewById ( R.id.album_heading ) ;
                    verticalLine = trackInfoView.findViewById ( R.id.album_line ) ;
                    textView = (TextView)trackInfoView.findViewById ( R.id.album_text ) ;

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( currentView != null ) currentView.setVisibility ( View.VISIBLE ) ;
                        if ( verticalLine != null ) verticalLine.setVisibility ( View.VISIBLE ) ;
                        if ( textView != null ) {
                            textView.setText ( trackInfoAlbum ) ;
                            textView.setVisibility ( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( currentView != null ) {
                            currentView.setVisibility ( View.GONE ) ;
                        }
                        if ( verticalLine != null ) {
                            verticalLine.setVisibility ( View.GONE ) ;
                        }
                        if ( textView != null ) textView.setVisibility ( View.GONE ) ;
                    }

                    currentView = trackInfoView.findViewById ( R.id.year_heading ) ;
                    verticalLine = trackInfoView.findViewById ( R.id.year_line ) ;
                    textView = (TextView)trackInfoView.findViewById ( R.id.year_text ) ;

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( currentView != null ) currentView.setVisibility ( View.VISIBLE ) ;
                        if ( verticalLine != null ) verticalLine.setVisibility ( View.VISIBLE ) ;
                        if ( textView != null ) {
                            textView.setText ( trackInfoYear ) ;
                            textView.setVisibility ( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( currentView != null ) {
                            currentView.setVisibility ( View.GONE ) ;
                        }
                        if ( verticalLine != null ) {
                            verticalLine.setVisibility ( View.GONE ) ;
                        }
                        if ( textView != null ) textView.setVisibility ( View.GONE ) ;
                    }

                    currentView = trackInfoView.findViewById ( R.id.shoutcast_heading ) ;
                    verticalLine = trackInfoView.findViewById ( R.id.shoutcast_line ) ;
                    textView = (TextView)trackInfoView.findViewById ( R.id.shoutcast_text ) ;

                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( currentView != null ) currentView.setVisibility ( View.VISIBLE ) ;
                        if ( verticalLine != null ) verticalLine.setVisibility ( View.VISIBLE ) ;
                        if ( textView != null ) {
                            textView.setText ( trackInfoShoutcast ) ;
                            textView.setVisibility ( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( currentView != null ) {
                            currentView.setVisibility ( View.GONE ) ;
                        }
                        if ( verticalLine != null ) {
                            verticalLine.setVisibility ( View.GONE ) ;
                        }
                        if ( textView != null ) textView.setVisibility ( View.GONE ) ;
                    }

                    currentView = trackInfoView.findViewById ( R.id.description_heading ) ;
                    verticalLine = trackInfoView.findViewById ( R.id.description_line ) ;
                    textView = (TextView)trackInfoView.findViewById ( R.id.description_text ) ;

                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( currentView != null ) currentView.setVisibility ( View.VISIBLE ) ;
                        if ( verticalLine != null ) verticalLine.setVisibility ( View.VISIBLE ) ;
                        if ( textView != null ) {
                            textView.setText ( trackInfoDescription ) ;
                            textView.setVisibility ( View.VISIBLE ) ;

                            // The saved scroll offset is only applied when a description is shown.
                            // The scroll is posted, so it runs after the text just set has been
                            // laid out.
                            final ScrollView   scrollView = (ScrollView)trackInfoView.findViewById ( R.id.scrollview ) ;
                            if ( scrollView != null ) {
                                scrollView.post (
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo (
                                                0, trackInfoScrollY
                                            ) ;
                                        }
                                    }
                                ) ;
                            }
                        }
                    }
                    else {
                        if ( currentView != null ) {
                            currentView.setVisibility ( View.GONE ) ;
                        }
                        if ( verticalLine != null ) {
                            verticalLine.setVisibility ( View.GONE ) ;
                        }
                        if ( textView != null ) textView.setVisibility ( View.GONE ) ;
                    }
                }
    }

    /**
     * New track info opens at the top of dialog 2.
     */
    void prepareTrackInfoDialog () {
        trackInfoScrollY = 0 ;
    }

    @Override
    protected void onPrepareDialog ( int dialogId, Dialog dialog ) {
        // The superclass prepares the dialog first; then dialog 2 is filled from the fields, or
        // dialog 3 starts its fetch.
        super.onPrepareDialog ( dialogId, dialog ) ;

        switch ( dialogId ) {
            case    2 : {
                bindTrackInfo () ;
                break ;
            }
            case    3 : {
                // Starts the info fetch that matches the item: an HTML fetch for live streams
                // (skipped if the uri equals lastBadHtml), an asset descriptor for bundled files,
                // or a page fetch otherwise. A stream ends in showTrackInfo, a file in Audio430393_TrackInfoCallback.
                final AudioItem   item = pendingTrackItem ;

                if ( item != null ) {
                    if ( item.source.isLive() ) {
                        // Live streams get an HTML fetch unless their URL equals lastBadHtml. In
                        // that case the dialog opens right away with ShoutcastInfo.empty() and
                        // shows the title only.
                        if ( isNewHtml ( item.url ) ) {
                            pendingTrackItem = item ;
                            final ShoutcastTask.Listener   htmlInfoListener = new ShoutcastTask.Listener () {
                                public void onShoutcastInfo ( final ShoutcastInfo result ) {
                                    showTrackInfo ( item, result ) ;
                                }
                            } ;
                            ShoutcastTask    htmlInfoTask = new ShoutcastTask(
                                htmlInfoListener
                            ) ;
                            // The task is stored so that cancelling the dialog, or onDestroy, can
                            // stop it.
                            pendingLoadTask = htmlInfoTask ;
                            htmlInfoTask.execute ( item.url ) ;
                            return ;
                        }

                        showTrackInfo ( item, ShoutcastInfo.empty() ) ;
                        return ;
                    }

                    pendingTrackItem = item ;
                    final MetadataTask.Listener   resultListener = new MetadataTask.Listener () {
                        public void onTrackMetadata ( String title, String artist, String album, String year ) {
                            // The file's own artist, album and year go to the track info callback, which opens dialog 2.
                            pendingLoadTask = null ;
                            pendingTrackItem = null ;
                            TrackInfo   info = new TrackInfo () ;
                            info.artist = artist ;
                            info.album = album ;
                            info.year = year ;
                            new Audio430393_TrackInfoCallback ( Audio430393.this, item ).onTrackInfo ( info ) ;
                        }
                    } ;

                    // Bundled assets are read through an asset file descriptor; any other item is
                    // read from its URL.
                    if ( item.isAsset() ) {
                        AssetMetadataTask   task = new AssetMetadataTask ( resultListener ) ;
                        pendingLoadTask = task ;
                        try {
                            String    assetName = item.url ;
                            String    folder = ( playlist != null ) ? playlist.folder : null ;
                            // A non-empty playlist folder is put before the file name. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3".
                            if ( folder != null && ! "".equals(folder) )
                                assetName = folder + "/" + assetName ;
                            task.execute ( getAssets().openFd(assetName) ) ;
                        }
                        catch ( IOException e ) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog is removed, with a toast, on a later pass of the handler.
                            e.printStackTrace() ;
                            pendingLoadTask = null ;
                            pendingTrackItem = null ;
                            if ( handler != null )
                                handler.post (
                                    new Runnable () {
                                        public void run () {
                                            removeDialog ( 3 ) ;
                                            Toast.makeText ( Audio430393.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                                        }
                                    }
                                ) ;
                        }
                    }
                    else {
                        UrlMetadataTask    task = new UrlMetadataTask ( resultListener ) ;
                        pendingLoadTask = task ;
                        task.execute ( item.url ) ;
                    }
                }

                else {
                    // With no pending item, for example after a restore without one, the dialog is
                    // removed and a toast shown. Both are posted, so they run after showDialog
                    // finishes.
                    if ( handler != null )
                        handler.post (
                            new Runnable() {
                                public void run () {
                                    removeDialog ( 3 ) ;
                                    Toast.makeText ( Audio430393.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                                }
                            }
                        ) ;
                }

                break ;
            }
        }
    }

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void onPause () {
		super.onPause() ;
		
		// The list position and player state are written on every pause.
		savePlaylistPosition() ;
		
		// Cleared on pause and set again only in onRetainCustomNonConfigurationInstance.
		retainedInstance = false ;
	}
	
	@Override
	protected void onResume () {
		super.onResume() ;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the instance is being retained across a configuration change.
		retainedInstance = true ;
		
		return    super.onRetainCustomNonConfigurationInstance() ;
	}
	
	@Override
	protected void onStart() {
		super.onStart() ;

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType ( this ) ;

		// Binding is skipped while already bound or while a bind is in progress. The START intent
		// carries player type 0.
		if ( ! serviceBound && ! serviceBinding ) {
			serviceBinding = true ;
			Intent intent = new Intent ( "com.solvivel.babbalrai.audio.action.START", null, this, AudioService.class ) ;
				intent.putExtra ( "com.solvivel.babbalrai.extra.PLAYER_TYPE", 0 ) ;
			bindService ( intent, audioServiceConnection, BIND_AUTO_CREATE ) ;
		}

		// The cache service is bound on each start; its connection loads the cache file and starts
		// a CacheSyncTask.
		if ( ! cacheServiceBound )
			bindService ( new Intent ( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE ) ;
		
		// Each receiver is registered once per start with the local broadcast manager, and onStop
		// unregisters it and clears the field, so the next start registers it again.
		if ( audioServiceReceiver == null ) {
			IntentFilter     intentFilter = new IntentFilter ( "com.solvivel.babbalrai.broadcast.STATE_CHANGED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.broadcast.POSITION_CHANGED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.broadcast.TRACK_CHANGED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.broadcast.ERROR" ) ;
				intentFilter.addCategory ( Intent.CATEGORY_DEFAULT ) ;
				audioServiceReceiver = new AudioServiceReceiver () ;
				if ( audioServiceReceiver != null ) {
					localBroadcastManager.registerReceiver ( audioServiceReceiver, intentFilter ) ;
				}
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter     intentFilter = new IntentFilter ( "com.solvivel.babbalrai.SetRingtoneService.RINGTONE_SET" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.SetRingtoneService.ERROR" ) ;
				intentFilter.addCategory ( Intent.CATEGORY_DEFAULT ) ;
				ringtoneReceiver = new SetRingtoneReceiver () ;
				if ( ringtoneReceiver != null ) {
					localBroadcastManager.registerReceiver ( ringtoneReceiver, intentFilter ) ;
				}
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter     intentFilter = new IntentFilter ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
				intentFilter.addAction ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.ERROR" ) ;
				intentFilter.addCategory ( Intent.CATEGORY_DEFAULT ) ;
				playlistReceiver = new PlaylistManagerReceiver () ;
				if ( playlistReceiver != null ) {
					localBroadcastManager.registerReceiver ( playlistReceiver, intentFilter ) ;
				}
		}

		// Runs before the service may have connected, so the controls can show the disabled state
		// until onServiceConnected redraws them.
		bindPlaybackState () ;		
	}
	
	@Override
	protected void onStop () {		
		super.onStop () ;
		
		// Feed-backed playlists are saved on stop, unless the manager is already saving or
		// expanding.
		if ( playlistExpandable )
			if ( ! Audio430393_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist() ;

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel ( true ) ;
			cacheSyncTask = null ;
		}
		
		// Unbinds even when the connection has not yet arrived, which releases a pending bind too.
		if ( serviceBound || serviceBinding ) {
			unbindService ( audioServiceConnection ) ;
			serviceBound = false ;
			serviceBinding = false ;
		}

		if ( cacheServiceBound ) {
			unbindService ( cacheServiceConnection ) ;
			cacheServiceBound = false ;
		}
		
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver ( audioServiceReceiver ) ;
			audioServiceReceiver= null ;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver ( ringtoneReceiver ) ;
			ringtoneReceiver = null ;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver ( playlistReceiver ) ;
			playlistReceiver = null ;
		}
	    
	    // The cached views are dropped so the next start looks them up again.
	    trackTitleView = null ;
	    seekBar = null ;
	    
	    // Stopping also clears any spinner request still waiting for the menu.
	    stopRefreshSpinner() ;
	}
	
	/**
	 * Hands the current playlist to the manager through its static setter, then asks the manager
	 * to write it to the JSON file.
	 */
	private void savePlaylist () {
		Intent   serviceIntent = new Intent (
			"com.solvivel.babbalrai.Audio430393.PlaylistManager.action.SAVE", null,
			this, Audio430393_PlaylistManager.class
		) ;
		serviceIntent.putExtra (
			"com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
			"Audio430393_playlist.json"
		) ;

		Audio430393_PlaylistManager.setCurrentPlaylist ( playlist ) ;
		startService ( serviceIntent ) ;
	}

	private   ServiceConnection   audioServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder must be a ServiceBinder; any other binder makes this cast throw
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
			serviceBound = true ;
			bindPlaybackState() ;

			// A service that is paused on this playlist makes the time label blink from the start.
			if ( audioService != null && isPlayingThisPlaylist() ) {
				if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
					startBlinking() ;
				}
			}

			if ( playlist != null && audioService != null ) {
				Playlist   playlistOnService = audioService.getPlaylist() ;
				// When the service already holds a matching non-empty playlist, the activity
				// adopts the service's object, so both share one selection and state. When the
				// service's playlist is null or empty, it is given the local playlist. A non-empty
				// playlist that does not match is left as it is.
				if ( playlistOnService != null && playlistOnService.size() != 0 ) {
					if ( playlist.matches(playlistOnService) ) {
						playlist = playlistOnService ;
						audioService.resumePosition = 0 ;
						audioService.setResumeOnStart ( false ) ;
						
						PlaylistAdapter    adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
						if ( adapter != null ) adapter.setPlaylist ( playlistOnService ) ;
					}
				}
				else {
					audioService.setPlaylist ( playlist ) ;
					audioService.resumePosition = 0 ;
					audioService.setResumeOnStart ( false ) ;
				}
				
				// Autoplay waits for this point, because it needs both the service and the
				// playlist.
				if ( autoPlayTrack >= 0 ) {
					playTrack ( autoPlayTrack ) ;
					autoPlayTrack = -1 ;
					autoPlayPending = false ;
				}
				else if ( autoPlayPending ) {
					playTrack ( 0 ) ;
					autoPlayPending = false ;
				}
			}

			// The indicators are redrawn from preferences once the service is known.
			updateModeIndicators () ;
		}

		@Override
		public void onServiceDisconnected ( ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false ;
		}
	} ;
	
	private ServiceConnection    cacheServiceConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get() ;
			cacheServiceBound = true ;

			// The cache service switches to the shared cache file first and then loads this
			// activity's own cache file; the sync task then runs against that data.
			audioCacheService.switchFile ( "audio_cache.dat" ) ;
			audioCacheService.loadFile ( "Audio430393_cache.dat" ) ;

			cacheSyncTask = new CacheSyncTask () ;
			cacheSyncTask.activity = Audio430393.this ;
			cacheSyncTask.execute () ;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false ;
			// audioCacheService itself is kept until a new connection replaces it.
			audioCacheManager = null ;
		}
	} ;
	
	// Broadcast receiver for the Playback
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( Context context, Intent intent ) {
			final String   action = intent.getAction() ;

			/* check playlist state */
			if ( ! isPlayingThisPlaylist() ) return ;
			
			if ( "com.solvivel.babbalrai.broadcast.STATE_CHANGED".equals ( action ) ) {
				final String   playbackStateText = intent.getStringExtra ( "com.solvivel.babbalrai.extra.STATE" ) ;
				intent.getIntExtra ( "com.solvivel.babbalrai.extra.PLAYER_TYPE", 0 ) ;

				// The STATE extra must be a PlaybackState name; valueOf throws for a null or
				// unknown value.
				final AudioService.PlaybackState   playbackState = AudioService.PlaybackState.valueOf ( playbackStateText ) ;
				switch ( playbackState ) {
					// While preparing, the title comes from the service, pause is shown and
					// progress is reset to 0:00.
					case Preparing :
						if ( audioService != null )
							setTrackTitle ( audioService.getTitle() ) ;
                        updatePlayPauseButtons ( true ) ;
                        stopBlinking();
                        if ( seekBar != null ) seekBar.setProgress ( 0 ) ;
						setCurrentTimeText ( "0:00" ) ;
						break ;

					case Playing :
						// Playing does a full redraw, which also schedules progressUpdater.
						bindPlaybackState () ;
                        updatePlayPauseButtons ( true ) ;
						stopBlinking() ;
						break ;

					case Paused :
						updatePlayPauseButtons ( false ) ;
						startBlinking() ;
						break ;

					case Stopped :
						resetProgress() ;
                        updatePlayPauseButtons ( false ) ;
                        stopBlinking() ;

						// A stopped player clears the title unless the no-track placeholder is
						// already showing.
						if (     statusText != null
							  && ! statusText.equals(getString(R.string.no_track))
						 )
							setTrackTitle ( "" ) ;
						break ;

					default :
						break ;
				}

                // The list is redrawn after every state change, so the rows' playback marks follow
                // the service.
                RecyclerView.Adapter   adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) adapter.notifyDataSetChanged() ;
			} 


			else if ( "com.solvivel.babbalrai.broadcast.POSITION_CHANGED".equals ( action ) ) {
				if ( seekBar != null ) {
					// Missing positions read as 0.
					int   position = intent.getIntExtra ( "com.solvivel.babbalrai.extra.SEEK_POSITION", 0 ) ;

					seekBar.setProgress ( position ) ;
					setCurrentTimeText ( TimeFormatter.format ( position ) ) ;
				}
			}

			else if ( "com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action ) ) {
				String   nowPlayingText = intent.getStringExtra ( "com.solvivel.babbalrai.extra.NOW_PLAYING_TEXT" ) ;
				// An empty now-playing text shows the placeholder. A non-empty one is replaced by
				// blank while the service is stopped and a real title is showing.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString (R.string.no_track) ;
				}
				else if (     audioService != null
					        && audioService.getState() == AudioService.PlaybackState.Stopped
					        && statusText!= null
					        && ! statusText.equals(getString(R.string.no_track))
				 )
					nowPlayingText = "" ;

				setTrackTitle ( nowPlayingText ) ;
			}

			else if ( "com.solvivel.babbalrai.broadcast.TRACK_CHANGED".equals ( action ) ) {
			}

			else if ( "com.solvivel.babbalrai.broadcast.ERROR".equals ( action ) ) {
				// Errors with a message replace the title; those without one change nothing.
				String    errorText = intent.getStringExtra ( "com.solvivel.babbalrai.extra.ERROR_MESSAGE" ) ;
				if ( errorText != null )
					setTrackTitle ( errorText ) ;
			}
		}
	}

	/**
	 * Brings each playlist item's cache record into line with cache policy, whether the file
	 * exists, and the service's playback state. It runs on a background thread, reading the
	 * activity's fields directly. The Boolean result tells onPostExecute whether to redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio430393   activity ;

		@Override
		protected final Object doInBackground ( final Object[] params ) {
			Playlist   playlist = activity.playlist ;
			boolean   listModified = false ;

			if ( playlist != null && activity.audioCacheService != null ) {
				boolean   cacheAllowed = CachePolicy.isCacheAllowed() ;
				boolean   downloadAllowed = CachePolicy.isQueueAllowed() ;

				// With a service, both the cache flags and the playback states are reconciled;
				// without one, only the pinned flags are.
				if ( activity.audioService != null ) {
					boolean   isPlayingThisList = activity.playlist.matches ( activity.audioService.getPlaylist() ) ;
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem   currentItem = ( isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty() ) ;

					int    playlistSize = activity.playlist.size() ;
					int    currentIndex ;
					// The loop checks isCancelled on every item, so onStop's cancel ends it early.
					for ( currentIndex = 0; currentIndex < playlistSize && ! isCancelled(); ++currentIndex ) {
						AudioItem item = activity.playlist.itemAt(currentIndex) ;
						if ( item == null ) continue ;

						String         url = item.url ;
						boolean        itemIsCurrent = item.isSameAs(currentItem) ;

						if ( activity.audioCacheService.isDownloaded ( url ) ) {
							CacheItem      cacheItem = activity.audioCacheService.getCacheItem ( url ) ;
							// A pinned item is unpinned when caching is not allowed or its file is
							// missing.
							if ( cacheItem.pinned ) {
								if ( ! ( cacheAllowed && activity.isCachedFileAvailable ( cacheItem.fileName ) ) ) {
									activity.audioCacheService.setItemFlag ( url, false ) ;
									listModified = true ;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								if ( cacheAllowed && activity.isCachedFileAvailable ( cacheItem.fileName ) )
									activity.audioCacheService.setItemFlag ( url, true ) ;
								else
									activity.audioCacheService.setItemState ( url, CacheItem.CacheState.NONE ) ;
								listModified = true ;
							}

							CacheItem.CacheState     state = cacheItem.state ;
							// When downloads are allowed, QUEUED items are queued again if they
							// are downloadable and not live.
							if ( downloadAllowed && state == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && ! item.source.isLive() )
									activity.audioCacheService.queueDownload ( item.url ) ;
							}
							else if (    ( state == CacheItem.CacheState.PLAYING
									  || state == CacheItem.CacheState.STREAMING )
									  && ( ! isPlayingThisList || ! itemIsCurrent )
							 ) {
								activity.audioCacheService.setItemState ( url, CacheItem.CacheState.STOPPED ) ;
								listModified = true ;
							}
						}

						// The current item mirrors the service as STREAMING, PLAYING or PAUSED. In
						// any other state it is left unmarked and listModified is not set.
						if ( isPlayingThisList && itemIsCurrent ) {
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() )
									activity.audioCacheService.setItemState ( url, CacheItem.CacheState.STREAMING ) ;
								else
									activity.audioCacheService.setItemState ( url, CacheItem.CacheState.PLAYING ) ;
							}
							else if ( activity.audioService.isPaused() )
								activity.audioCacheService.setItemState ( url, CacheItem.CacheState.PAUSED ) ;
							else
								continue ;
							listModified = true ;
						}
					}
				}
				else {
					int    playlistSize = activity.playlist.size() ;
					int    currentIndex ;
					for ( currentIndex = 0; currentIndex < playlistSize && ! isCancelled(); ++currentIndex ) {
						AudioItem item = activity.playlist.itemAt(currentIndex) ;
						if ( item == null ) continue ;

						String         url = item.url ;

						if ( activity.audioCacheService.isDownloaded ( url ) ) {
							CacheItem      cacheItem = activity.audioCacheService.getCacheItem ( url ) ;
							// Here only the pinned flags are checked; items that are already
							// correct are skipped with continue, so they do not trigger a redraw.
							if ( cacheItem.pinned ) {
								if ( cacheAllowed && activity.isCachedFileAvailable ( cacheItem.fileName ) )
									continue ;
								activity.audioCacheService.setItemFlag ( url, false ) ;
							}
							else {
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue ;
								if ( cacheAllowed && activity.isCachedFileAvailable ( cacheItem.fileName ) )
									activity.audioCacheService.setItemFlag ( url, true ) ;
								else
									activity.audioCacheService.setItemState ( url, CacheItem.CacheState.NONE ) ;
							}
							listModified = true ;
						}
					}
				}
			}

			return    new Boolean ( listModified ) ;
		}	    
		@Override
		protected final void onCancelled () {	}
		@Override
		protected final void onPostExecute ( final Object  result ) {
			// Runs on the main thread after a sync that was not cancelled, and redraws the list
			// only when something changed.
			if ( ! isCancelled() && ( (Boolean) result).booleanValue() ) {
				if ( activity.recyclerView != null ) {
					RecyclerView.Adapter   adapter = activity.recyclerView.getAdapter() ;
					if ( adapter != null ) adapter.notifyDataSetChanged() ;
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( final Context  context, final Intent  intent ) {
		}
	}
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( Context context, Intent intent ) {
			final String   action = intent.getAction() ;

			if ( "com.solvivel.babbalrai.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.solvivel.babbalrai.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( Context context, Intent intent ) {
			String   action = intent.getAction() ;

			// Installs the loaded playlist while keeping the user's shuffle and repeat modes. It
			// then syncs with the service, redraws and saves it back through the manager.
			if ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Worked out before the swap: true when the service exists and its playlist is
				// null or matches the old playlist, false when there is no service.
				boolean   isPlayingThisList = ! ( audioService == null
					|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(Audio430393.this.playlist) ) ;

				Playlist.RepeatMode   repeatMode = getRepeatMode() ;
				Playlist.ShuffleMode  shuffleMode = getShuffleMode() ;

				Playlist      playlist = Audio430393_PlaylistManager.getCurrentPlaylist() ;
				if ( playlist != null ) {
					Audio430393.this.playlist = playlist ;

					Audio430393.this.playlist.repeatMode = repeatMode ;
					Audio430393.this.playlist.shuffleMode = shuffleMode ;

					syncWithServicePlaylist ( Audio430393.this.playlist ) ;

					refreshList() ;
					updateModeIndicators() ;

					savePlaylist() ;

					// A service that was on the old list gets the new object, with its resume
					// position reset.
					if ( isPlayingThisList ) {
						audioService.setPlaylist ( Audio430393.this.playlist ) ;
						audioService.resumePosition = 0 ;
					}

					bindPlaybackState() ;

					if ( audioService != null && isPlayingThisPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							startBlinking() ;
						}
					}
				}
			}

			else if ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved playlist (or one too old) means the feed has to be expanded again.
				expandPlaylist() ;
			}

			else if ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same as the loaded case, except the new playlist is not saved here, because
				// expandPlaylist asked the manager to save after expanding. The spinner stops in
				// every case.
				boolean   isPlayingThisList = ! ( audioService == null
					|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(Audio430393.this.playlist) ) ;
				Playlist.RepeatMode   repeatMode = getRepeatMode() ;
				Playlist.ShuffleMode  shuffleMode = getShuffleMode() ;

				Playlist   newPlaylist = Audio430393_PlaylistManager.getCurrentPlaylist() ;
				if ( newPlaylist != null ) {
					Audio430393.this.playlist = newPlaylist ;
					Audio430393.this.playlist.repeatMode = repeatMode ;
					Audio430393.this.playlist.shuffleMode = shuffleMode ;

					syncWithServicePlaylist ( Audio430393.this.playlist ) ;

					refreshList() ;
					updateModeIndicators() ;

					if ( isPlayingThisList ) {
						audioService.setPlaylist ( Audio430393.this.playlist ) ;
						audioService.resumePosition = 0 ;
					}
				}

				stopRefreshSpinner() ;
			}
			else if ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals ( action ) )
				;
			else if ( "com.solvivel.babbalrai.Audio430393.PlaylistManager.broadcast.ERROR".equals ( action ) ) {
				PlaylistStatus    status ;
				String    statusName = intent.getStringExtra ( "com.solvivel.babbalrai.PlaylistManager.extra.STATUS" ) ;

				// An error without a status is ignored. Otherwise the STATUS extra must name a
				// PlaylistStatus, since valueOf throws for unknown names.
				if ( statusName == null ) return ;
				status = PlaylistStatus.valueOf ( statusName ) ;

				switch ( status ) {
					case ERROR_SAVING :
						break ;
					// Only a failed expansion needs an action here: it stops the spinner started
					// by expandPlaylist.
					case ERROR_EXPANDING :
						stopRefreshSpinner() ;
						break ;
					case ERROR_LOADING :
						break ;
					default :
						break ;
				}
			}
		}
	}
}
