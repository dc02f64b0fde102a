package com.solvivel.babbalrai;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. A track that cannot be read gives all tags null.
 */
public class UrlMetadataTask extends MetadataTask<String, String[]>
{
	private final Listener listener;

	public UrlMetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The headers form takes a network URL; the plain form takes only a file path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// Four nulls, because onPostExecute reads indexes 0 to 3.
			return new String[4];
		}
		finally
		{
			// Runs on success and failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onTrackMetadata(tags[0], tags[1], tags[2], tags[3]);
	}
}
