/*
 * Runs each request on the IntentService worker thread. onHandleIntent picks the target folder,
 * the media store flag column and the toast text from the requested type, reads the track through
 * open, writes it with copy and registers it with the media store. The local uri is the one sign
 * of success: it is set only by an insert, and an IOException clears it after deleting any entry
 * already made. finish then sends the local broadcast and posts the toast to the main looper, so
 * the toast is shown from the main thread rather than the worker.
 */
package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its type. It ends with a RINGTONE_SET or ERROR local
 * broadcast (carrying the request's extras) and a toast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extras of a request: the AudioItem parcelable, the folder its bundled asset sits under, and
	 * a RingtoneManager type.
	 */
	public static final String AUDIO_ITEM = "com.solvivel.babbalrai.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.solvivel.babbalrai.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.solvivel.babbalrai.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Actions of the local broadcast that ends every request, one for success and one for failure.
	 */
	public static final String RINGTONE_SET = "com.solvivel.babbalrai.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.solvivel.babbalrai.SetRingtoneService.ERROR";

	/**
	 * Bound to the main looper so finish can show its toast on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means TYPE_RINGTONE, and any type other than NOTIFICATION or ALARM keeps
		// the ringtone folder, column and message below.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directory = Environment.DIRECTORY_RINGTONES;
		String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		int message = R.string.ringtone_set;

		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			message = R.string.notification_sound_set;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.AudioColumns.IS_ALARM;
			message = R.string.alarm_sound_set;
		}

		// The stored file takes the last segment of the track's URL, so ".../audio/harbour.mp3"
		// becomes "harbour.mp3", and that extension gives the MIME type ("mp3" maps to
		// "audio/mpeg").
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Setting the chosen flag column to true lists the entry among that type's sounds in the
		// media store.
		values.put(column, true);
		Uri uri = null;

		try
		{
			// The source is opened before either branch, so if it cannot be opened no file or
			// media store entry is made and uri stays null.
			InputStream in = open(item, folder);

			// From Android 10 the entry is inserted first and the bytes go through the stream the
			// resolver returns for it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Since Android 10 the media store places the file in the folder and hands out a
				// stream to write it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Before Android 10 the file is written straight into the public folder first,
				// then registered by its absolute path in DATA. mkdirs is called for when the
				// folder does not exist yet.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();

			// Only the Android 10 branch can reach here with a uri, when the copy fails after the
			// insert. Deleting the entry keeps an empty sound out of the store, and clearing uri
			// sends the flow to the error broadcast.
			if (uri != null)
			{
				getContentResolver().delete(uri, null, null);
				uri = null;
			}
		}

		if (uri != null)
		{
			// Makes the new entry the system default for the requested type only.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish(RINGTONE_SET, getString(message, item.title), intent);
		}
		else
		{
			finish(ERROR, getString(R.string.unable_to_set_sound, item.title), intent);
		}
	}

	/**
	 * A bundled asset is opened relative to the playlist folder when one is set; any other track
	 * is read from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// With folder "songs" and url "chime.mp3" the asset path is "songs/chime.mp3"; a null
			// or empty folder leaves just "chime.mp3".
			String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + item.url : item.url;
			return getAssets().open(path);
		}

		return new URL(item.url).openStream();
	}

	/**
	 * Takes ownership of both streams: the finally block closes them whether the copy ends or
	 * throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;

			// read returns -1 only at the end of the stream, and it may return fewer bytes than
			// the buffer holds, so only count bytes are written.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	private void finish(String action, final String message, Intent request)
	{
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras ride along, so a receiver can tell which item and type the result
		// is for.
		result.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

		// The broadcast goes out on the worker thread at once, while the toast waits for the main
		// looper.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
