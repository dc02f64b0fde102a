package com.solvivel.babbalrai;

/**
 * The status line of a SHOUTCAST stream (its 7.html page): current listeners, status, peak
 * listeners, maximum listeners (the server's limit), unique listeners, bitrate and song title.
 */
public class ShoutcastInfo
{
	/**
	 * All counts are zero and the title empty. A parsed status of all zeros is still another
	 * object and never matches empty() by reference.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * 1 while a source feeds the stream, 0 otherwise.
	 */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String title;

	public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The one instance that stands for "no status"; callers compare against it by reference.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * The song now playing, "" when the server names none.
	 */
	public String getTitleText()
	{
		return title;
	}
}
