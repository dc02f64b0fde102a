package com.solvivel.babbalrai;

import android.app.Activity;

/**
 * Tells whether a screen has a parent screen to go Up to: the first class that its parent list
 * names must exist in the app.
 */
public class ParentActivityChecker
{
	public boolean check(Activity activity, String theme)
	{
		if (!(activity instanceof AndromoActivity))
		{
			return false;
		}

		String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();

		if ((parents == null) || (parents.length == 0))
		{
			return false;
		}

		try
		{
			// Loads without initializing, so only the class's presence is checked and no static
			// initializer runs.
			Class.forName(parents[0], false, activity.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}
}
