package com.solvivel.babbalrai;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty.
 */
public class AdBanner
{
	public static void load(Activity activity, LinearLayout adLayout)
	{
	}

	public static void resume()
	{
	}
}
