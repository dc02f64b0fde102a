/*
 * Runs as a MetadataTask. It opens a MediaMetadataRetriever on the asset's byte range, reads four
 * tags, then hands them to the listener as title, artist, album and year.
 */
package com.solvivel.babbalrai;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. A file that cannot be read gives all tags null.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]>
{
	private final Listener listener;

	public AssetMetadataTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Offset and length pick the asset out of the packaged file that the descriptor points
			// into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return new String[4];
		}
		finally
		{
			// The retriever is released and the descriptor closed whatever happened, so the caller
			// must not use the descriptor afterwards.
			release(retriever);

			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		listener.onTrackMetadata(tags[0], tags[1], tags[2], tags[3]);
	}
}
