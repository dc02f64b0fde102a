package com.solvivel.babbalrai;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. A screen keeps the running one as its pending task and cancels
 * it when the progress dialog goes away; a cancelled task calls no listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Receives the tags of a track on the main thread; a tag the file does not hold is null.
	 */
	public interface Listener
	{
		void onTrackMetadata(String title, String artist, String album, String year);
	}

	/**
	 * Title, artist, album and year of a retriever whose data source is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		// Fixed order: title, artist, album, year; callers index the array by it.
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	/**
	 * The IOException is logged and not passed on, so this can be called from a finally.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
