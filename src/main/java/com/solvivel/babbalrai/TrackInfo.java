package com.solvivel.babbalrai;

/**
 * The tags a track info lookup found; a tag the track does not hold is null.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	/**
	 * Kept as the tag's text, not parsed as a number.
	 */
	public String year;
}
