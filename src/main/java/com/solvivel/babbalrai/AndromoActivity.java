/*
 * Gives each section screen the same start-up: onCreate lays out the subclass's content, makes its
 * toolbar the action bar when enabled, and turns on Up when a parent is reachable. onPostCreate
 * then hands the theme's primary colour to the onToolbarSwatchReady hook. Up restarts the first
 * parent class before finishing this screen. Objects retained across configuration changes come
 * only from onRetainCustomNonConfigurationInstance.
 */
package com.solvivel.babbalrai;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the section screens: lays out the screen through setContentView(), puts up its toolbar
 * as the action bar, and goes Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends Activity
{
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar is looked up below.
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

			if (toolbar != null)
			{
				setActionBar(toolbar);
			}
		}

		ActionBar actionBar = getActionBar();

		// Without an action bar there is no Up arrow to show, so this step is skipped.
		if ((actionBar != null) && (isParentReachable()))
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The toolbar's colour is the theme's primary colour; -1 when the theme sets none.
		TypedValue value = new TypedValue();
		boolean hasColor = isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
			&& (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT);
		onToolbarSwatchReady(hasColor ? value.data : -1, -1);
	}

	protected void onToolbarSwatchReady(int swatchColor, int toolbarTitleColor)
	{
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Returns true whatever was inflated; Audio430324 passes inflated false and returns this value
	 * so its menu shows.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ((item.getItemId() == android.R.id.home) && (isParentReachable()))
		{
			Intent intent = new Intent();
			// The first class name of the array is the Up target. CLEAR_TOP brings an existing
			// instance of it forward and drops the screens above it, and finish() removes this
			// one.
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad()
	{
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		// Final, so subclasses retain objects only through the custom hook.
		return onRetainCustomNonConfigurationInstance();
	}
}
