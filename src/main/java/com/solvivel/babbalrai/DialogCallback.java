package com.solvivel.babbalrai;

/**
 * Receives the result of a track info lookup; the result may be null.
 */
public interface DialogCallback
{
	/**
	 * Check result for null before reading its fields.
	 */
	void onTrackInfo(TrackInfo result);
}
