package com.solvivel.babbalrai;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The player type kept in the default preferences under "player_type", STREAM when none is.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the kept name matches no constant, so
		// renaming a constant breaks kept values.
		return PlayerType.valueOf(name);
	}
}
