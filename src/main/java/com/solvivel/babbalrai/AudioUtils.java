package com.solvivel.babbalrai;

import android.content.Context;
import android.util.TypedValue;

public final class AudioUtils
{
	private AudioUtils()
	{
	}

	/**
	 * The accent colour of the context's theme, or -1 when the theme sets none.
	 */
	public static int getAccentColor(Context context)
	{
		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true))
		{
			// With resolveRefs true, a reference to another colour resource is followed, so data
			// holds the colour itself.
			return value.data;
		}

		return -1;
	}

	/**
	 * The name the share text gives when no track is known: the app's label. The screens pass
	 * their accent colour along; the name does not depend on it.
	 */
	public static String getAccentName(Context context, int accentColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
