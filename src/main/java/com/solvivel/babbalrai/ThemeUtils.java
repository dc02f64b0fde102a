package com.solvivel.babbalrai;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's themes. A theme's colours are its primary text colour (foreground)
 * and its background colour, in that order.
 */
public class ThemeUtils
{
	/**
	 * The resource id that a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveThemeId(Context context, int attr)
	{
		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}

		return 0;
	}

	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The lookup's result is not checked. An unset attribute leaves data at TypedValue's
		// default 0, which is transparent black.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	public static int[] getThemeColors(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// The context's theme is copied first, so the style only overrides: attributes it leaves
		// unset keep their current values.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.colorBackground });
		// White and black are used when unset. The order, foreground then background, is what the
		// other methods index.
		int[] colors = new int[] { a.getColor(0, Color.WHITE), a.getColor(1, Color.BLACK) };
		a.recycle();
		return colors;
	}

	/**
	 * The colour that reads on the theme's background: its foreground colour.
	 */
	public static int getContrastColor(int[] themeColors)
	{
		return themeColors[0];
	}

	/**
	 * The colour half way between the given colour and the theme's background.
	 */
	public static int blendColors(int[] themeColors, int color)
	{
		int background = themeColors[1];
		// Each channel is averaged and rounded down: white 0xFFFFFFFF with black 0xFF000000 gives
		// 0xFF7F7F7F.
		return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
			(Color.red(color) + Color.red(background)) / 2,
			(Color.green(color) + Color.green(background)) / 2,
			(Color.blue(color) + Color.blue(background)) / 2);
	}
}
