package com.solvivel.babbalrai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream: "7.html" at the root of the stream's server, whose
 * body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE. execute() takes the stream URL.
 */
public class ShoutcastTask extends MetadataTask<String, ShoutcastInfo>
{
	/**
	 * The page could not be fetched.
	 */
	public static final int ERROR_UNREADABLE = -1;
	/**
	 * The page was fetched but holds no status line.
	 */
	public static final int ERROR_NOT_STATUS = -3;

	/**
	 * DOTALL lets the body span lines; the reluctant group ends at the first closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Called on the main thread. A page that cannot be read gives onError with the stream URL and
	 * one of the ERROR codes, then onShoutcastInfo(null).
	 */
	public interface Listener
	{
		void onShoutcastInfo(ShoutcastInfo info);

		default void onError(String url, int errorCode)
		{
		}
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public ShoutcastTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params)
	{
		// url and errorCode are set here and read by onPostExecute.
		url = params[0];
		String page;

		try
		{
			URL stream = new URL(url);
			URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the audio stream instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			page = read(connection.getInputStream());
		}
		catch (IOException e)
		{
			errorCode = ERROR_UNREADABLE;
			// errorCode stays 0 when the page is parsed.
			return null;
		}

		ShoutcastInfo info = parse(page);

		if (info == null)
		{
			errorCode = ERROR_NOT_STATUS;
		}

		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null)
		{
			listener.onError(url, errorCode);
		}

		listener.onShoutcastInfo(info);
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;

			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}

			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The status line of a page, or null when its body is not one. The title may hold commas.
	 */
	static ShoutcastInfo parse(String page)
	{
		Matcher matcher = BODY.matcher(page);

		if (!matcher.find())
		{
			return null;
		}

		// The limit of 7 keeps commas in the title: "5,1,9,100,7,128,Song, Live" gives the title
		// "Song, Live".
		String[] fields = matcher.group(1).split(",", 7);

		// Fewer than six commas means the body is not a status line.
		if (fields.length < 7)
		{
			return null;
		}

		try
		{
			// Only the numbers are trimmed; the title is kept as sent.
			return new ShoutcastInfo(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
